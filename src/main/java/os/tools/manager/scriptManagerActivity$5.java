package os.tools.manager;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

class scriptManagerActivity$5 implements Runnable {
    final scriptManagerActivity this$0;
    final FileBrowserExecutor val$requester;
    final SMBFileroot val$roots;

    scriptManagerActivity$5(scriptManagerActivity this$0, FileBrowserExecutor fileBrowserExecutor, SMBFileroot sMBFileroot) {
        this.this$0 = this$0;
        this.val$requester = fileBrowserExecutor;
        this.val$roots = sMBFileroot;
    }

    /**
     * Locks openedPwdButtons so the button list cannot change while the requester is being
     * matched.
     */
    public void run() {
        synchronized (this.this$0.openedPwdButtons) {
            // Only the selected button gets the Files list; other buttons refresh their own state
            // with null.
            if (this.val$requester.equals(this.this$0.selectedPwdButton)) {
                this.this$0.selectedPwdButton.readDirectory(this.val$roots, this.this$0.Files);
            } else {
                // Every matching child is refreshed, not only the first one found.
                for (int i = 0; i < this.this$0.openedPwdButtons.getChildCount(); i++) {
                    if (((PwdButton) this.this$0.openedPwdButtons.getChildAt(i)).equals(this.val$requester)) {
                        ((PwdButton) this.this$0.openedPwdButtons.getChildAt(i)).readDirectory(this.val$roots, null);
                    }
                }
            }
        }
    }
}
