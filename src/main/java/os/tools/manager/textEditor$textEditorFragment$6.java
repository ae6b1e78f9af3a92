package os.tools.manager;

import android.content.DialogInterface;

class textEditor$textEditorFragment$6 implements DialogInterface.OnClickListener {
    final textEditor$textEditorFragment this$1;

    textEditor$textEditorFragment$6(textEditor$textEditorFragment this$1) {
        this.this$1 = this$1;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel still shares, but sends the last saved file, not the edits.
        this.this$1.shareScript();
    }
}
