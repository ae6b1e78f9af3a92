/*
 * Cancel button of the save dialog. When closeOnConfirm is set it finishes without saving, so a
 * close or back press still exits and the edits are dropped. Otherwise it does nothing.
 */
package os.tools.manager;

import android.content.DialogInterface;

class textEditor$textEditorFragment$3 implements DialogInterface.OnClickListener {
    final textEditor$textEditorFragment owner;
    final boolean closeOnConfirm;

    textEditor$textEditorFragment$3(textEditor$textEditorFragment owner, boolean closeOnConfirm) {
        this.owner = owner;
        this.closeOnConfirm = closeOnConfirm;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.closeOnConfirm) {
            this.owner.finish();
        }
    }
}
