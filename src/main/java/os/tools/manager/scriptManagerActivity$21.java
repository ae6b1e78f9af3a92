package os.tools.manager;

/**
 * Refreshes a tab after a change.
 */
class scriptManagerActivity$21 implements Runnable {
	final scriptManagerActivity this$0;
	private final PwdButton val$button;
	private final String val$path;
	
	scriptManagerActivity$21(scriptManagerActivity scriptManagerActivity, PwdButton button, String path) {
		this.this$0 = scriptManagerActivity;
		this.val$button = button;
		this.val$path = path;
	}
	
	public void run() {
		// Held on openedPwdButtons so the selected tab cannot change during the check. Hidden tabs
		// are only marked for reload later.
		synchronized(this.this$0.openedPwdButtons) {
			if (this.this$0.selectedPwdButton.equals(this.val$button)) {
				// Reload the whole directory unless the adapter can update the single path
				if( this.val$path == null || ! this.this$0.myArrayAdapter.updater(this.val$button.dir, this.val$path) ) {
					this.val$button.readDirectory(this.this$0.Files);
				} else {
					this.this$0.invalidateViews();
				}
			} else {
				this.val$button.setNeedReload();
			}
		}
	}
}
