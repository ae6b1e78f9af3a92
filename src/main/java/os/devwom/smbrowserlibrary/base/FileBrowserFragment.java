/*
 * A picker screen that lets another component choose files or directories and returns the choice
 * as an activity result. The launch helpers build an intent with DIR, SHOWFILES, FILESSELECTABLE,
 * DIRECTORIESSELECTABLE, TITLE and TITLECOLOR extras. onCreateViewSMFragment2 reads those extras,
 * and then the intent action, to set the mode flags, the start directory and the button label, and
 * it lists that directory. readDirectory fills children and exception, moves pwd and re-arms the
 * file observer. A selection goes through onLongSelected: it either returns one result at once or
 * toggles entries in multiselectFiles, which returnFiles later sends back as a list of stream
 * URIs.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.MyFileObserver;
import os.devwom.smbrowserlibrary.utils.ViewedDirs;
import os.devwom.smbrowserlibrary.widgets.MyProgressBar;

public class FileBrowserFragment extends FileBrowserActivityInterface implements Toolbar.OnMenuItemClickListener, View.OnClickListener, FileBrowserExecutor {
    /**
     * Action strings compared against the incoming intent action in onCreateViewSMFragment2; each
     * one forces its own combination of showFiles, filesSelectable, directoriesSelectable and
     * single or multiple selection.
     */
    public static final String ACTION_OI_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";
    public static final String ACTION_OI_PICK_DIRECTORIES = "org.openintents.action.PICK_DIRECTORIES";
    public static final String ACTION_SM_PICK_DIRECTORY = "os.devwom.smanager.PICK_DIRECTORY";
    public static final String ACTION_SM_PICK_FILES = "os.devwom.smanager.PICK_FILES";
    public static final String ACTION_SM_PICK_ALL = "os.devwom.smanager.PICK_ALL";
    /**
     * For the pick actions this extra replaces the TITLE extra as the screen title.
     */
    public static final String EXTRA_TITLE = "org.openintents.extra.TITLE";

    /**
     * Current directory, shared by the observer callbacks, the executor getters and the selection
     * code. It is null until onCreateViewSMFragment2 assigns it, and readDirectory dereferences
     * it, so it must be set before the first listing.
     */
    SMBFileroot pwd = null;
    private MyFileObserver fileObserverr = null;
    /**
     * Remembers the list position per directory: readDirectory saves the position for the old pwd
     * before switching and restores the saved one for the new pwd after filling.
     */
    private ViewedDirs lastDirs = new ViewedDirs();
    private SMBSorter.Sort sortMode = SMBSorter.Sort.NAME_ASC;
    /**
     * Result of the last listing. exception is null on success; on failure children is an empty
     * array. Both are read back through getException and getChildren.
     */
    private SMBFilerootException exception = null;
    private SMBFileroot []children = null;
    /**
     * Non-null only for PICK_DIRECTORIES, PICK_FILES and PICK_ALL. Its presence makes
     * onLongSelected toggle entries instead of returning at once, and switchFile keeps at most one
     * entry per encoded path.
     */
    private ArrayList multiselectFiles;
    private boolean filesSelectable;
    private boolean directoriesSelectable;
    private String title;

    /**
     * Carries pwd across a configuration change: onRetainNonConfigurationInstanceChild fills it
     * and onCreateViewSMFragment2 reads it back before the intent is considered.
     */
    class smaStatus extends FileBrowserActivityInterface.fbaiStatus {
        SMBFileroot pwd;

        public smaStatus(FileBrowserActivityInterface fbai) {
            // Qualified superclass constructor call, needed because fbaiStatus is an inner class
            // and requires an enclosing FileBrowserActivityInterface instance.
            fbai.super();
        }
    }

    public static void launch(SMFragment fragment, int launcherID, String dir, boolean showFiles, boolean filesSelectable, boolean directoriesSelectable, String title) {
        // Passes titleColorInitialized false, so no TITLECOLOR extra is written and onViewCreated
        // falls back to white.
        launch(fragment, launcherID, dir, showFiles, filesSelectable, directoriesSelectable, title, 0, false);
    }

    public static void launch(Activity activity, int launcherID, String dir, boolean showFiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor) {
        activity.startActivityForResult(getLaunchIntent(activity, dir, showFiles, filesSelectable, directoriesSelectable, title, titleColor, false), launcherID);
    }

    public static void launch(SMFragment fragment, int launcherID, String dir, boolean showFiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor) {
        launch(fragment, launcherID, dir, showFiles, filesSelectable, directoriesSelectable, title, titleColor, true);
    }

    private static void launch(SMFragment fragment, int launcherID, String dir, boolean showFiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor, boolean titleColorInitialized) {
        fragment.startActivityForResult(getLaunchIntent(fragment.getBaseContext(), dir, showFiles, filesSelectable, directoriesSelectable, title, titleColor, titleColorInitialized), launcherID);
    }

    /**
     * Builds an explicit intent to the browser class supplied by StaticInterface. The three
     * booleans are always written, while DIR and TITLE are written only when non-null and
     * TITLECOLOR only when titleColorInitialized is true, so readers see defaults for the absent
     * keys.
     */
    public static Intent getLaunchIntent(Context context, String dir, boolean showFiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor, boolean titleColorInitialized) {
        Intent intent = new Intent(context, StaticInterface.clss.getOnlyBrowserClass());
        Bundle data = new Bundle();
        if (dir != null) {
            data.putString("DIR", dir);
        }
        data.putBoolean("SHOWFILES", showFiles);
        data.putBoolean("FILESSELECTABLE", filesSelectable);
        data.putBoolean("DIRECTORIESSELECTABLE", directoriesSelectable);
        if (title != null) {
            data.putString("TITLE", title);
        }
        if (titleColorInitialized) {
            data.putInt("TITLECOLOR", titleColor);
        }
        intent.putExtras(data);
        return intent;
    }

    @Override
    public Object onRetainNonConfigurationInstanceChild() {
        smaStatus status = new smaStatus(this);
        status.pwd = pwd;
        return status;
    }

    /**
     * Start directory for the action-driven modes. The path of a file: data URI is converted with
     * convertExternalStorageToShell, and any other scheme throws RuntimeException. Without data
     * the preference base directory is used, and if that is null the method returns null.
     */
    private SMBFilerootFile getPWDFromIntent() {
        String root;
        if (getIntent().getData() != null) {
            if (getIntent().getData().getScheme().equals("file")) {
                root = StaticInterface.cmds.convertExternalStorageToShell(getIntent().getData().getPath());
            } else {
                throw new RuntimeException("Unexpected scheme " + getIntent().getData().getScheme());
            }
        } else {
            root = StaticInterface.pref.getBaseDir();
        }
        SMBFilerootFile root2 = null;
        if (root != null) {
            // Strips every trailing slash before building the file object, e.g.
            // "/sdcard/Download//" becomes "/sdcard/Download".
            while (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            root2 = PluginManager.getNewSMBFilerootFile(root);
        }
        return root2;
    }

    @Override
    public boolean parseIntent(Intent intent) {
        return true;
    }

    @Override
    public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Label for the select-this button. It defaults to R.string.selectdir and may be replaced
        // by the BUTTON_TEXT extra or by R.string.done in the multi-select modes.
        String par = getString(R.string.selectdir);
        String dir = getIntent().getStringExtra("DIR");
        StaticInterface.cmds.initFilerrot(getActivity());
        this.showFiles = getIntent().getBooleanExtra("SHOWFILES", true);
        this.filesSelectable = getIntent().getBooleanExtra("FILESSELECTABLE", false);
        this.directoriesSelectable = getIntent().getBooleanExtra("DIRECTORIESSELECTABLE", false);
        this.title = getIntent().getStringExtra("TITLE");
        // Preset so that leaving the screen without a selection reports RESULT_CANCELED to the
        // caller.
        getActivity().setResult(Activity.RESULT_CANCELED);
        // A missing or empty DIR leaves pwd null; unless an action or retained state supplies one,
        // it becomes "/" just before the first listing.
        if (dir == null || dir.length() <= 0) {
            this.pwd = null;
        } else {
            this.pwd = PluginManager.getNewSMBFilerootFile(dir);
        }
        String intentAction = getIntent().getAction();
        this.multiselectFiles = null;
        // A recognised action overrides the flags read from the extras. GET_CONTENT selects single
        // files, the pick-directory actions select a single directory, and the other three create
        // multiselectFiles.
        if (intentAction != null) {
            String string;
            if (intentAction.equals(Intent.ACTION_GET_CONTENT)) {
                this.showFiles = true;
                this.filesSelectable = true;
                this.directoriesSelectable = false;
                this.pwd = getPWDFromIntent();
            } else if (intentAction.equals(ACTION_OI_PICK_DIRECTORY) || intentAction.equals(ACTION_SM_PICK_DIRECTORY)) {
                this.pwd = getPWDFromIntent();
                this.showFiles = true;
                this.directoriesSelectable = true;
                this.filesSelectable = false;
                this.title = getIntent().getStringExtra(EXTRA_TITLE);
                string = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (string != null) {
                    par = string;
                }
            } else if (intentAction.equals(ACTION_OI_PICK_DIRECTORIES)) {
                this.multiselectFiles = new ArrayList();
                this.pwd = getPWDFromIntent();
                this.showFiles = true;
                this.directoriesSelectable = true;
                this.filesSelectable = false;
                this.title = getIntent().getStringExtra(EXTRA_TITLE);
                string = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (string == null) {
                    par = getBaseContext().getString(R.string.done);
                } else {
                    par = string;
                }
            } else if (intentAction.equals(ACTION_SM_PICK_FILES)) {
                this.multiselectFiles = new ArrayList();
                this.pwd = getPWDFromIntent();
                this.directoriesSelectable = false;
                this.showFiles = true;
                this.filesSelectable = true;
                this.title = getIntent().getStringExtra(EXTRA_TITLE);
                string = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (string == null) {
                    par = getBaseContext().getString(R.string.done);
                } else {
                    par = string;
                }
            } else if (intentAction.equals(ACTION_SM_PICK_ALL)) {
                this.multiselectFiles = new ArrayList();
                this.pwd = getPWDFromIntent();
                this.directoriesSelectable = true;
                this.showFiles = true;
                this.filesSelectable = true;
                this.title = getIntent().getStringExtra(EXTRA_TITLE);
                // Here par is assigned straight from the extra, so an absent extra still falls
                // back to R.string.done on the next line.
                par = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (par == null) {
                    par = getBaseContext().getString(R.string.done);
                }
            }
        }
        // Default title when none was supplied, e.g. showFiles true gives "Browse files".
        if (this.title == null) {
            StringBuilder append = new StringBuilder().append("Browse ");
            String str = this.showFiles ? "files" : "directories";
            this.title = append.append(str).toString();
        }
        // The base class builds the views here; findViewById, Error and Files are used only after
        // this call.
        super.onCreateViewSMFragment2(inflater, container, savedInstanceState);
        // Retained state takes priority, and the VIEW action is parsed only on a fresh start.
        // catchActionView as shown returns false, so execution continues to the listing.
        if (getLastNonConfigurationInstance() != null) {
            this.pwd = ((smaStatus) getLastNonConfigurationInstance()).pwd;
        } else if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
            if (catchActionView()) {
                return;
            }
        }
        // The button is shown whenever a directory can be picked or several items can be
        // collected; its click goes to this fragment as the listener.
        if (this.directoriesSelectable || this.multiselectFiles != null) {
            findViewById(R.id.selectthis).setVisibility(View.VISIBLE);
            findViewById(R.id.selectthis).setOnClickListener(this);
            ((Button) findViewById(R.id.selectthis)).setText(par);
            if (this.directoriesSelectable) {
                SMFragment$Toast.makeText(this, "Long press to select directory", Toast.LENGTH_LONG).show();
            }
        }
        // Refreshes the listing when the watched directory changes
        this.fileObserverr = new MyFileObserver() {
            @Override
            public void onEvent(final String obsPath, final String path) {
                // Callbacks are moved to the UI thread because they touch the adapter and the list
                // view. An event counts only when pwd is an SMBFilerootFile whose real path equals
                // the observed path; the incremental updater is tried first, and a full reread
                // follows only when it returns false.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!(FileBrowserFragment.this.pwd instanceof SMBFilerootFile)) {
                            return;
                        }
                        if (obsPath.equals(FileBrowserFragment.this.pwd.getRealPath())) {
                            if (!FileBrowserFragment.this.myArrayAdapter.updater(FileBrowserFragment.this.pwd, path)) {
                                FileBrowserFragment.this.readDirectory(FileBrowserFragment.this.pwd);
                            } else {
                                FileBrowserFragment.this.Files.invalidateViews();
                            }
                        }
                    }
                });
            }

            @Override
            public void onMultiEvent(final String obsPath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Several events at once always trigger a full reread of the current
                        // directory.
                        FileBrowserFragment.this.readDirectory(FileBrowserFragment.this.pwd);
                    }
                });
            }
        };
        // Has to run after the observer is created, because readDirectory calls
        // fileObserverr.startWatching.
        if (this.pwd == null) {
            this.pwd = PluginManager.getNewSMBFilerootFile("/");
        }
        readDirectory(this.pwd);
        ((MyProgressBar) findViewById(R.id.loading)).stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to white when the launcher did not set TITLECOLOR.
        setTitleColor(getIntent().getIntExtra("TITLECOLOR", Color.WHITE));
        setTitle(this.title);
        updateToolBarMenu();
    }

    protected void setToolbarVisibility(boolean visibility) {
        super.setToolbarVisibility(visibility);
        updateToolBarMenu();
    }

    /**
     * Re-inflates the menu on each call; when the toolbar is visible, the home, filter,
     * new-directory and sort items are hidden for this picker.
     */
    private void updateToolBarMenu() {
        inflateToolbar(R.menu.menu_only_browse, this);
        if (getToolbarVisibility()) {
            setMenuItemVisibility(R.id.home, false);
            setMenuItemVisibility(R.id.filter, false);
            setMenuItemVisibility(R.id.newdir, false);
            setMenuItemVisibility(R.id.sort, false);
        }
    }

    /**
     * Turns VIEW data into pwd. Each parse failure shows a toast and leaves pwd null, which later
     * becomes "/". A parsed non-directory is replaced by its parent, so opening a file lists its
     * folder.
     */
    protected boolean catchActionView() {
        if (getIntent().getData() != null) {
            this.pwd = null;
            try {
                this.pwd = PluginManager.parseIntent(this, getIntent(), null);
            } catch (MalformedUri e) {
                SMFragment$Toast.makeText(getBaseContext(), "Malformed Uri", Toast.LENGTH_SHORT).show();
            } catch (IOException e2) {
                SMFragment$Toast.makeText(this, e2.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (UnparseableUri e3) {
                SMFragment$Toast.makeText(getBaseContext(), "Unparseable Uri", Toast.LENGTH_SHORT).show();
            }
            if (!(this.pwd == null || this.pwd.isDirectory())) {
                this.pwd = this.pwd.getParentFile();
            }
        }
        return false;
    }

    /**
     * Same parsing as catchActionView; if parsing fails, f stays null and the current listing is
     * kept.
     */
    public void readDirectory(Uri uri) {
        SMBFileroot f = null;
        try {
            f = PluginManager.parseIntent(this, new Intent().setData(uri), null);
        } catch (MalformedUri e) {
            SMFragment$Toast.makeText(getBaseContext(), "Malformed Uri", Toast.LENGTH_SHORT).show();
        } catch (IOException e2) {
            SMFragment$Toast.makeText(this, e2.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (UnparseableUri e3) {
            SMFragment$Toast.makeText(getBaseContext(), "Unparseable Uri", Toast.LENGTH_SHORT).show();
        }
        // A file URI lists its containing directory, e.g. a path ending in /music/song.mp3 reads
        // /music.
        if (!(f == null || f.isDirectory())) {
            f = f.getParentFile();
        }
        if (f != null) {
            readDirectory(f);
        }
    }

    /**
     * A short tap is handled exactly like a long press.
     */
    protected void onSelectedFile(SMBFileroot file) {
        onLongSelected(file);
    }

    /**
     * Two gates apply: a non-directory needs filesSelectable, and a directory needs
     * directoriesSelectable; otherwise a toast explains the refusal. In single mode the launching
     * intent itself becomes the result, with its data and type set from the chosen entry.
     */
    protected void onLongSelected(final SMBFileroot file) {
        if (file.isDirectory() || this.filesSelectable) {
            if (!file.isDirectory() || this.directoriesSelectable) {
                final Intent intent = getIntent();
                if (this.multiselectFiles == null) {
                    ExternalROModifierIface.onReadableFile cb = new ExternalROModifierIface.onReadableFile() {
                        public void onReadableFileDone(ArrayList data) {
                            if (data == null) {
                                SMFragment$Toast.makeText(FileBrowserFragment.this.getActivity(), "No file access, are you root?", Toast.LENGTH_SHORT).show();
                            } else if (data.size() == 1) {
                                SMBFileroot fd = (SMBFileroot) data.get(0);
                                String mimeTypeFromExtension = fd.getMime();
                                intent.setDataAndType(Uri.parse(fd.getEncodedPath()), mimeTypeFromExtension);
                                FileBrowserFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                                FileBrowserFragment.this.finish();
                            } else {
                                // The callback is always given a one-entry list here, so any other
                                // size counts as a broken invariant.
                                throw new RuntimeException("Unexpected");
                            }
                        }
                    };
                    ArrayList<SMBFileroot> files = new ArrayList();
                    files.add(file);
                    // For GET_CONTENT the file first goes through getReadableFile, which may
                    // deliver null and so produce the root-access toast; the other actions pass
                    // the file through unchanged.
                    if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
                        getReadableFile(file, cb);
                        return;
                    } else {
                        cb.onReadableFileDone(files);
                        return;
                    }
                }
                switchFile(file);
                return;
            }
            SMFragment$Toast.makeText(this, R.string.directoriesarenotselectable, Toast.LENGTH_SHORT).show();
            return;
        }
        SMFragment$Toast.makeText(this, R.string.filesarenotselectable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles an entry in the multi-selection. When the entry is the current directory (reached
     * through the select-this button), membership flips by looking only at the list. Otherwise
     * toggleSelection from the base class gives the new state; every matching entry is removed,
     * and the file is re-added once if it is now selected.
     */
    private void switchFile(SMBFileroot file) {
        if (file.getEncodedPath().equals(this.pwd.getEncodedPath())) {
            boolean found = false;
            for (int i = 0; i < this.multiselectFiles.size(); i++) {
                if (((SMBFileroot) this.multiselectFiles.get(i)).getEncodedPath().equals(file.getEncodedPath())) {
                    this.multiselectFiles.remove(i);
                    // Steps back after removal so the element shifted into index i is also
                    // checked.
                    i--;
                    found = true;
                }
            }
            if (!found) {
                this.multiselectFiles.add(file);
            }
        } else {
            boolean newValue = toggleSelection(file);
            for (int i2 = 0; i2 < this.multiselectFiles.size(); i2++) {
                if (((SMBFileroot) this.multiselectFiles.get(i2)).getEncodedPath().equals(file.getEncodedPath())) {
                    this.multiselectFiles.remove(i2);
                    i2--;
                }
            }
            if (newValue) {
                this.multiselectFiles.add(file);
            }
        }
        invalidateViews();
    }

    /**
     * Treats the directory being shown as the selected item.
     */
    protected void OnCurrentSelected() {
        onLongSelected(this.pwd);
    }

    /**
     * Synchronized so that observer callbacks and user navigation cannot interleave listings. The
     * sort mode resets to NAME_ASC only when the directory changes, so reload keeps the user's
     * order. A non-directory falls back to the external storage directory; when it is that
     * directory itself, an error is shown instead of recursing, which ends the recursion.
     */
    public synchronized void readDirectory(SMBFileroot dir) {
        if (!this.pwd.getEncodedPath().equals(dir.getEncodedPath())) {
            this.sortMode = SMBSorter.Sort.NAME_ASC;
        }
        this.Error.setText("");
        if (dir.isDirectory()) {
            // Saves the position of the directory being left, while pwd still points to it.
            this.lastDirs.addDir(this.pwd, this.Files);
            this.Error.setText(dir.getRealPath());
            try {
                this.children = getParsedFiles(dir);
                this.exception = null;
            } catch (SMBFilerootException e) {
                this.children = new SMBFileroot[0];
                this.exception = e;
            }
            this.pwd = dir;
            fillDirectoryContent(this);
            this.lastDirs.restoreDir(this.pwd, this.Files);
            // The observer is re-targeted at the new pwd after each successful listing.
            this.fileObserverr.startWatching(this.pwd);
        } else {
            String root = StaticInterface.cmds.getExternalStorageDirectory();
            if (dir.getRealPath().equals(root.toString())) {
                this.Error.setText("Unable read " + dir.getRealPath());
            } else {
                readDirectory(PluginManager.getNewSMBFilerootFile(root));
            }
        }
    }

    protected void pauseFileWatcher() {
        this.fileObserverr.pauseFileWatcher();
    }

    protected void resumeFileWatcher() {
        // Resumes watching whichever directory is current at the time of the call.
        this.fileObserverr.resumeFileWatcher(this.pwd);
    }

    protected ArrayList getSelectedFiles() {
        return this.multiselectFiles;
    }

    /**
     * In single mode the button selects the current directory; in multi mode it returns everything
     * collected so far.
     */
    protected void onSelectThisPressed() {
        if (this.multiselectFiles == null) {
            OnCurrentSelected();
        } else {
            returnFiles();
        }
    }

    /**
     * Resolves readable versions of all selected entries and requires the callback to return the
     * same count. It then answers with an ACTION_SEND_MULTIPLE intent whose EXTRA_STREAM holds one
     * URI per entry, parsed from its encoded path.
     */
    private void returnFiles() {
        final int size = this.multiselectFiles.size();
        if (size < 0) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        getReadableFiles(this.multiselectFiles, new ExternalROModifierIface.onReadableFile() {
            public void onReadableFileDone(ArrayList data) {
                if (data.size() != size) {
                    throw new RuntimeException("Unexpected");
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> list = new ArrayList();
                Iterator it = data.iterator();
                while (it.hasNext()) {
                    list.add(Uri.parse(((SMBFileroot) it.next()).getEncodedPath()));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                FileBrowserFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                FileBrowserFragment.this.finish();
            }
        });
    }

    /**
     * The executor getters expose the current directory and listing state to the base class.
     */
    public SMBFileroot getCurrentSMBFileroot() {
        return this.pwd;
    }

    public FileBrowserExecutor getCurrentExecutor() {
        return this;
    }

    public SMBFilerootException getException() {
        return this.exception;
    }

    public SMBFileroot[] getChildren() {
        return this.children;
    }

    public void reload() {
        readDirectory(this.pwd);
    }

    public void showDialog(SMFragment$FloatingDialogCancelableDismissableBuilder dialogBuilder) {
        throw new RuntimeException("Unimplemented");
    }

    public void startActivityForResult(Intent intent, FileBrowserExecutor.onActivityResultListener listener) {
        throw new RuntimeException("Unimplemented");
    }

    public void showWaiting(SMBFileroot path) {
        throw new RuntimeException("Unnedeed");
    }

    public Bitmap getRootFolderIcon() {
        return this.pwd.getRootFolderIcon();
    }

    /**
     * For an SMBFilerootPacked directory the encoded path is reported; for any other directory it
     * is the real path.
     */
    public String getProcesingDir() {
        return this.pwd instanceof SMBFilerootPacked ? this.pwd.getEncodedPath() : this.pwd.getRealPath();
    }

    public void setSortOrder(SMBSorter.Sort sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Returns the order set through setSortOrder, or NAME_ASC after readDirectory has moved to a
     * different directory.
     */
    public SMBSorter.Sort getShortOrder() {
        return this.sortMode;
    }

    public void close() {
        throw new RuntimeException("Unimplemented");
    }

    public void bookmarkCurrent() {
        throw new RuntimeException("Unexpected");
    }

    public boolean onMenuItemClick(MenuItem menuItem) {
        // Menu clicks go to the base onIdClicked, with the sort view as the anchor; any ID it does
        // not handle throws with that ID in the message.
        if (onIdClicked(menuItem.getItemId(), findViewById(R.id.sort))) {
            return true;
        }
        throw new RuntimeException("UNEXPECTED " + menuItem.getItemId());
    }
}
