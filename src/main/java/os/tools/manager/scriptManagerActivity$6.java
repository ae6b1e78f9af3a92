package os.tools.manager;

class scriptManagerActivity$6 extends Thread {
    final scriptManagerActivity this$0;
    final Runnable val$ro;

    scriptManagerActivity$6(scriptManagerActivity this$0, String x0, Runnable runnable) {
        super(x0);
        this.this$0 = this$0;
        this.val$ro = runnable;
    }

    /**
     * The thread only hands the runnable to the UI thread, so view work in it stays on the main
     * thread.
     */
    public void run() {
        this.this$0.runOnUiThread(this.val$ro);
    }
}
