/*
 * Builds the file browser screen on top of the base fragment: creation inflates the browser
 * layout, sends every toolbar button to one click handler and picks a grid or list widget from the
 * grid preference. The executor returned by getCurrentExecutor holds the state that is shown. Each
 * refresh copies its children, sorts them by its order, filters them by the filter box text while
 * the filter row is visible, and replaces the list adapter, while the path row shows either the
 * path or the executor's exception. Zoom, toolbar visibility and the used-space bar follow shared
 * preferences. The new-directory dialog validates names before creating entries, and remounts
 * read-only storage first when that is needed.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.devwom.smbrowserlibrary.widgets.MyToolbarWrapper;
import os.devwom.smbrowserlibrary.widgets.SpinnerButton;
import os.devwom.smbrowserlibrary.widgets.SplittableClickableTextView;

/**
 * Base of a file browser fragment: it inflates the browser layout with the
 * path bar, the toolbar buttons, the filter box and the file list, and keeps
 * them in sync with the current directory executor.
 */

public abstract class FileBrowserActivityInterface extends ExternalROModifierIface implements
		android.view.View.OnClickListener,
        SplittableClickableTextView.OnLongClickListener,
        SplittableClickableTextView.OnClickListener {
    /**
     * Tag for the SMsg.e messages logged when the up button is pressed at a root that has nowhere
     * to go.
     */
    private final static  String LOG_TAG = FileBrowserActivityInterface.class.getName();
    /**
     * Dialog id for the new-directory prompt, passed to showDialog and matched in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DLG_NEW_DIR = 500;

    /**
     * Switches whether tapping a directory in the list opens it; while false, every tapped entry
     * goes to onSelectedFile instead (see the item click listener in loadGridMode).
     */
    public final void setBrowsable(boolean browsable) {
        if (this.browsable != browsable) {
            this.browsable = browsable;
        }
    }

    /**
     * Subclasses return the executor of the directory being shown; refreshes and button handlers
     * dereference it without a null check.
     */
    public abstract FileBrowserExecutor getCurrentExecutor();

    protected abstract void OnCurrentSelected();

    /**
     * Called from onPause after the base class pauses; onResume calls the matching
     * resumeFileWatcher.
     */
    protected abstract void pauseFileWatcher();

    protected abstract void resumeFileWatcher();

    /**
     * Reloades the directory contents
     */
    public final void restoreContent() {
        // Rebuilds the path row and the list from whatever the current executor holds; the filter
        // watcher, sort menu, grid toggle and filter toggles all call it.
        fillDirectoryContent(getCurrentExecutor());
    }

    /**
     * Returns ArrayList of SMBFileroot
     *
     * @return
     */
    protected abstract ArrayList getSelectedFiles();

    /**
     * Reached from a long press on a list item and from selectedLong.
     */
    protected abstract void onLongSelected(SMBFileroot file);

    /**
     * Reached from an item tap when browsing is off or the tapped entry is not a directory.
     */
    protected abstract void onSelectedFile(SMBFileroot file);

    /**
     * Hook run before the up button starts reading the parent directory; the default does nothing.
     */
    protected void stopReadingCurrent() {
    }

    /**
     * Path bar, also used to show the error messages
     */
    protected SplittableClickableTextView Error;
    /**
     * This is the GridView for compact mode, or ListView for expanded mode
     */
    public AbsListView Files;
    /**
     * If true file browsing is enabled
     */
    boolean browsable = true;

    /**
     * Its text is the filter pattern; each edit triggers restoreContent through the watcher
     * installed in setActions.
     */
    private EditText filterBox;
    /**
     * Text preloaded into the new-directory dialog by onPrepareDialog; null gives an empty field,
     * and the newdir button resets it to null before showing the dialog.
     */
    String dialogInputText = null;
    /**
     * Browser zoom step; setSize keeps it within -20 to 99, and it sets the path-row text size
     * and, through FilerootAdapter.setZoom, the item size.
     */
    int zoom;
    /**
     * Created by onCreateDialog and used again by onPrepareDialog to set its text.
     */
    InputDialog newFileDir;

    /**
     * If true files are listed, not only directories
     */
    protected boolean showFiles = true;
    /**
     * Replaced on every fillDirectoryContent, which finalizes the previous one first; null until
     * the first fill. clearSelections and clearIcons check for null, while toggleSelection and
     * forceSelected call it directly.
     */
    public FilerootAdapter myArrayAdapter = null;
    /**
     * Passed to SMBSorter.filterFilesroot on each filtered refresh; the dontfilterfolder button
     * toggles it and shows the folder icon when true and a grayed copy when false.
     */
    private boolean filterFolders = true;

    /**
     * Toggles the selection of the file
     *
     * @param file
     * @return the result given by the adapter
     */
    protected final boolean toggleSelection(SMBFileroot file) {
        // Delegates to the adapter built by the last fillDirectoryContent; a selection survives a
        // rebuild only through getSelectedFiles, which the fill reapplies to the new adapter.
        return myArrayAdapter.toggleSelection(file);
    }

    /**
     * Forces the file to be selected
     *
     * @param file
     */
    public final void forceSelected(SMBFileroot file) {
        myArrayAdapter.forceSelected(file);
    }

    /**
     * Clears the selection
     */
    protected void clearSelections() {
        if (myArrayAdapter != null)
            myArrayAdapter.clearSelections();
    }

    /**
     * Snapshots the used-space bar value so it can be restored when the view is built again after
     * a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstanceChild() {
        fbaiStatus stat = new fbaiStatus();
        return stat;
    }

    /**
     * Carries the used-space bar value across a configuration change; it is created while the old
     * view still exists and read back in onCreateViewSMFragment2.
     */
    protected class fbaiStatus {
        /**
         * 500 is half of the bar's maximum of 1000 and replaces a negative reading.
         */
        public int progress = 500;

        protected fbaiStatus() {
            progress = ((ProgressBar) findViewById(R.id.usedspaceprogress)).getProgress();
            if (progress < 0)
                progress = 500;
        }

        /**
         * onCreateViewSMFragment2 calls this after setting the bar to 500, so the saved value
         * overrides that default on the new instance.
         */
        public void restoreConfiguration(FileBrowserActivityInterface me) {
            zoom = StaticInterface.pref.getBrowserZoom();
            me.setProgressValue(progress);
        }
    }

    /**
     * This method needst to be overriden in order to set something as the
     * content of the view
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    @Override
    public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        // Clearing the cached root icon makes the next setErrorException draw the path icon again
        // for the new view.
        lastBmp = null;
        // Inflates R.layout.browser through the base class; every findViewById below depends on
        // it.
        super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.browser);
        Error = (SplittableClickableTextView) findViewById(R.id.error);
        filterBox = (EditText) findViewById(R.id.filterBox);
        // The multiselect bar, the select-this button and the opened-path view start hidden;
        // setOpenedPwdVisible can show the opened-path view later.
        findViewById(R.id.toolbar_multiselect).setVisibility(View.GONE);
        findViewById(R.id.selectthis).setVisibility(View.GONE);
        findViewById(R.id.openedpwd_view).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.dontfilterfolder)).setImageResource(R.drawable.file_folder);
        // Matches the plain folder icon set just above, which is the icon used for true.
        filterFolders = true;
        // All these buttons share onClick(View), which dispatches by id through onIdClicked and
        // throws for an id it does not handle.
        findViewById(R.id.updir).setOnClickListener(this);
        findViewById(R.id.home).setOnClickListener(this);
        findViewById(R.id.filter).setOnClickListener(this);
        findViewById(R.id.newdir).setOnClickListener(this);
        findViewById(R.id.sort).setOnClickListener(this);
        findViewById(R.id.selectthis).setOnClickListener(this);
        findViewById(R.id.dontfilterfolder).setOnClickListener(this);
        // The filter row starts hidden, so fillDirectoryContent skips filtering until the filter
        // button shows it.
        findViewById(R.id.filterLayout).setVisibility(View.GONE);
        MyToolbarWrapper.set2ButtonsSzH(findViewById(R.id.openedpwd_view));
        MyToolbarWrapper.set2ButtonsSzH(findViewById(R.id.filterLayout));
        // Visibility follows the use-bar preference; with a maximum of 1000, progress values are
        // in thousandths.
        findViewById(R.id.usedspaceprogress).setVisibility(
                (StaticInterface.pref.getShowUseBar()) ? View.VISIBLE : View.GONE);
        ((ProgressBar) findViewById(R.id.usedspaceprogress)).setMax(1000);
        ((HorizontalScrollView) findViewById(R.id.ErrorScrollView)).setHorizontalScrollBarEnabled(false);
        // Must run after filterBox is found: it picks the grid or list widget and attaches the
        // filter text watcher.
        setActions();

        // Non-null only when the view is being built again after a configuration change.
        fbaiStatus stat = (fbaiStatus) getLastNonConfigurationInstance();

        // Sets the bar to half before any saved value is applied.
        setProgressValue(500);

        if (stat != null) {
            stat.restoreConfiguration(this);
        } else {
            zoom = StaticInterface.pref.getBrowserZoom();
        }
        // Sizes the path row once zoom is known from the retained state or from the preferences.
        updateErrorSize();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar visibility from preferences is applied only once the command layer reports it is
        // initialised for this activity.
        if (StaticInterface.cmds.isInited(getActivity()))
            setToolbarVisibility(StaticInterface.pref.getShowToolBar());

    }

    /**
     * Showing or hiding the toolbar changes the layout, so the up button state is refreshed on the
     * next global layout pass; the listener removes itself and runs once per call.
     */
    @Override
    protected void setToolbarVisibility(boolean visible) {
        super.setToolbarVisibility(visible);
        final View id = getView();
        id.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = id.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from API 16 on; older versions only offer
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
                updateUpDirButtons();
            }

        });

        // Uses the requested visibility directly, since the spacers must match the toolbar state
        // being set.
        updateOverflowSpace(visible);

    }

    protected final void setOpenedPwdVisible(boolean visible) {
        findViewById(R.id.openedpwd_view).setVisibility(
                visible ? View.VISIBLE : View.GONE);
        // Spacer visibility depends on the opened-path view, so it is recomputed after each
        // change.
        updateOverflowSpace();
    }

    private final void updateOverflowSpace() {
        updateOverflowSpace(getToolbarVisibility());
    }

    /**
     * Shows spacers only while the toolbar is hidden: the opened-path spacer appears when the
     * filter row is gone, and the path spacer copies it when the opened-path view is also gone.
     * Example: toolbar hidden, filter row hidden and opened-path view hidden make both spacers
     * visible; with the filter row shown both stay gone; with the toolbar shown both are gone.
     */
    private void updateOverflowSpace(boolean visible) {
        int pwd = View.GONE, opwd = View.GONE;
        if (!visible) {
            if (findViewById(R.id.filterLayout).getVisibility() == View.GONE)
                opwd = View.VISIBLE;
            if (findViewById(R.id.openedpwd_view).getVisibility() == View.GONE)
                pwd = opwd;
        }

        findViewById(R.id.overflowSpace_openedpwd).setVisibility(opwd);
        findViewById(R.id.overflowSpace_path).setVisibility(pwd);
       }

    @Override
    public boolean useSmallTitle() {
        return true;
    }

    @Override
    public boolean titleCanBeCollapsed() {
        return true;
    }

    /**
     * The base class shows and hides this layout as the toolbar.
     */
    @Override
    protected RelativeLayout getToolbarView() {
        return (RelativeLayout) findViewById(R.id.toolbar);
    }

    /**
     * Readjusts the size of the text and image to reflect the new zoom
     */
    private void updateErrorSize() {
        // Text size grows one sp for every three zoom steps from 20 sp: zoom 0 gives 20 sp, zoom
        // 30 gives 30 sp, and zoom -20 gives 14 sp because integer division truncates -20 / 3 to
        // -6.
        int textsize = Misc.getSpToPixel(getBaseContext(), zoom / 3 + 20);
        Error.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);

        // The icon takes the larger of the size derived from the text and the button bar height,
        // so it is never smaller than the toolbar buttons.
        int size = Misc.computedIconSizeBasedVerticalTV(Error.getReferenceTextView());
        int size2 = Misc.getButtonsBarSzH(getBaseContext());
        size = Math.max(size, size2);

        ViewGroup.LayoutParams layparams = findViewById(R.id.erroricon).getLayoutParams();
        layparams.height = size;
        layparams.width = size;
        findViewById(R.id.erroricon).setLayoutParams(layparams);
        findViewById(R.id.erroricon).invalidate();

        // Only the scroll view height is matched to the icon; its width is left to the layout.
        layparams = findViewById(R.id.ErrorScrollView).getLayoutParams();
        layparams.height = size;
        findViewById(R.id.ErrorScrollView).setLayoutParams(layparams);
        findViewById(R.id.ErrorScrollView).invalidate();
    }

    /**
     * Root icon last handled while there is no exception; it is compared by reference so the icon
     * is built again only when the executor returns a different bitmap. It is set to null for
     * plain roots, on errors and on view creation.
     */
    private Bitmap lastBmp = null;

    /**
     * Draws a dot in the text color over a circle 1.2 times its radius in the primary dark color,
     * which leaves a ring around the dot.
     */
    private void drawRing(Canvas canvas, float x, float y, float radious, Paint p) {
        p.setColor(Misc.getFromAttribute_Color(getActivity(), R.attr.colorPrimaryDark));
        canvas.drawCircle(x, y, (float) (radious * 1.2), p);
        p.setColor(Error.getReferenceTextView().getTextColors().getDefaultColor());
        canvas.drawCircle(x, y, radious, p);
    }

    /**
     * Updates the path row for the executor's state. With no exception it shows the root icon,
     * drawn with two dots unless the current entry is a plain root, and connects path-segment
     * clicks. With an exception it hides the list, shows the exception's icon and message, and
     * routes taps to the exception's own listeners. Web roots then get a save badge, and their
     * icon starts a download.
     */
    private void setErrorException(FileBrowserExecutor fbe) {
        SMBFilerootException e = fbe.getException();
        SMBFileroot file = fbe.getCurrentSMBFileroot();
        if (e == null) {
            if (lastBmp != fbe.getRootFolderIcon()) {
                lastBmp = fbe.getRootFolderIcon();
                Bitmap bmp = lastBmp;

                if (lastBmp == null) {
                    bmp = lastBmp;
                } else {
                    // A plain root shows its icon unchanged; lastBmp is set to null so the next
                    // call handles the icon again.
                    if (file != null && file.isRoot() && (!(file instanceof SMBFilerootPacked))) {
                        bmp = lastBmp;
                        lastBmp = null;
                    } else {
                        // Any other entry gets a copy of the root icon with the same size and
                        // config, and two dots are drawn near its bottom right.
                        bmp = Bitmap.createBitmap(lastBmp.getWidth(), lastBmp.getHeight(), lastBmp
                                .getConfig());

                        // create a canvas object using the bitmap above
                        Canvas canvas = new Canvas(bmp);

                        // draw lastBmp on canvas
                        canvas.drawBitmap(lastBmp, new Matrix(), null);

                        Paint p = new Paint();
                        p.setColor(Error.getReferenceTextView().getTextColors().getDefaultColor());
                        p.setAntiAlias(true);

                        float radious;
                        // For a 100 by 100 px icon: radius 4, step 6, dots centred at (85, 76) and
                        // (70, 76), each with an outer circle of radius 4.8.
                        radious = (float) (lastBmp.getWidth() * 0.04);
                        float step = ((3 * radious) / 2);
                        float x = (float) (lastBmp.getWidth() - 2.5 * step);
                        float y = lastBmp.getHeight() - 4 * step;
                        drawRing(canvas, x, y, radious, p);
                        x = lastBmp.getWidth() - 5 * step;
                        y = lastBmp.getHeight() - 4 * step;
                        drawRing(canvas, x, y, radious, p);
                    }
                }
                ((ImageView) findViewById(R.id.erroricon)).setImageBitmap(bmp);
            }

            // The same views serve both states, so the error-mode listeners are removed before the
            // normal ones are installed.
            findViewById(R.id.Layauterror).setOnLongClickListener(null);
            findViewById(R.id.Layauterror).setOnClickListener(null);
            findViewById(R.id.Layauterror).setOnTouchListener(null);
            Error.setOnTouchListener(null);
            findViewById(R.id.erroricon).setOnTouchListener(null);
            // In normal mode an icon tap goes to onIdClicked as erroricon, which moves up a level
            // or downloads a web root.
            findViewById(R.id.erroricon).setOnClickListener(this);

            // Tapping a path segment reaches onClick(SMBFileroot), which reads that directory.
            Error.setOnLongClickListener(FileBrowserActivityInterface.this);
            Error.setOnClickListener((SplittableClickableTextView.OnClickListener) FileBrowserActivityInterface.this);
            Files.setVisibility(View.VISIBLE);
        } else {
            lastBmp = null;
            // INVISIBLE hides the list but keeps its layout space while the error is shown.
            Files.setVisibility(View.INVISIBLE);
            // Uses the root icon when the exception has no icon of its own.
            Bitmap bmp = e.getIcon();
            if (bmp == null) {
                bmp = fbe.getRootFolderIcon();
            }

            ((ImageView) findViewById(R.id.erroricon)).setImageBitmap(bmp);
            // The exception's listeners take the executor, so anonymous wrappers adapt them to
            // View listeners; a null listener leaves the row without that action.
            SMBFilerootException$onClickListener generaldiarlog = e.getOnClickListener();
            SMBFilerootException$onLongClickListener genlong = e.getOnLongClickListener();
            View.OnLongClickListener dialog = null;
            View.OnClickListener generaldiarlogfbe = null;
            if (genlong != null)
                dialog = new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        return genlong.onLongClick(fbe);

                    }
                };

            if (generaldiarlog != null)
                generaldiarlogfbe = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        generaldiarlog.onClick(fbe);


                    }
                };
            findViewById(R.id.Layauterror).setOnLongClickListener(dialog);
            findViewById(R.id.Layauterror).setOnClickListener(generaldiarlogfbe);

            // Path-segment clicks are switched off while the error message fills the path row.
            Error.setOnLongClickListener((SplittableClickableTextView.OnLongClickListener) null);
            Error.setOnClickListener((SplittableClickableTextView.OnClickListener) null);
            // Uses touch timing to decide whether the message wraps onto several lines. A move
            // whose previous event came between the long-press timeout and that timeout plus the
            // double-tap timeout after the down, or a later non-move event whose last event came
            // within the double-tap timeout, selects the view, lets the text wrap and consumes the
            // event. Any other event restores single-line scrolling and is not consumed.
            View.OnTouchListener touchlisten = new View.OnTouchListener() {
                ViewConfiguration vco = null;
                // Both times start equal, so before any down event the elapsed time reads as zero.
                long mDownTime = -1500, mLastTime = -1500;

                @Override
                public boolean onTouch(View view, MotionEvent x) {
                    boolean onLongPress = false;
                    if (vco == null) {
                        vco = ViewConfiguration.get(getActivity());
                    }
                    long LONGCLICK = vco.getLongPressTimeout();
                    long DOBLECLICK = vco.getDoubleTapTimeout();

                    if (x.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mDownTime = mLastTime = SystemClock.elapsedRealtime();
                    } else if (x.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        if (mLastTime - mDownTime >= LONGCLICK && (mLastTime - mDownTime) < LONGCLICK + DOBLECLICK) {
                            onLongPress = true;
                        }
                        mLastTime = SystemClock.elapsedRealtime();
                    } else {
                        if (mLastTime - mDownTime < DOBLECLICK) {
                            onLongPress = true;
                        }
                    }
                    if (onLongPress) {
                        view.setSelected(true);
                        // From API 16 only horizontal scrolling is switched; older versions also
                        // drop the ellipsis and leave single-line mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Error.getReferenceTextView().setHorizontallyScrolling(false);

                        } else {
                            Error.getReferenceTextView().setEllipsize(null);
                            Error.getReferenceTextView().setSingleLine(false);
                        }
                        return true;
                    } else {
                        view.setSelected(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Error.getReferenceTextView().setHorizontallyScrolling(true);
                        } else {
                            Error.getReferenceTextView().setSingleLine(true);

                        }
                        return false;
                    }
                }
            };

            Error.setOnTouchListener(touchlisten);

            // In error mode the icon shares the message's touch handling instead of moving up.
            findViewById(R.id.erroricon).setOnClickListener(null);
            findViewById(R.id.erroricon).setOnTouchListener(touchlisten);
            Error.setText(e.getMessage());

        }
        // Applies after either branch: when the current entry is an http or https root, or there
        // is no current entry and the processing path has such a scheme, the icon gets a save
        // badge and becomes a download button.
        if (isInetRootFile(fbe, file)) {
        
            Bitmap bmp = fbe.getRootFolderIcon();
            if (bmp == null) {
                ((ImageView) findViewById(R.id.erroricon)).setImageResource(android.R.drawable.ic_menu_save);
            } else {
                // Overlays the system save icon on the root icon; with no root icon, the save icon
                // is shown alone.
                Bitmap dbmp = Bitmaps.getBitmapResource(android.R.drawable.ic_menu_save);
                bmp = Bitmaps.overlay(bmp, dbmp);
                ((ImageView) findViewById(R.id.erroricon)).setImageBitmap(bmp);
            }
            findViewById(R.id.erroricon).setOnTouchListener(null);
            findViewById(R.id.erroricon).setOnClickListener(this);
           
        }
    }

    @Override
    public void onLongClick(SMBFileroot file) {
    }

    /**
     * A tap on a path segment reads that directory through the current executor.
     */
    @Override
    public void onClick(SMBFileroot file) {
        FileBrowserExecutor fbe = getCurrentExecutor();
        fbe.readDirectory(file);
    }

    /**
     * Sets the actions of the buttons on the footer
     */
    private void setActions() {
        // Runs first so that Files exists before anything else uses it.
        loadGridMode();
        findViewById(R.id.dontfilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableFilter(false);
            }
        });

        // Every edit of the filter box rebuilds the list, so filtering follows the typed text.
        TextWatcher changefilter = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                restoreContent();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        filterBox.addTextChangedListener(changefilter);
    }

    final void selectedLong(SMBFileroot file) {
        onLongSelected(file);
    }

    /**
     * Clears the icons associated with the files
     */
    protected void clearIcons() {
        if (myArrayAdapter != null)
            myArrayAdapter.clearIcons();
    }

    /**
     * Invalidates all Views forcing to redraw
     */
    public void invalidateViews() {
        Files.invalidateViews();
    }

    /**
     * Lists the children of the given file, never returns null
     *
     * @param lsFile
     * @return
     * @throws SMBFilerootException
     */
    public final SMBFileroot[] getParsedFiles(SMBFileroot lsFile) throws SMBFilerootException {
        // Passes the inverse of showFiles, so the listing is restricted when files are hidden; a
        // null listing becomes an empty array.
        SMBFileroot[] entries = lsFile.listFiles(!showFiles);
        if (entries == null)
            entries = new SMBFileroot[0];

        return entries;
    }

    /**
     * Fills the directory contents, setting the given parameters
     *
     * @param fbe Current directory Executor
     */
    protected final void fillDirectoryContent(FileBrowserExecutor fbe) {
        // The selection is taken from the old adapter before it is replaced and is reapplied to
        // the new one at the end.
        ArrayList selectedfiles = getSelectedFiles();

        // With no current entry, the path row shows the executor's processing path as plain text.
        SMBFileroot procfile = fbe.getCurrentSMBFileroot();

        SMBFileroot[] data = fbe.getChildren();

        if (procfile == null) {
            Error.setText(fbe.getProcesingDir());
        } else {
            Error.setText(procfile);

        }

        // Null children abort with a RuntimeException; an empty array is accepted.
        if (data == null) {
            throw new RuntimeException("Unexpected");
        }

        // Sorting a copy leaves the executor's array in its own order.
        SMBFileroot[] files = new SMBFileroot[data.length];
        System.arraycopy(data, 0, files, 0, data.length);

        Arrays.sort(files, SMBSorter.getSorter(fbe.getShortOrder()));

        // Filtering applies only while the filter row is visible, so hiding the row shows all
        // entries again without clearing the text.
        if (findViewById(R.id.filterLayout).getVisibility() == View.VISIBLE && files.length > 0) {
            files = SMBSorter.filterFilesroot(files, filterBox.getText().toString(), filterFolders, true, true);
        }

        // Sets the icon, message and listeners first, then the up button, both from the same
        // executor state.
        setErrorException(fbe);

        updateUpDirButtons();


        // On success the path scroll view is moved to its left end after layout, so the start of
        // the path stays visible.
        if (fbe.getException() == null) {
            final HorizontalScrollView sview = (HorizontalScrollView) findViewById(R
                    .id.ErrorScrollView);
            sview.post(new Runnable() {
                @Override
                public void run() {
                    sview.fullScroll(View.FOCUS_LEFT);
                }
            });

        }

        // The previous adapter is finalized before the new one is built; extra icons are looked up
        // by the real path of the current entry, or by null when there is none.
        if (myArrayAdapter != null)
            myArrayAdapter.finalizar();

        ArrayList list = new ArrayList();
        list.addAll(Arrays.asList(files));

        myArrayAdapter = new FilerootAdapter(this,
                R.layout.browser_list_item, R.id.archive, list,
                StaticInterface.cmds.getExtraIcons(
                        procfile != null ? procfile.getRealPath() : null
                ));

        // The zoom is held statically on the adapter class and is set before the adapter is
        // attached.
        FilerootAdapter.setZoom(zoom);
        // Files is the ListView or GridView chosen by loadGridMode, and setAdapter is called
        // through its concrete type.
        if (Files instanceof ListView)
            ((ListView) Files).setAdapter(myArrayAdapter);
        else
            ((GridView) Files).setAdapter(myArrayAdapter);

        if (selectedfiles != null) {
            myArrayAdapter.forceSelected(selectedfiles);
        }

        invalidateViews();

    }

    /**
     * True when a web address is being shown: either a packed root whose encoded path parses with
     * an http or https scheme, or no current entry and a processing path with such a scheme. Any
     * other entry, including a packed entry that is not a root, gives false.
     */
    private static boolean isInetRootFile(FileBrowserExecutor fbe, SMBFileroot procfile) {
        String scheme = null;
        if ((procfile instanceof SMBFilerootPacked) && procfile.isRoot()) {
            Uri uri = Uri.parse(((SMBFilerootPacked) procfile).getRootEncodedPath());
            scheme = uri.getScheme();
        } else if (procfile == null) {
            Uri uri = Uri.parse(fbe.getProcesingDir());
            scheme = uri.getScheme();
        }
        return scheme != null && (scheme.equals("http") ||
                scheme.equals("https"));

    }

    /**
     * Enables the up button when there is a current entry whose read succeeded or failed with an
     * exception that allows going up, and that entry is not a root, or is a packed root opened
     * from a container file. Web roots always enable it with a save icon, which makes it the
     * download action handled in onIdClicked.
     */
    private void updateUpDirButtons() {
        FileBrowserExecutor fbe = getCurrentExecutor();
        SMBFileroot procfile = fbe.getCurrentSMBFileroot();
        SMBFilerootException e = fbe.getException();
        boolean enab = e == null || e.allowUp();
        enab = enab && procfile != null;
        ((ImageView) findViewById(R.id.updir))
                .setImageResource(android.R.drawable.ic_menu_upload);

        boolean alienfs = isInetRootFile(fbe, procfile);
        if (enab || alienfs) {
            // When only alienfs is true, enab is false and the && stops before procfile, which may
            // then be null, is used.
            enab = enab && (!procfile.isRoot()
                    || ((procfile instanceof SMBFilerootPacked)
                    && ((SMBFilerootPacked) procfile).getRootFile() != null));
            if (alienfs) {
                ((ImageView) findViewById(R.id.updir))
                        .setImageResource(android.R.drawable.ic_menu_save);
                enab = true;
            }

        }
        findViewById(R.id.updir).
                setEnabled(enab);
        
    }

    /**
     * Applies a zoom step: values outside -20 to 99 are ignored, but the sizes are refreshed
     * anyway. In grid mode the column width is set again and the first visible row is kept in
     * view.
     */
    private void setSize(int newzoom) {

        if (newzoom >= -20 && newzoom < 100)
            zoom = newzoom;
        updateErrorSize();

        FilerootAdapter.setZoom(zoom);

        if (StaticInterface.pref.getGridMode()) {
            int position = Files.getFirstVisiblePosition();
            View v = Files.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            int left = (v == null) ? -1 : v.getLeft();
            // Counts the cells in the first visible row, walking children while each one sits
            // further right than the first. If more than a third of that row is scrolled off the
            // top, the selection moves one row down. Example: 4 columns, first visible position 8,
            // row height 90 and top -40 give -40 < -30, so the position becomes 12.
            if (left >= 0) {
                int height = 0;
                if (v != null)
                    height = v.getHeight();
                // count the columns of the first row
                int i = 1;
                while ((v = Files.getChildAt(i)) != null && v.getLeft() > left)
                    i++;
                if (position >= i && top < -height / 3)
                    position += i;
            }

            ((GridView) Files)
                    .setColumnWidth(FilerootAdapter.getCompactColumnWidth());
            ((GridView) Files).setSelection(position);
        }
        Files.invalidateViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the zoom by one step only once the command layer is initialised, and
        // returning true consumes the key so the volume stays unchanged.
        if (StaticInterface.cmds.isInited(getActivity())) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    setSize(zoom + 1);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    setSize(zoom - 1);
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeFileWatcher();

    }

    @Override
    public void onPause() {
        super.onPause();
        pauseFileWatcher();
        // Also clears the adapter's icons while paused, if an adapter exists.
        clearIcons();

    }

    @Override
    public void onDetach() {
        // Finalizes the last adapter when the fragment leaves its activity.
        if (myArrayAdapter != null)
            myArrayAdapter.finalizar();
        super.onDetach();
    }

    /**
     * Enables the filter textEditor
     *
     * @param show
     */
    final void enableFilter(boolean show) {

        // Hiding the row also dismisses the soft keyboard; either way the spacers are recomputed
        // and the list is rebuilt, so the filter takes effect or is lifted.
        if (show) {
            findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);
        } else {
            InputMethodManager imm = (InputMethodManager) getBaseContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    findViewById(R.id.filterLayout)
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            findViewById(R.id.filterLayout).setVisibility(View.GONE);
        }
        updateOverflowSpace();
        restoreContent();
    }

    @Override
    public boolean showCloseButton() {
        return StaticInterface.pref.getShowClose();
    }

    /**
     * Sets the current progress at the used space bar (maximum 1000)
     *
     * @param progress
     */
    public void setProgressValue(int progress) {
        ((ProgressBar) findViewById(R.id.usedspaceprogress)).setProgress(progress);
    }

    /**
     * Handles a click on one of the browser buttons
     *
     * @return false if the id is not handled
     */
    protected boolean onIdClicked(int id, final View view) {
        // Each branch handles one button id and leaves the result true; an unknown id gives false,
        // so onClick can reject it and an override can extend the set.
        boolean ok = true;
        FileBrowserExecutor fbe = getCurrentExecutor();
        SMBFileroot file = fbe.getCurrentSMBFileroot();
        if (id == R.id.updir ||
                id == R.id.erroricon) {

            // For a web address the button downloads instead of moving up: before API 9 it shows a
            // chooser for a view intent, otherwise it uses DownloadReceiver.
            if (isInetRootFile(fbe, file)) {
                Uri uri;
                // A non-null entry here can only be a packed root, since isInetRootFile returns
                // true only for that case or for a null entry.
                if (file != null) {
                    uri = Uri.parse(((SMBFilerootPacked) file).getRootEncodedPath());
                } else {
                    uri = Uri.parse(fbe.getProcesingDir());
                }
                if (Build.VERSION.SDK_INT < 9) {
                    Intent iin = new Intent(Intent.ACTION_VIEW);
                    iin.setData(uri);
                    startActivity(Intent.createChooser(iin, "Download using"));
                } else {
                    DownloadReceiver.downloadUri(getBaseContext(), uri, true);
                }
            } else {
                SMBFileroot desfile;
                // Going up from a packed root opens the parent of its container file; a plain
                // root, or a packed root with no container, only logs and stays.
                if (file.isRoot()) {
                    if (file instanceof SMBFilerootPacked) {
                        SMBFilerootPacked packed = (SMBFilerootPacked) file;
                        SMBFileroot packedfile = packed.getRootFile();
                        if (packedfile == null) {
                            // a root without container has no parent to go to
                            if (file.isRoot()) {
                                SMsg.e(LOG_TAG, "To Speed press");
                                return true;
                            }
                            throw new RuntimeException("Unexpected");
                        }
                        desfile = packedfile.getParentFile();
                    } else {
                        SMsg.e(LOG_TAG, "To Speed press");
                        return true;
                    }

                } else {
                    desfile = file.getParentFile(); //GOTO parent
                }
                // The current read is stopped before the parent directory is read.
                stopReadingCurrent();
                getCurrentExecutor().readDirectory(desfile);
            }
        } else if (id == R.id.sort) {
            // The menu order date, size, name matches the option indexes 0, 1 and 2 used by
            // setOrderOption.
            CharSequence[] items = new CharSequence[]{getString(R.string.date),
                    getString(R.string.size), getString(R.string.name_asecas)};
            SpinnerButton.OnItemSelectedListener onsel = new SpinnerButton.OnItemSelectedListener() {
                @Override
                public void onSelectedItem(int option, CharSequence optionTxt) {
                    setOrderOption(getCurrentExecutor(), option);
                    restoreContent();
                }
            };

            // The spinner is anchored to the tapped sort button.
            new SpinnerButton(view, onsel, items);

        } else if (id == R.id.home) {
            newpwd();

        } else if (id == R.id.filter) {

            // Toggles the filter box
            enableFilter(findViewById(R.id.filterLayout).getVisibility() != View.VISIBLE);

        } else if (id == R.id.newdir) {
            // New directories cannot be created inside a packed entry; a short toast is shown
            // instead.
            if (file instanceof SMBFilerootPacked) {
                SMFragment$Toast.makeText(this,
                        R.string.unablnewdirsonfilerootpacked,
                        0).show();
            } else {
                // Clears any preset text so onPrepareDialog shows an empty field.
                dialogInputText = null;
                showDialog(DLG_NEW_DIR);
            }
        } else if (id == R.id.selectthis) {
            onSelectThisPressed();

        } else if (id == R.id.dontfilterfolder) {
            // Selects Filter folders
            filterFolders = !filterFolders;

            if (filterFolders) {
                ((ImageView) findViewById(R.id.dontfilterfolder)).setImageResource(R.drawable.file_folder);
            } else {
                Bitmap icon0 = Bitmaps.getBitmapGrayedResource(R.drawable.file_folder);
                ((ImageView) findViewById(R.id.dontfilterfolder)).setImageBitmap(icon0);
            }
            restoreContent();
        } else if (id == R.id.swbar) {
            setToolbarVisibility(!getToolbarVisibility());
        } else if (id == R.id.gridlist) {
            // Saves the toggled grid preference, swaps the list widget and rebuilds the list.
            StaticInterface.pref.toggleGridMode();
            loadGridMode();
            restoreContent();
        } else if (id == R.id.close) {
            finish();
        } else {
          ok=false;
        }

        return ok;
    }

    /**
     * Sorts by the option of the sort menu (0 date, 1 size, 2 name), ascending, or descending when
     * it already sorts ascending by it.
     */
    private static void setOrderOption(FileBrowserExecutor fbe, int option) {
        // Example: with the current order NAME_ASC, option 2 gives NAME_DES; from NAME_DES or from
        // any date or size order, option 2 gives NAME_ASC.
        SMBSorter.Sort[][] orders = {{SMBSorter.Sort.DATE_ASC, SMBSorter.Sort.DATE_DES},
                {SMBSorter.Sort.SIZE_ASC, SMBSorter.Sort.SIZE_DES}, {SMBSorter.Sort.NAME_ASC, SMBSorter.Sort.NAME_DES}};
        fbe.setSortOrder(fbe.getShortOrder() == orders[option][0] ? orders[option][1] : orders[option][0]);
    }

    @Override
    public final void onClick(View view) {
        // Every button registered with this listener must be handled by onIdClicked; any other id
        // throws.
        if (!onIdClicked(view.getId(), view))
            throw new RuntimeException("UNEXPECTED " + view.getId());
    }

    /**
     * Hook for the select-this button; the default does nothing.
     */
    protected void onSelectThisPressed() {
    }

    /**
     * Opens a new path using the new path input method<br>
     * This method should be overriden in order to get particular redirection
     * and special features by decoupling the new path to the system
     */
    protected void newpwd() {
        // Opens a FileBrowserBigTextEdit for the current executor so a new path can be typed.
        new FileBrowserBigTextEdit(getCurrentExecutor(), false, false).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_NEW_DIR:
                // The OK action creates a directory under the current entry, and its result comes
                // from executeCreateFileDir.
                newFileDir = new InputDialog(this,
                        R.string.newdir,
                        R.string.directoryname) {
                    @Override
                    protected boolean OnOKAction(String input) {
                        return executeCreateFileDir(getCurrentExecutor().getCurrentSMBFileroot(), input, true, null);
                    }
                };
                dialog = newFileDir.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DLG_NEW_DIR:
                // Relies on onCreateDialog having built newFileDir for this id.
                if (newFileDir == null)
                    throw new RuntimeException("UX");
                if (dialogInputText != null) {
                    newFileDir.setText(dialogInputText);
                } else {
                    newFileDir.setText("");
                }
                break;

            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }
    /**
     * Characters rejected in new names: backslash, slash, asterisk and question mark.
     */
    private int[] invalidChars = new int[]{'\\', '/', '*', '?'};

    protected String getInvalidChars() {
        // Each character is added after a space, and substring(1) drops the leading one, giving
        // the four characters separated by single spaces for the error toast.
        String ret = "";
        for (int i = 0; i < invalidChars.length; i++) {
            ret += " " + (char) invalidChars[i];
        }
        return ret.substring(1);
    }

    /**
     * Returns false as soon as any listed character occurs; an empty name passes here, and
     * testValidDest rejects it separately.
     */
    protected boolean validName(String name) {
        boolean res = true;
        for (int i = 0; i < invalidChars.length; i++) {
            if (name.indexOf(invalidChars[i]) >= 0) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the child to create, or null after a toast for a null or empty name, a name with a
     * rejected character, or a child that already exists.
     */
    protected SMBFileroot testValidDest(SMBFileroot fileroot, String name) {
        SMBFileroot file = null;

        if (name != null && name.length() > 0) {
            if (!validName(name)) {
                SMFragment$Toast.makeText(this, getString(R.string.invalidchars, getInvalidChars()), Toast.LENGTH_SHORT).show();
            } else {
                file = fileroot.newChild(name);
                if (file.exists()) {
                    SMFragment$Toast.makeText(this, getString(R.string.palreadyexists, name), Toast.LENGTH_SHORT).show();
                    file = null;
                }
            }
        } else {
            SMFragment$Toast.makeText(this, R.string.fillallfields, Toast.LENGTH_SHORT).show();
        }


        return file;
    }

    /**
     * Creates the entry at a destination that testValidDest has already checked. A directory is
     * made, announced with a toast, passed to notifyUpdatedFile, reloaded and then opened; a file
     * goes through createWithData. Any exception shows a failure toast and returns false.
     */
    final boolean finalExecuteCreateFileDir(String name, boolean directory,
                                            SMBFileroot fileroot,
                                            String data) {
        boolean res = true;
        try {
            if (directory) {
                fileroot.mkdir();
                SMFragment$Toast.makeText(this, name + " created", Toast.LENGTH_SHORT).show();
                notifyUpdatedFile(fileroot);
                fileroot.reload();
                // After creating a directory, the browser moves into it.
                getCurrentExecutor().readDirectory(fileroot);
            } else {
                // A null text becomes an empty string, so the new file is created empty.
                if (data == null)
                    data = "";
                createWithData(fileroot, name, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SMFragment$Toast.makeText(this, getString(directory ? R
                            .string.unablecreatedir : R.string.unablecreatefile,
                    name), 0).show();
            res = false;
        }
        return res;
    }

    /**
     * Validates the name, then creates the entry directly, or, when AutoRW_RO_Manager reports that
     * the target's file system needs remounting, from the execute callback of a progress dialog.
     * On that remount path the method returns true before the entry exists.
     */
    public boolean executeCreateFileDir(SMBFileroot fileroot, String name,
                                        boolean directory, String data) {
        SMBFileroot dest = testValidDest(fileroot, name);
        boolean res = true;
        if (dest == null) {
            res = false;
        } else {
            AutoRW_RO_Manager r = new AutoRW_RO_Manager(null, dest, null);
            if (r.needsRemounting()) {
                // creates the entry once the file system has been remounted
                new AutoRebuildROFS.progressResult(getBaseContext(), r) {
                    @Override
                    protected void execute() {
                        finalExecuteCreateFileDir(name, directory, dest, data);
                    }
                }.show();
            } else {
                res = finalExecuteCreateFileDir(name, directory, dest, data);
            }
        }
        return res;
    }


    /**
     * Writes the text into the new file, reads its parent directory again and opens the file as
     * text/plain in an external activity; any exception shows a toast and returns false.
     */
    private boolean createWithData(SMBFileroot fileroot,
                                   String name,
                                   String data) {
        boolean res = true;
        try {
            notifyUpdatedFile(fileroot);
            fileroot.createWithText(data);
            getCurrentExecutor().readDirectory(fileroot.getParentFile());
            launchExternalActivity(fileroot, "text/plain");
        } catch (Exception e) {
            e.printStackTrace();
            SMFragment$Toast.makeText(this, getString(R.string.unablecreatefile, name), Toast.LENGTH_SHORT).show();
            res = false;
        }
        return res;
    }
    /**
     * Hook called before an entry is created; the default does nothing.
     */
    public void notifyUpdatedFile(SMBFileroot file) {

    }
    /**
     * A fling changes the toolbar and saves the preference only once the command layer is
     * initialised; the up button is refreshed either way.
     */
    @Override
    public void onFlingToolbarVisivilityChange(boolean visible) {
        super.onFlingToolbarVisivilityChange(visible);
        if(StaticInterface.cmds.isInited(getActivity())) {
            setToolbarVisibility(visible);
            StaticInterface.pref.setShowToolBar(visible);
        }
        updateUpDirButtons();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        super.onSharedPreferenceChanged(sharedPreferences, s);
        // Handles the zoom, close button, use-bar and grid preference keys; other keys reach only
        // the base class.
        if(s.equals("browser_zoom2")) {
            setSize(StaticInterface.pref.getBrowserZoom());
        } else if(s.equals("showclose")){
            setShowCloseButton(StaticInterface.pref.getShowClose());
        } else if (s.equals("showusebar")){
            findViewById(R.id.usedspaceprogress).setVisibility(
                    (StaticInterface.pref.getShowUseBar()) ? View.VISIBLE : View.GONE);
        } else if (s.equals("gridlist")){
            loadGridMode();
            restoreContent();
        }
    }
    /**
     * Shows one of the two list widgets and removes the adapter from the other, so only Files is
     * bound; callers rebuild the content afterwards to give the new widget an adapter.
     */
    private void loadGridMode() {
        if (StaticInterface.pref.getGridMode()) {
            final ListView tmp = (ListView) findViewById(R.id.Files_expanded);
            tmp.setVisibility(View.GONE);
            tmp.setAdapter(null);
            Files = (GridView) findViewById(R.id.Files_compact);
            Files.setVisibility(View.VISIBLE);
            ((GridView) Files)
                    .setColumnWidth(FilerootAdapter.getCompactColumnWidth());
        } else {
            GridView tmp = (GridView) findViewById(R.id.Files_compact);
            tmp.setVisibility(View.GONE);
            tmp.setAdapter(null);
            Files = (ListView) findViewById(R.id.Files_expanded);
            Files.setVisibility(View.VISIBLE);

        }
        // A long press hands the entry to onLongSelected and reports the event as not handled.
        Files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                IFilerootAdapter a = (IFilerootAdapter) Files.getAdapter();
                SMBFileroot file = a.getItem(position);
                boolean handled = false;

                if (file != null) {
                    onLongSelected(file);
                }

                return handled;
            }

        });
        Files.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Hides the overflow menu on each tap, since useFloatingMenuOverflowOnHide returns
                // true here.
                if (useFloatingMenuOverflowOnHide())
                    hideOverflowMenu();

                // Gives the list touch focus before the tap is acted on.
                Files.requestFocusFromTouch();

                @SuppressWarnings("unchecked")
                IFilerootAdapter a = (IFilerootAdapter) parent.getAdapter();
                // In browse mode a tap opens the folder or hands the file on; otherwise (the
                // page's multiselect) every entry goes to onSelectedFile, which toggles it.
                SMBFileroot file = a.getItem(position);
                if (browsable && file != null && file.isDirectory()) {
                    getCurrentExecutor().readDirectory(file);
                } else if (file != null) {
                    onSelectedFile(file);
                }
            }
        });
    }

    @Override
    public boolean useFloatingMenuOverflowOnHide() {
        return true;
    }
}
