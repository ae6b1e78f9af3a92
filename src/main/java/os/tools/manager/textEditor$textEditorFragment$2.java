/*
 * Save confirmation built by isModified. On OK it saves the captured text and finishes only if
 * save returned true and closeOnConfirm is set. Because save returns false while a remount prompt
 * is pending, the editor stays open in that case.
 */
package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;

class textEditor$textEditorFragment$2 extends ConfirmDialog {
    final textEditor$textEditorFragment owner;
    final boolean closeOnConfirm;
    final String newText;

    textEditor$textEditorFragment$2(textEditor$textEditorFragment owner, Context context, int title, String alert, String newText, boolean closeOnConfirm) {
        super(context, title, alert);
        this.owner = owner;
        this.newText = newText;
        this.closeOnConfirm = closeOnConfirm;
    }

    protected void onOKAction() {
        if (this.owner.save(this.newText) && this.closeOnConfirm) {
            this.owner.finish();
        }
    }
}
