/*
 * Cancel button of the share save dialog. It shares the file as stored on disk, without the
 * unsaved edits.
 */
package os.tools.manager;

import android.content.DialogInterface;

class textEditor$textEditorFragment$6 implements DialogInterface.OnClickListener {
    final textEditor$textEditorFragment owner;

    textEditor$textEditorFragment$6(textEditor$textEditorFragment owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.shareScript();
    }
}
