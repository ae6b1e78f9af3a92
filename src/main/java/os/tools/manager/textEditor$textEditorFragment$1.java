/*
 * Close-button listener that finishes only when isModified(true) finds no unsaved edits. Otherwise
 * isModified has already shown the save dialog.
 */
package os.tools.manager;

import android.view.View;

class textEditor$textEditorFragment$1 implements View.OnClickListener {
    final textEditor$textEditorFragment owner;

    textEditor$textEditorFragment$1(textEditor$textEditorFragment owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        if (!this.owner.isModified(true)) {
            this.owner.finish();
        }
    }
}
