package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$Alert;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;

class textEditor$textEditorFragment$4 extends AutoRW_RO_Manager$Alert {
    final textEditor$textEditorFragment this$1;
    final AutoRW_RO_Manager val$remount;
    final String val$newText;

    textEditor$textEditorFragment$4(textEditor$textEditorFragment this$1, Context x0, AutoRW_RO_Manager autoRW_RO_Manager, String str) {
        super(x0);
        this.this$1 = this$1;
        this.val$remount = autoRW_RO_Manager;
        this.val$newText = str;
    }

    protected void onClick(AutoRW_RO_Manager$AlertResponse response) {
        switch (response) {
            case BRICK:
                // The partition is made writable, saved and then made read-only again in that
                // order. A failed save still remounts read-only.
                this.val$remount.mount(true, this.this$1.editor);
                this.this$1.doSave(this.val$newText);
                this.val$remount.mount(false, this.this$1.editor);
                return;
            // Saves without remounting. Any other response cancels the save.
            case SAFE:
                this.this$1.doSave(this.val$newText);
                return;
            default:
                return;
        }
    }
}
