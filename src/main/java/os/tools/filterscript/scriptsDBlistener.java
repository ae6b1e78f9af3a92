/*
 * Declares a single no-argument callback for implementers to receive a notification.
 */
package os.tools.filterscript;

public interface scriptsDBlistener {
	public void onScriptDBlistener();
}
