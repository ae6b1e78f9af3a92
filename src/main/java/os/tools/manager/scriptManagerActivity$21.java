/*
 * Refreshes a tab after a change, under the lock on openedPwdButtons. Only the selected tab is
 * updated now: a null path, or an adapter that refuses the single-path update, rereads the
 * directory; otherwise the views are invalidated.
 */
package os.tools.manager;

class scriptManagerActivity$21 implements Runnable {
	final scriptManagerActivity owner;
	private final PwdButton button;
	private final String path;
	
	scriptManagerActivity$21(scriptManagerActivity owner, PwdButton button, String path) {
		this.owner = owner;
		this.button = button;
		this.path = path;
	}
	
	public void run() {
		synchronized(this.owner.openedPwdButtons) {
			if (this.owner.selectedPwdButton.equals(this.button)) {
				// Reload the whole directory unless the adapter can update the single path
				if( this.path == null || ! this.owner.myArrayAdapter.updater(this.button.dir, this.path) ) {
					this.button.readDirectory(this.owner.Files);
				} else {
					this.owner.invalidateViews();
				}
			} else {
				// A tab that is not selected is only flagged for reload.
				this.button.setNeedReload();
			}
		}
	}
}
