package os.tools.manager;

/**
 * Run on the UI thread. It first notifies the thread waiting on val$wait, then refreshes the
 * content.
 */
class scriptManagerActivity$22 implements Runnable {
	final scriptManagerActivity this$0;
	private final Object val$wait;
	private final PwdButton val$btn;
	
	scriptManagerActivity$22(scriptManagerActivity scriptManagerActivity, Object wait, PwdButton btn) {
		this.this$0 = scriptManagerActivity;
		this.val$wait = wait;
		this.val$btn = btn;
	}
	
	public void run() {
		synchronized(this.val$wait) {
			this.val$wait.notify();
		}
		this.this$0.onUpdateContent(this.val$btn);
	}
}
