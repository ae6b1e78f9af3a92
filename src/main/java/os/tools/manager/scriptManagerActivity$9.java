/*
 * Dialog listener that acts only on the positive button. It first drops from owner.selectedFiles
 * every entry that roots contains, then selects roots itself through doSelection with
 * forceSelection, then redraws.
 */
package os.tools.manager;

import android.content.DialogInterface;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

class scriptManagerActivity$9 implements DialogInterface.OnClickListener {
    final scriptManagerActivity owner;
    final boolean forceSelection;
    final SMBFileroot roots;

    scriptManagerActivity$9(scriptManagerActivity owner, SMBFileroot roots, boolean forceSelection) {
        this.owner = owner;
        this.roots = roots;
        this.forceSelection = forceSelection;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Any other button leaves the selection unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            int i = 0;
            while (i < this.owner.selectedFiles.size()) {
                if (this.roots.contains((SMBFileroot) this.owner.selectedFiles.get(i))) {
                    this.owner.selectedFiles.remove(i);
                    // Step back after a removal so the element that shifted into index i is
                    // checked next, e.g. removing at index 2 leaves i at 2 after the i++.
                    i--;
                }
                i++;
            }
            this.owner.doSelection(this.roots, this.forceSelection);
            this.owner.invalidateViews();
        }
    }
}
