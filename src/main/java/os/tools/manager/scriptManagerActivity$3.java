/*
 * Runnable that scrolls the owner's openedpwd_scroll to its right end, since 66 is
 * View.FOCUS_RIGHT.
 */
package os.tools.manager;

class scriptManagerActivity$3 implements Runnable {
    final scriptManagerActivity owner;

    scriptManagerActivity$3(scriptManagerActivity owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.openedpwd_scroll.fullScroll(66);
    }
}
