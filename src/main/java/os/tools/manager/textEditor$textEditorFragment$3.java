package os.tools.manager;

import android.content.DialogInterface;

class textEditor$textEditorFragment$3 implements DialogInterface.OnClickListener {
    final textEditor$textEditorFragment this$1;
    final boolean val$closeOnConfirm;

    textEditor$textEditorFragment$3(textEditor$textEditorFragment this$1, boolean z) {
        this.this$1 = this$1;
        this.val$closeOnConfirm = z;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel throws the edits away and closes only when closing was asked for.
        if (this.val$closeOnConfirm) {
            this.this$1.finish();
        }
    }
}
