/*
 * Click listener for the multiselect toolbar that dispatches on the clicked view's id. Copy, link
 * and move hide the toolbar, call setAllowLeave(true) and start choosing a target directory with
 * that id. Delete and share act on the owner's selectedFiles and then leave multiselect mode.
 */
package os.tools.manager;

import android.view.View;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.scriptmanager.R;

class scriptManagerActivity$7 implements View.OnClickListener {
    final scriptManagerActivity owner;

    scriptManagerActivity$7(scriptManagerActivity owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.copy:
            case R.id.link:
            case R.id.move:
                this.owner.findViewById(R.id.toolbar_multiselect).setVisibility(View.GONE);
                this.owner.setAllowLeave(true);
                this.owner.startSelectActionDirectory(id);
                return;
            case R.id.delete:
                this.owner.deleteDialogReal(this.owner.selectedFiles);
            // Delete falls through to here, so after deleteDialogReal the mode is left exactly as
            // for cancel.
            case R.id.cancel:
                this.owner.setMultiselect(false);
                return;
            case R.id.selectall:
                // Selection stops at the first item for which doSelection returns false, and items
                // after it stay unselected, but invalidateViews still runs.
                for (int i = 0; i < this.owner.myArrayAdapter.getCount(); i++) {
                    if (!this.owner.doSelection(this.owner.myArrayAdapter.getItem(i), true)) {
                        break;
                    }
                }
                this.owner.invalidateViews();
                return;
            case R.id.share:
                this.owner.shareFiles(this.owner.selectedFiles);
                this.owner.setMultiselect(false);
                return;
            default:
                return;
        }
    }
}
