package os.tools.manager;

import android.content.DialogInterface;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

class scriptManagerActivity$9 implements DialogInterface.OnClickListener {
    final scriptManagerActivity this$0;
    final boolean val$forceSelection;
    final SMBFileroot val$roots;

    scriptManagerActivity$9(scriptManagerActivity this$0, SMBFileroot sMBFileroot, boolean z) {
        this.this$0 = this$0;
        this.val$roots = sMBFileroot;
        this.val$forceSelection = z;
    }

    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button leaves the selection unchanged.
        if (which == -1) {
            int i = 0;
            while (i < this.this$0.selectedFiles.size()) {
                // Drops selected entries that roots contains, so the parent replaces its children.
                if (this.val$roots.contains((SMBFileroot) this.this$0.selectedFiles.get(i))) {
                    this.this$0.selectedFiles.remove(i);
                    // Decrementing undoes the increment below, so the element that shifted into
                    // slot i is still checked.
                    i--;
                }
                i++;
            }
            this.this$0.doSelection(this.val$roots, this.val$forceSelection);
            this.this$0.invalidateViews();
        }
    }
}
