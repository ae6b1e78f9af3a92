package os.tools.manager;

class scriptManagerActivity$4 implements Runnable {
    final scriptManagerActivity this$0;

    scriptManagerActivity$4(scriptManagerActivity this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        // Same right-end scroll (66 = FOCUS_RIGHT), posted separately so it runs after a later
        // layout pass.
        this.this$0.openedpwd_scroll.fullScroll(66);
    }
}
