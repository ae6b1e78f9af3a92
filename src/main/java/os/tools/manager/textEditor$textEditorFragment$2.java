package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;

class textEditor$textEditorFragment$2 extends ConfirmDialog {
    final textEditor$textEditorFragment this$1;
    final boolean val$closeOnConfirm;
    final String val$newText;

    textEditor$textEditorFragment$2(textEditor$textEditorFragment this$1, Context x0, int x1, String x2, String str, boolean z) {
        super(x0, x1, x2);
        this.this$1 = this$1;
        this.val$newText = str;
        this.val$closeOnConfirm = z;
    }

    protected void onOKAction() {
        // The editor closes only after a successful save. A save waiting on a remount prompt
        // returns false, so it stays open.
        if (this.this$1.save(this.val$newText) && this.val$closeOnConfirm) {
            this.this$1.finish();
        }
    }
}
