/*
 * Implements FileBrowserExecutor for the console. Only three calls are forwarded to the owning
 * ConsoleActivity: the activity lookup, dialog display, and starting an activity for a result.
 * Every other method throws a RuntimeException with the message "UX", including directory reading,
 * reload, listing, sorting, icons, waiting, close and bookmarking. So callers can use this object
 * only through those three forwarded operations. It holds no state beyond the parent reference,
 * which the constructor sets once.
 */
package os.tools.console;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBSorter.Sort;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

/**
  * Re envia las llamadas a partir de otro
  */
 class FakeFileBrowserExecutor implements FileBrowserExecutor {

    /**
     * Each forwarded call dereferences this owner, so a null parent would fail only when one of
     * those calls runs, not at construction.
     */
    private final ConsoleActivity parent;
    
    public FakeFileBrowserExecutor(ConsoleActivity parent) {
        this.parent = parent;
    }

    @Override
    public void readDirectory(SMBFileroot folder) {
    	// The same unchecked "UX" exception is raised by each non-forwarded method below, so
    	// callers must never reach these paths through this executor.
    	throw new RuntimeException("UX");
    }

    @Override
    public void readDirectory(Uri u) {
    	throw new RuntimeException("UX");
    }

    @Override
    public void reload() {
    	throw new RuntimeException("UX");
    }

    @Override
    public SMBFileroot getCurrentSMBFileroot() {
    	throw new RuntimeException("UX");
    }

    @Override
    public Activity getActivity() {
        return parent.getActivity();
    }

    @Override
    public void showDialog(
            SMFragment$FloatingDialogCancelableDismissableBuilder builder) {
        // The builder is passed on unchanged; how the dialog is shown is left entirely to
        // ConsoleActivity.
        parent.showDialog(builder);
    }

    @Override
    public void startActivityForResult(Intent intent,
            onActivityResultListener listener) {
        // The listener travels with the intent to the parent, so delivery of the result depends on
        // how the parent dispatches it.
        parent.startActivityForResult(intent, listener);
    }

    @Override
    public void showWaiting(SMBFileroot root) {
    	throw new RuntimeException("UX");
    }

    @Override
    public SMBFilerootException getException() {
    	throw new RuntimeException("UX");
    }

    @Override
    public SMBFileroot[] getChildren() {
    	throw new RuntimeException("UX");
    }

    @Override
    public Bitmap getRootFolderIcon() {
    	throw new RuntimeException("UX");
    }

    @Override
    public String getProcesingDir() {
    	throw new RuntimeException("UX");
    }

    @Override
    public void setSortOrder(Sort order) {
    	throw new RuntimeException("UX");
    }

    @Override
    public Sort getShortOrder() {
        throw new RuntimeException("UX");
    }

    @Override
    public void close() {
        throw new RuntimeException("UX");
    }

    @Override
    public void bookmarkCurrent() {
        throw new RuntimeException("UX");
    }
 };
