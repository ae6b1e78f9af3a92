/*
 * Runnable that fetches its owner's return code, then releases the owner's wake lock.
 */
package os.tools.utils;

class ScriptEndWaiter implements Runnable {

	final private termProcess owner;

	ScriptEndWaiter(termProcess owner) {this.owner=owner;}

	@Override
	public void run() {
		owner.getRetCode();
		owner.wakeLock.release();
	}


}
