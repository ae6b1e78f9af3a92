package os.tools.manager;

import android.view.View;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.scriptmanager.R;

class scriptManagerActivity$7 implements View.OnClickListener {
    final scriptManagerActivity this$0;

    scriptManagerActivity$7(scriptManagerActivity this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.copy:
            case R.id.link:
            case R.id.move:
                // 8 is View.GONE; the multiselect toolbar hides while a destination directory is
                // picked.
                this.this$0.findViewById(R.id.toolbar_multiselect).setVisibility(View.GONE);
                this.this$0.setAllowLeave(true);
                this.this$0.startSelectActionDirectory(id);
                return;
            case R.id.delete:
                // This case falls through into cancel, so multiselect always ends after the delete
                // dialog opens.
                this.this$0.deleteDialogReal(this.this$0.selectedFiles);
            case R.id.cancel:
                this.this$0.setMultiselect(false);
                return;
            case R.id.selectall:
                for (int i = 0; i < this.this$0.myArrayAdapter.getCount(); i++) {
                    // Selection stops at the first item doSelection refuses, leaving later items
                    // unselected.
                    if (!this.this$0.doSelection(this.this$0.myArrayAdapter.getItem(i), true)) {
                        break;
                    }
                }
                this.this$0.invalidateViews();
                return;
            case R.id.share:
                this.this$0.shareFiles(this.this$0.selectedFiles);
                this.this$0.setMultiselect(false);
                return;
            default:
                return;
        }
    }
}
