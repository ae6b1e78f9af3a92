/*
 * Notifies the waiter first and only then calls showWaiting for pwdButton; unlike $23, no new path
 * is passed.
 */
package os.tools.manager;

class scriptManagerActivity$24 implements Runnable {
	final scriptManagerActivity owner;
	private final Object wait;
	private final PwdButton pwdButton;
	
	scriptManagerActivity$24(scriptManagerActivity owner, Object wait, PwdButton pwdButton) {
		this.owner = owner;
		this.wait = wait;
		this.pwdButton = pwdButton;
	}
	
	public void run() {
		synchronized(this.wait) {
			this.wait.notify();
		}
		this.owner.showWaiting(this.pwdButton);
	}
}
