/*
 * Activity that hosts textEditor$textEditorFragment and gives itself to it as editor. The fragment
 * passes it to PluginManager.parseIntent and uses it as the Context for its dialogs. Only
 * getFragmentInstance and getActivity do work. Every other executor method throws
 * RuntimeException, so any call to them through this executor fails at once.
 */
package os.tools.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBSorter;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.tools.scriptmanager.AuxFragmentActivity;

public class textEditor extends AuxFragmentActivity implements FileBrowserExecutor {

    /**
     * Each call builds a new fragment bound to this activity.
     */
    @Override
    protected Fragment getFragmentInstance() {
        return new textEditor$textEditorFragment(this);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Calls with either message, "Unimplemented" or "Unexpected", throw the same unchecked
     * RuntimeException.
     */
    @Override
    public void readDirectory(SMBFileroot parent) {
        throw new RuntimeException("Unimplemented");
    }

    @Override
    public void showDialog(SMFragment$FloatingDialogCancelableDismissableBuilder builder) {
        throw new RuntimeException("Unimplemented");
    }

    @Override
    public SMBFileroot getCurrentSMBFileroot() {
        throw new RuntimeException("Unimplemented");
    }

    @Override
    public void startActivityForResult(Intent intent, FileBrowserExecutor.onActivityResultListener whoHandlesThat) {
        throw new RuntimeException("Unimplemented");
    }

    @Override
    public void reload() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public void showWaiting(SMBFileroot parent) {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public SMBFilerootException getException() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public SMBFileroot[] getChildren() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public Bitmap getRootFolderIcon() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public String getProcesingDir() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public void readDirectory(Uri onFilerootSubcode) {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public void setSortOrder(SMBSorter.Sort newSort) {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public SMBSorter.Sort getShortOrder() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public void close() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public void bookmarkCurrent() {
        throw new RuntimeException("Unexpected");
    }
}
