package os.tools.manager;

/**
 * Same handshake as scriptManagerActivity$23, for a tab with no new path.
 */
class scriptManagerActivity$24 implements Runnable {
	final scriptManagerActivity this$0;
	private final Object val$wait;
	private final PwdButton val$pwdButton;
	
	scriptManagerActivity$24(scriptManagerActivity scriptManagerActivity, Object wait, PwdButton pwdButton) {
		this.this$0 = scriptManagerActivity;
		this.val$wait = wait;
		this.val$pwdButton = pwdButton;
	}
	
	public void run() {
		synchronized(this.val$wait) {
			this.val$wait.notify();
		}
		this.this$0.showWaiting(this.val$pwdButton);
	}
}
