package os.tools.manager;

import android.content.DialogInterface;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

class scriptManagerActivity$8 implements DialogInterface.OnClickListener {
    final scriptManagerActivity owner;
    final SMBFileroot currentFileroot;

    scriptManagerActivity$8(scriptManagerActivity owner, SMBFileroot currentFileroot) {
        this.owner = owner;
        this.currentFileroot = currentFileroot;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.launchExternalActivity(this.currentFileroot, "image/*");
    }
}
