/*
 * Remount prompt that save shows when the file needs remounting. BRICK wraps doSave between
 * mount(true) and mount(false), SAFE saves without mounting, and any other response drops the
 * save. The result of doSave is ignored, so the editor never closes from here, even if
 * closeOnConfirm was requested.
 */
package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$Alert;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;

class textEditor$textEditorFragment$4 extends AutoRW_RO_Manager$Alert {
    final textEditor$textEditorFragment owner;
    final AutoRW_RO_Manager remount;
    final String newText;

    textEditor$textEditorFragment$4(textEditor$textEditorFragment owner, Context context, AutoRW_RO_Manager remount, String newText) {
        super(context);
        this.owner = owner;
        this.remount = remount;
        this.newText = newText;
    }

    protected void onClick(AutoRW_RO_Manager$AlertResponse response) {
        switch (response) {
            case BRICK:
                this.remount.mount(true, this.owner.editor);
                this.owner.doSave(this.newText);
                // This still runs when the write fails, because doSave catches its IOException and
                // returns false.
                this.remount.mount(false, this.owner.editor);
                return;
            case SAFE:
                this.owner.doSave(this.newText);
                return;
            default:
                return;
        }
    }
}
