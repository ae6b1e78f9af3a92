/*
 * Thread with a caller-given name whose run only posts ro to the owner's UI thread, so ro itself
 * never runs on this thread.
 */
package os.tools.manager;

class scriptManagerActivity$6 extends Thread {
    final scriptManagerActivity owner;
    final Runnable ro;

    scriptManagerActivity$6(scriptManagerActivity owner, String name, Runnable ro) {
        super(name);
        this.owner = owner;
        this.ro = ro;
    }

    public void run() {
        this.owner.runOnUiThread(this.ro);
    }
}
