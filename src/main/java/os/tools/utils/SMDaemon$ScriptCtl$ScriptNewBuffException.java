/*
 * Thrown by read when a channel-2 frame arrives on the ptm stream.
 */
package os.tools.utils;

public class SMDaemon$ScriptCtl$ScriptNewBuffException extends Exception{
	private static final long serialVersionUID = 1L;
}
