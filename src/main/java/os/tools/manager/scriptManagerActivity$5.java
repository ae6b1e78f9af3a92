/*
 * Runnable that passes a directory listing to the PwdButton equal to requester, holding the
 * openedPwdButtons lock the whole time. If requester is the owner's selected button, that button
 * reads with the owner's Files. Otherwise the children are scanned and each matching button reads
 * with null in place of Files.
 */
package os.tools.manager;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

class scriptManagerActivity$5 implements Runnable {
    final scriptManagerActivity owner;
    final FileBrowserExecutor requester;
    final SMBFileroot roots;

    scriptManagerActivity$5(scriptManagerActivity owner, FileBrowserExecutor requester, SMBFileroot roots) {
        this.owner = owner;
        this.requester = requester;
        this.roots = roots;
    }

    public void run() {
        synchronized (this.owner.openedPwdButtons) {
            if (this.requester.equals(this.owner.selectedPwdButton)) {
                this.owner.selectedPwdButton.readDirectory(this.roots, this.owner.Files);
            } else {
                // Every child equal to requester gets the read, not just the first one, and each
                // child is cast to PwdButton.
                for (int i = 0; i < this.owner.openedPwdButtons.getChildCount(); i++) {
                    if (((PwdButton) this.owner.openedPwdButtons.getChildAt(i)).equals(this.requester)) {
                        ((PwdButton) this.owner.openedPwdButtons.getChildAt(i)).readDirectory(this.roots, null);
                    }
                }
            }
        }
    }
}
