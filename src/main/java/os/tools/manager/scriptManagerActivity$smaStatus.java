/*
 * Plain holder of per-activity state for scriptManagerActivity, extending the library status class
 * built from a FileBrowserActivityInterface. It has no methods. Every field except owner is
 * mutable and starts null, including selectedFiles, filesModifier and commingActivity by default,
 * so readers must handle null. status holds the current scriptManagerActivity$thisStatus value.
 */
package os.tools.manager;

import android.app.Dialog;

import java.net.URL;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface$fbaiStatus;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.manager.fileops.modifyFiles;

class scriptManagerActivity$smaStatus extends FileBrowserActivityInterface$fbaiStatus {
    scriptManagerActivity commingActivity;
    ArrayList openedPWD = null;
    Dialog dialogPlugin = null;
    FileBrowserExecutor$onActivityResultListener pluginOnActivityResultListener = null;
    scriptManagerActivity$thisStatus status = null;
    ArrayList selectedFiles;
    String inputBoxText = null;
    URL UrlToSave = null;
    final scriptManagerActivity owner;
    modifyFiles filesModifier;

    public scriptManagerActivity$smaStatus(scriptManagerActivity owner, FileBrowserActivityInterface fileBrowserActivityInterface) {
        super(fileBrowserActivityInterface);
        this.owner = owner;
    }
}
