package os.tools.manager;

class scriptManagerActivity$3 implements Runnable {
    final scriptManagerActivity this$0;

    scriptManagerActivity$3(scriptManagerActivity this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        // 66 is View.FOCUS_RIGHT, so this scrolls the opened-directory strip to its right end.
        this.this$0.openedpwd_scroll.fullScroll(66);
    }
}
