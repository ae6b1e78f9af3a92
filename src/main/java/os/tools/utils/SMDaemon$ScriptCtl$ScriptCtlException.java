/*
 * Reports a failure to launch a script or to set up its sockets.
 */
package os.tools.utils;

public class SMDaemon$ScriptCtl$ScriptCtlException extends Exception {
  private static final long serialVersionUID = 1L;
  SMDaemon$ScriptCtl$ScriptCtlException(String msg) {
    super(msg);
  }
}
