package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;

class textEditor$textEditorFragment$5 extends ConfirmDialog {
    final textEditor$textEditorFragment this$1;
    final String val$newText;

    textEditor$textEditorFragment$5(textEditor$textEditorFragment this$1, Context x0, int x1, String x2, String str) {
        super(x0, x1, x2);
        this.this$1 = this$1;
        this.val$newText = str;
    }

    protected void onOKAction() {
        if (this.this$1.save(this.val$newText)) {
            // Sharing happens only after a direct save succeeds, so it sends the updated file.
            this.this$1.shareScript();
        }
    }
}
