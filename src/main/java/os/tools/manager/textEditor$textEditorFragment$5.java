/*
 * Save dialog shown before sharing. On OK it saves the captured text and shares only when save
 * returned true, so a pending remount prompt skips the share.
 */
package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;

class textEditor$textEditorFragment$5 extends ConfirmDialog {
    final textEditor$textEditorFragment owner;
    final String newText;

    textEditor$textEditorFragment$5(textEditor$textEditorFragment owner, Context context, int title, String alert, String newText) {
        super(context, title, alert);
        this.owner = owner;
        this.newText = newText;
    }

    protected void onOKAction() {
        if (this.owner.save(this.newText)) {
            this.owner.shareScript();
        }
    }
}
