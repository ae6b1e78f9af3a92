package os.tools.manager;

/**
 * Run on the UI thread. It first notifies the thread waiting on wait, then refreshes the
 * content.
 */
class scriptManagerActivity$22 implements Runnable {
	final scriptManagerActivity owner;
	private final Object wait;
	private final PwdButton btn;
	
	scriptManagerActivity$22(scriptManagerActivity owner, Object wait, PwdButton btn) {
		this.owner = owner;
		this.wait = wait;
		this.btn = btn;
	}
	
	public void run() {
		synchronized(this.wait) {
			this.wait.notify();
		}
		this.owner.onUpdateContent(this.btn);
	}
}
