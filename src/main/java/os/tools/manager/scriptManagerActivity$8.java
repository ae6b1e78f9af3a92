package os.tools.manager;

import android.content.DialogInterface;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

class scriptManagerActivity$8 implements DialogInterface.OnClickListener {
    final scriptManagerActivity this$0;
    final SMBFileroot val$currentFileroot;

    scriptManagerActivity$8(scriptManagerActivity this$0, SMBFileroot sMBFileroot) {
        this.this$0 = this$0;
        this.val$currentFileroot = sMBFileroot;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.this$0.launchExternalActivity(this.val$currentFileroot, "image/*");
    }
}
