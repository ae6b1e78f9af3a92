/*
 * Runs a tabbed file browser in which each open directory is a PwdButton child of a horizontal
 * LinearLayout, and the selected tab is the one shown disabled. Incoming intents (view, open-URI,
 * single or multiple share, quick reboot) decide which tabs exist at startup and when new ones are
 * added. A status enum drives the mode: plain browsing, multiselect, or picking a destination for
 * copy, move or link, which finally hands the selection to the modifyFiles instance. Directory
 * reads run off the UI thread and report back through onUpdateContent and showWaiting. Those calls
 * block their caller until the UI thread has refilled the list. State survives configuration
 * changes through smaStatus and process death through a string array in the saved bundle, and a
 * stale instance forwards calls to activeActivity.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.ExternalROModifierIface;
import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.FilerootAdapter;
import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.utils.RootInfo;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.devwom.smbrowserlibrary.widgets.MyProgressBar;
import os.devwom.smbrowserlibrary.widgets.ViewsFactory;
import os.devwom.smbrowserlibrary.widgets.propertiesDialog;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.fileroottypes.FilerootYaffs2;
import os.tools.fileroottypes.FilerootZip;
import os.tools.filterscript.configScriptDB;
import os.tools.main.LauncherActivityMainFragment;
import os.tools.main.SManagerApp;
import os.tools.main.launcherActivityReal;
import os.tools.manager.fileops.modifyFiles;
import os.tools.scriptmanager.R;
import os.tools.utils.Help;
import os.tools.utils.Misc.Environment;
import os.tools.utils.SystemTools;

/**
 * Implements the dismiss, toolbar-menu, tab-button and modifyFiles.Parent callbacks, so dialogs,
 * toolbar items, tab taps and file operations all report back to this one object.
 */
public class scriptManagerActivity extends FileBrowserActivityInterface
		implements DialogInterface.OnDismissListener, Toolbar.OnMenuItemClickListener, PwdButton.pwdButtonListener ,modifyFiles.Parent  {

	private final static String LOG_TAG = scriptManagerActivity.class.getName() ;

	/**
	 * Ids shared by showDialog, onCreateDialog and onPrepareDialog; DLG_PROGRESS and
	 * DLG_PROGRESS_RO_ALERT get their dialogs from filesModifier, DLG_PLUGIN from dialogPlugin.
	 */
	private final static int DLG_NEW_SCRIPT 	= 2;
	private final static int DLG_NEW_FROMURL 	= 3;
	private final static int DLG_PROGRESS 		= 4;
	private final static int DLG_PLUGIN 		= 5;
	private final static int DLG_PROGRESS_RO_ALERT=6;
	/**
	 * Request codes dispatched in onActivityResultParent, which also handles a literal 9999 code
	 * for scan results.
	 */
	private final static int RQ_ACTIVITY_PLUGIN = 1;
	private final static int RQ_ACTIVITY_PREFERENCES 	= 3;

	/**
	 * Bundle key for an array holding one encoded path per tab plus, as its last element, the
	 * index of the selected tab written as a string.
	 */
	private static final String SM_LAST_DIRS = "SM_LAST_DIR";
	

	/**
	 * Captures the quoted name only, e.g. attachment; filename="run.sh" yields run.sh; an unquoted
	 * filename or an inline disposition does not match.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

	/**
	 * BROWSING is normal navigation, BROWSING_MULTISELECT collects files, and COPYNG, MOVING and
	 * LINKING mean the selection is fixed and the user is now choosing a destination directory.
	 */
	public enum thisStatus {
		BROWSING, BROWSING_MULTISELECT, COPYNG, MOVING, LINKING
	};

	/**
	 * Text put back into newFileDir by onPrepareDialog; null makes the dialog open empty.
	 */
	String dialogInputText=null;
	/**
	 * URL that the DLG_NEW_FROMURL dialog downloads when its OK action runs.
	 */
	URL dialogUrlToSave=null;
	/**
	 * Null outside selection; while non-null, onSelectedFile routes taps into selection and
	 * continueSelectAction reads it as the list to copy, move or link.
	 */
	ArrayList 	selectedFiles = null;
	/**
	 * Consumed by the first onUpdateContent fill for the selected tab, which scrolls to it and
	 * then resets it to null.
	 */
	private SMBFileroot forceShow = null; //Multiselection can show one element since start.
	
	/**
	 * Current mode; setStatus changes it with side effects, while setMultiselect assigns it
	 * directly.
	 */
	thisStatus status;
	/**
	 * Rebuilt in onCreateDialog for both input-dialog ids, so it always refers to the most
	 * recently created input dialog.
	 */
	private InputDialog newFileDir ;
	/**
	 * Dialog built by showDialog(builder) and shown under DLG_PLUGIN; onDismisedDialog resets it
	 * to null once it is dismissed.
	 */
	private Dialog dialogPlugin ;


	/**
	 * At most one pending plugin result: startActivityForResult throws if this is already set, and
	 * onActivityResultParent clears it before calling it.
	 */
	private FileBrowserExecutor.onActivityResultListener pluginOnActivityResultListener;
	/**
	 * Newest instance; the retained previous instance is pointed here during recreation, so worker
	 * threads holding the old object forward readDirectory and onUpdateContent calls.
	 */
	private scriptManagerActivity activeActivity=null;

	/**
	 * Holds one PwdButton per tab in display order and also serves as the lock for every change to
	 * the tab list or the selected tab.
	 */
	LinearLayout openedPwdButtons;
	/**
	 * Current tab; it is the only child kept disabled, which is how retained tabs identify it
	 * after recreation.
	 */
	PwdButton selectedPwdButton =null;
	/**
	 * Scrolled fully right whenever a tab is added so the new tab is visible.
	 */
	HorizontalScrollView openedpwd_scroll ;
	
	/**
	 * File operation engine, carried across configuration changes in smaStatus so a running
	 * operation keeps its state.
	 */
	modifyFiles filesModifier=null;

	/**
	 * True while the view is being built; updateToolBarMenu does nothing until it turns false.
	 */
	private boolean creating = true;


	/**
	 * Snapshots everything a recreated instance needs, including live objects such as the tab
	 * buttons, the plugin dialog and the operation engine; input text is kept only if the input
	 * dialog is on screen.
	 */
	@Override
	public Object onRetainNonConfigurationInstanceChild() {

		smaStatus status = new smaStatus();
		if(newFileDir!=null&&newFileDir.isShowing())
			status.inputBoxText = newFileDir.getText();
		status.UrlToSave = dialogUrlToSave;

		status.filesModifier = filesModifier;
		status.openedPWD = new ArrayList<PwdButton>();
		// The list position must be stored in the tab before the tab is handed over, so
		// restoreContent in the new view can return to the same place.
		selectedPwdButton.saveFilesPosition(Files);
		// Tabs are gathered in display order; onCreateViewSMFragment2 re-adds them in the same
		// order.
		for(int i=0;i<openedPwdButtons.getChildCount();i++) status.openedPWD.add((PwdButton)openedPwdButtons.getChildAt(i));
		status.status = this.status ;
		status.dialogPlugin = dialogPlugin ;
		status.pluginOnActivityResultListener=pluginOnActivityResultListener ;
		// Lets the new instance set this one's activeActivity to itself, so calls still made on
		// this object get forwarded.
		status.commingActivity = this;
		status.selectedFiles = selectedFiles;

		return status;
	}
	/**
	 * Holder returned by onRetainNonConfigurationInstanceChild and read back in
	 * onCreateViewSMFragment2.
	 */
	private class smaStatus extends fbaiStatus {
		String inputBoxText;
		URL UrlToSave;

		thisStatus status;
		ArrayList<PwdButton> openedPWD;
		modifyFiles filesModifier;
		Dialog dialogPlugin;
		FileBrowserExecutor.onActivityResultListener pluginOnActivityResultListener;
		scriptManagerActivity commingActivity;
		ArrayList selectedFiles;
	}

	
	/**
	 * Returns true only when it has shown the confirmation dialog, so the caller must stop
	 * handling the intent; the listener receives the intent and the create flag to continue later.
	 * The intent action must be non-null, since it is dereferenced first. Conditions: ACTION_VIEW,
	 * HTTP confirmation not yet given, an http or https scheme, and no DO_NOT_RECHECK_HTTP_ZIP
	 * extra.
	 */
	private boolean chekHttpZip(final Intent intent, final boolean create) {
		if (intent.getAction().equals(Intent.ACTION_VIEW)
				&& Preferences.getConfirmedFlag(Preferences$ConfirmationFlag.HTTP)==false
				&& ("http".equals(intent.getData().getScheme()) || "https".equals(intent.getData().getScheme()))
				&& !intent.getBooleanExtra("DO_NOT_RECHECK_HTTP_ZIP", false)) {
			FloatingDialogBuilder builder = new FloatingDialogBuilder(getActivity());
			builder.setMessage(R.string.letsmanagerhandlehttp);
			final CheckBox checkBox = new CheckBox(getActivity());
			checkBox.setChecked(false);
			checkBox.setText(R.string.dontask);
			builder.setView(checkBox);
			// One listener serves both buttons, and it gets the checkbox so it can read the
			// don't-ask choice.
			DialogInterface.OnClickListener onClick = new scriptManagerActivity$1(this, checkBox, create, intent);
			builder.setPositiveButton(R.string.yes, onClick);
			builder.setNegativeButton(R.string.no, onClick);
			builder.show();
			return true;
		}
		return false;
	}
	/**
	 * A view or open-URI intent opens a new tab; a share intent opens a tab at the first shared
	 * file's parent and enters multiselect with the shared files; a quick-reboot intent shows the
	 * reboot prompt.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		
		if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals("os.devwom.smanager.OPEN_URI"))) {
			// If the HTTP confirmation dialog was shown, the intent is left for its listener, and
			// setIntent is not called yet.
			if (chekHttpZip(intent, false)) 
				return;
			setIntent(intent);
			if (getIntent().getData()!=null) {
				// File URIs are rewritten to the shell form of the external-storage path before
				// the tab is built, so tabs use the same path form as root browsing.
				if(getIntent().getData().getScheme().equals("file")) {
					String mssrcPath = Environment.convertExternalStorageToShell(getIntent().getData().getPath());
					getIntent().setData(Uri.parse("file://"+mssrcPath));
				}
				
				addPwdToList(getIntent());
			}
			else 
				SMFragment$Toast.makeText(this, "Ignored intent", Toast.LENGTH_LONG).show();
		} else {
			// Null means the intent is not a share, while an empty list means a share with nothing
			// usable, which only shows a toast.
			ArrayList shareFiles = pharseShareFiles(intent);
			if (shareFiles!=null) {
				if (shareFiles.size()>0) {
					addPwdToList(((SMBFileroot) shareFiles.get(0)).getParentFile());
					setMultiselect(shareFiles);
				} else 
					SMFragment$Toast.makeText(this, R.string.nothingselected, Toast.LENGTH_LONG).show();
			} else
				if ("os.devwom.smanager.QUICK_REBOOT".equals(action))
					showQuickReboot(false);
		}
	}

	/**
	 * Applies only to FilerootFile when browsing as root; the same object comes back when the
	 * conversion leaves the path unchanged.
	 */
	private static SMBFileroot unemulate(boolean browseAsRoot, SMBFileroot fileroot) {
		if (browseAsRoot && (fileroot instanceof FilerootFile)) {
			String path = fileroot.getRealPath();
			String mssrcPath = Environment.convertExternalStorageToShell(path);
			if (!path.equals(mssrcPath)) fileroot = new FilerootFile(mssrcPath);
		}
		return fileroot;
	}
	/**
	 * Returns null for any action other than SEND or SEND_MULTIPLE. Otherwise every stream URI is
	 * resolved by the plugin manager against the current tab, converted by unemulate, and kept
	 * only if it exists. Unparseable URIs are shown in a toast and skipped; malformed URIs and
	 * IOExceptions are rethrown unchecked.
	 */
	private ArrayList pharseShareFiles(Intent intent) {
		ArrayList files = null;
		String action = intent.getAction();
		if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
			files = new ArrayList();

			boolean browseAsRoot = Preferences.getBrowseAsRoot();

			if (intent.getAction().equals(Intent.ACTION_SEND)) {
				// A single share carries one EXTRA_STREAM; if it is null the returned list stays
				// empty.
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					try {
						// The plugin gets a fresh intent carrying only the action and this URI,
						// not the original extras.
						SMBFileroot file = PluginManager.parseIntent(this.selectedPwdButton, new Intent(action).setData(uri), null);
						file = unemulate(browseAsRoot, file);
						if (file.exists()) files.add(file);
					} catch (PluginInterface.UnparseableUri e) {
						SMFragment$Toast.makeText(this, "Unparseable Uri: " + uri.toString(), Toast.LENGTH_SHORT).show();
					} catch (PluginInterface.MalformedUri e) {
						throw new RuntimeException(e);
					} catch (IOException e) {
						throw new RuntimeException("Unexpected IOException", e);
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
				// A multiple share carries a list of URIs, each resolved the same way as a single
				// one.
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				for (Uri uri : uris) {
					try {
						SMBFileroot file = PluginManager.parseIntent(this.selectedPwdButton, new Intent(action).setData(uri),
								null);
						file = unemulate(browseAsRoot, file);
						if (file.exists()) files.add(file);
					} catch (PluginInterface.UnparseableUri e) {
						SMFragment$Toast.makeText(this, "Unparseable Uri: " + uri.toString(), Toast.LENGTH_SHORT).show();
					} catch (PluginInterface.MalformedUri e) {
						throw new RuntimeException(e);
					} catch (IOException e) {
						throw new RuntimeException("Unexpected IOException", e);
					}
				}
			}
		}
		return files;
	}
	/**
	 * Stores one encoded path per tab, then the selected index; e.g. three tabs with the second
	 * selected give [p0, p1, p2, "1"].
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String[] dirs = new String[openedPwdButtons.getChildCount()+1];
		int current = 0;
		for(int i = 0;i<openedPwdButtons.getChildCount();i++) {
			PwdButton bu = (PwdButton) openedPwdButtons.getChildAt(i);
			dirs[i] = bu.getEncodedPath();
			if (bu == selectedPwdButton) current  = i;
		}
		
		dirs[dirs.length-1] = ""+current;
		
		outState.putStringArray(SM_LAST_DIRS, dirs);
	}
	/**
	 * Tabs come from the first source that applies: the retained previous instance, then a share
	 * intent, then the saved bundle (no intent data) or the intent's own data. The base directory
	 * is the fallback so at least one tab always exists. Afterwards the operation engine is
	 * attached, the selected tab is disabled, and the starting mode is applied.
	 */
	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		creating = true;
		activeActivity = this;

		// Initializes the FilerootFile support before any FilerootFile is created below.
		FilerootFile.initFilerrot(getBaseContext(), true);
		
		dialogInputText = null;
		// status applied once the view is built
		thisStatus initialStatus = thisStatus.BROWSING;
		// Starting from BROWSING lets the final setStatus(initialStatus) run its switch for any
		// other retained mode; setStatus ignores an unchanged value.
		status = initialStatus ; 
		super.onCreateViewSMFragment2(inflater, container, savedInstanceState); 
		setHasOptionsMenu(true);
		
		dialogPlugin = null;
		
		// Hooks up the multiselect buttons before any mode switch can make that toolbar visible.
		createMultiselectMenu();
		
		 openedPwdButtons = (LinearLayout) findViewById(R.id.openedpwd);
		
		// Recreation after a configuration change: adopt the previous instance's dialogs,
		// selection, operation engine and tabs.
		if (getLastNonConfigurationInstance()!=null) {
			smaStatus state = (smaStatus) getLastNonConfigurationInstance();
			dialogInputText 		= state.inputBoxText ;
			dialogUrlToSave 		= state.UrlToSave ;
			filesModifier = state.filesModifier;
			initialStatus = state.status;
			dialogPlugin = state.dialogPlugin;
			pluginOnActivityResultListener = state.pluginOnActivityResultListener;
			// A retained state without tabs cannot be rebuilt, so it is treated as fatal.
			if (state.openedPWD.size()<1) throw new RuntimeException("Unexpected");
			selectedPwdButton = null;
			selectedFiles = state.selectedFiles;
			// From now on the old instance forwards its calls here.
			state.commingActivity.activeActivity = this;
			state.selectedFiles=null;
			state.filesModifier = null;
			// Each retained button is copied into a new button for this view; the single disabled
			// one becomes the selected tab, and a second disabled one or none at all throws.
			while(state.openedPWD.size()>0) {
				PwdButton b = appendButton(state.openedPWD.remove(0));
				if (b.isEnabled() == false)
					if (selectedPwdButton!=null) throw new RuntimeException("Unexpected");
					else selectedPwdButton = b;
			}
			if (selectedPwdButton==null) throw new RuntimeException("Unexpected");
		}
		else {
		
			// Fresh start: a share intent takes priority over saved tabs and over intent data.
			ArrayList shareFiles = pharseShareFiles(getIntent());
			SMBFileroot defaultPwd = new FilerootFile(Preferences.getBaseDir());
			if (shareFiles!=null) {
				if (shareFiles.size()>0) {
					defaultPwd = ((SMBFileroot) shareFiles.get(0)).getParentFile();
					setMultiselect(shareFiles);
					initialStatus = thisStatus.BROWSING_MULTISELECT;
					status = initialStatus;
				} else 
					SMFragment$Toast.makeText(this, R.string.nothingselected, Toast.LENGTH_LONG).show();
				// A tab is added even for an empty share, opened at the base directory.
				selectedPwdButton = appendButton(defaultPwd);
			}
			else {
				if ("os.devwom.smanager.QUICK_REBOOT".equals(getIntent().getAction()))
					showQuickReboot(true);
				else if (getIntent().getData()==null) {
					// Restores tabs saved by onSaveInstanceState, skipping empty entries. The
					// selection is assigned at index 0 and again at the saved index, so the saved
					// one wins when it is non-empty; e.g. ["a","","c","2"] opens a and c with c
					// selected, while a saved index of 1 would leave a selected.
					if (savedInstanceState!=null&&savedInstanceState.getStringArray(SM_LAST_DIRS)!=null) {
						String[] dirs = savedInstanceState.getStringArray(SM_LAST_DIRS);
						
						int current = Integer.parseInt(dirs[dirs.length-1]);
						for(int i=0;i<dirs.length-1;i++) {
							String dir = dirs[i];
							if (dir .length()>0)  {
								if (i==current || i==0) selectedPwdButton = appendButton(new Intent().setData(Uri.parse(dir)));
								else appendButton(new Intent().setData(Uri.parse(dir)));
							}
						}
					}
				}else if (getIntent().getAction()!=null&&chekHttpZip(getIntent(), true)==false) {
					if(getIntent().getData().getScheme().equals("file")) {
						String mssrcPath = Environment.convertExternalStorageToShell(getIntent().getData().getPath());
						getIntent().setData(Uri.parse("file://"+mssrcPath));
					}
					selectedPwdButton = appendButton(getIntent());
				}
			}		
			// Guarantees a selected tab when every other source produced none.
			if (selectedPwdButton==null)
				selectedPwdButton = appendButton(defaultPwd);
		}

		// A new engine is created only when none was retained.
		if (filesModifier==null) filesModifier = new modifyFiles(false);

		openedpwd_scroll = (HorizontalScrollView) findViewById(R.id.openedpwd_scroll);

		// Reattached on every creation so a retained engine reports to this instance instead of
		// the destroyed one.
		filesModifier.setParent(this);
		
		// The disabled state marks the selected tab; the other tabs stay enabled and can be
		// tapped.
		selectedPwdButton .setEnabled(false);
		setStatus(initialStatus);
		// Toolbar updates are allowed from here on, so onViewCreated can build the menu.
		creating = false;
	}

	/**
	 * Long clicks act only in plain browsing; the other modes handle long presses through
	 * onLongSelected.
	 */
	@Override
	public void onLongClick(SMBFileroot val) {
		if (status==thisStatus.BROWSING)
			onLongSelected(val);
	}
	/**
	 * Runs once the view exists: shows the selected tab's content and builds the toolbar, which is
	 * possible now that creating is false.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		selectedPwdButton.restoreContent();
		updateToolBarMenu();
		
	}
	/**
	 * The comeFromLaunch flag travels to the listener, which handles both answers together with
	 * the don't-ask-for-an-hour checkbox.
	 */
	private void showQuickReboot(final boolean comeFromLaunch) {
		FloatingDialogBuilder Builder = new FloatingDialogBuilder(getActivity());
		Builder.setTitle(R.string.warning);
		Builder.setMessage(R.string.fastreboot);
		final CheckBox checkBox = new CheckBox(getActivity());
		checkBox.setChecked(false);
		checkBox.setText(R.string.dontaskfornexthour);
		Builder.setView(checkBox);
		DialogInterface.OnClickListener onClick = new scriptManagerActivity$2(this, checkBox, comeFromLaunch);

		Builder.setNegativeButton(R.string.no, onClick);
		Builder.setPositiveButton(R.string.yes, onClick);
		Builder.show();
	}


	/**
	 * Tells whether this browser accepts an intent. ACTION_VIEW is accepted without a scheme or
	 * with file; any other scheme only when the URI is non-null and FilerootZip.isZip accepts the
	 * intent (the condition groups as (no scheme or file) ? true : zip test). Open-URI needs some
	 * plugin that parses the URI; share and quick-reboot are always accepted; a null action or
	 * anything else returns false.
	 */
	@Override
	public boolean parseIntent(final Intent intent) {
		String action = intent.getAction();
		String scheme = null;
		Uri uri = intent.getData();
		if (uri != null) scheme = uri.getScheme();
		if (action == null) return false;
		if (action.equals(Intent.ACTION_VIEW)) return scheme == null || scheme.equals("file") ? true : uri != null
				&& FilerootZip.isZip(intent);
		else
			if (action.equals("os.devwom.smanager.OPEN_URI") && uri != null) {
				for (PluginInterface plugin : (ArrayList<PluginInterface>) PluginManager.getPlugins())
					if (plugin.parsesUri(uri)) return true;
			} else
				if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) return true;
				else
					if ("os.devwom.smanager.QUICK_REBOOT".equals(action))
						return true;
		return false;
	}
	
	
	/**
	 * Closing the last tab finishes the screen. Otherwise the tab is removed, its reader is
	 * stopped, and the tab before it becomes selected, or the first one if it had none; e.g.
	 * closing B in [A,B,C] selects A, while closing A selects B, now at index 0. A tab that is not
	 * found throws.
	 */
	public void close(PwdButton pwdButton) {synchronized(openedPwdButtons) {
		int bcount = openedPwdButtons.getChildCount();
		if (bcount == 1) {
			finish();
			return;
		}
		
		int i = 0;
		for(i = 0 ;i<bcount;i++) {
			PwdButton bu = (PwdButton) openedPwdButtons.getChildAt(i);
			if(bu.equals(pwdButton)) {
				openedPwdButtons.removeView(bu);
				
				try {	bu.stopReading();
				} catch(java.io.IOException e) {}
					
				break;
			}
		}
		// i reaches bcount only when the loop ended without a match.
		if (i>=bcount) throw new IndexOutOfBoundsException("unexpected");
			
		i--;
		
		i=Math.max(0, i);
		selectedPwdButton = (PwdButton) openedPwdButtons.getChildAt(i);
		selectedPwdButton.setEnabled(false);
		selectedPwdButton.restoreContent();
	}}
	/**
	 * Closes whichever tab is selected under the same lock, with the same finish-on-last-tab rule.
	 */
	void closeCurrentPwd() {synchronized(openedPwdButtons) {
		close(this.selectedPwdButton);
	}}
	/**
	 * Opens a directory in a new tab. If isInited is false and three or more tabs are already
	 * open, the current tab is reused instead. Otherwise the old tab is re-enabled and keeps its
	 * list position, the new tab becomes the disabled selected one with its watcher resumed, and
	 * then its directory is read.
	 */
	void addPwdToList(SMBFileroot pwd) {synchronized(openedPwdButtons) {

		if(isInited(getActivity())==false && openedPwdButtons.getChildCount()>2) {
			SMFragment$Toast.makeText(this, R.string.maxopenedtabsinads, Toast.LENGTH_LONG).show();
			selectedPwdButton.readDirectory(pwd, Files);
			return;
		}
		
		selectedPwdButton.setEnabled(true);

		selectedPwdButton.saveFilesPosition(Files);

		selectedPwdButton = appendButton(pwd);
		selectedPwdButton .setEnabled(false);
		selectedPwdButton .resumeFileWatcher(false);

		// Posted so the scroll runs after the new tab has been laid out; scrolling at once would
		// not yet include its width.
		openedpwd_scroll.post(new Runnable() {
			public void run() {
				openedpwd_scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
		
		selectedPwdButton.readDirectory(Files);
	}}
	/**
	 * Same as the path variant, but the tab is built from an intent and read without a list view.
	 */
	void addPwdToList(Intent f) {synchronized(openedPwdButtons) {

		if(isInited(getActivity())==false 
				&& openedPwdButtons.getChildCount()>2) {
			SMFragment$Toast.makeText(this, R.string.maxopenedtabsinads, Toast.LENGTH_LONG).show();
			selectedPwdButton.readDirectory(f, Files);
			return;
		}
		
		selectedPwdButton.setEnabled(true);

		selectedPwdButton.saveFilesPosition(Files);

		selectedPwdButton = appendButton(f);
		selectedPwdButton .setEnabled(false);
		selectedPwdButton .resumeFileWatcher(false);
		openedpwd_scroll.post(new Runnable() {
			public void run() {
				openedpwd_scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
		
		selectedPwdButton.readDirectory((AbsListView)null);
	}}
	
	/**
	 * Starts the loading indicator without a file to wait for.
	 */
	private void showLoadingPopUp() {
		((MyProgressBar)findViewById(R.id.loading)).start(this, null);
	}
	/**
	 * Null stops the indicator; otherwise it runs while waiting on the given file.
	 */
	private void showLoadingPopUp(SMBFileroot waitFor) {
		if (waitFor==null) {
			((MyProgressBar)findViewById(R.id.loading)).stop();
		} else {
			((MyProgressBar)findViewById(R.id.loading)).start(this, waitFor);
		}
		
		
	}
	/**
	 * A stale instance forwards the call to activeActivity. The work shows the loading indicator,
	 * pauses the file watchers unless a modification is running, and runs the read through the
	 * executor. When called on the main thread the work goes to a new helper thread named
	 * "readDirectory"; from any other thread it is posted to the UI thread.
	 */
	@Override
	public void readDirectory(final SMBFileroot dir, final FileBrowserExecutor execSource) {
		if(equals(activeActivity)==false) {
			activeActivity.readDirectory(dir, execSource);
			return;
		}
		Runnable run = new Runnable() {
			public void run() {
				
				showLoadingPopUp(dir);
				if (filesModifier.isModifing()==false) pauseFileWatcher();
				new scriptManagerActivity$5(scriptManagerActivity.this, execSource, dir).run();
			}
		};
		if(Looper.getMainLooper().getThread().equals(Thread.currentThread()))
			new scriptManagerActivity$6(this, "readDirectory", run).start();
		else
			runOnUiThread(run);
	}


	/**
	 * Every append goes through execAppendButton, so the tab strip's visibility is recomputed each
	 * time.
	 */
	private PwdButton appendButton(SMBFileroot pwd) {
		PwdButton ret = new PwdButton(this, pwd);
		return execAppendButton( ret);
	}
	private PwdButton appendButton(Intent f) {
		PwdButton ret = new PwdButton(this, f);
		return execAppendButton( ret);
	}
	/**
	 * Builds a button for this view from one retained from the previous instance.
	 */
	private PwdButton appendButton(PwdButton  pb) {
		PwdButton ret = new PwdButton(this, pb);
		return execAppendButton( ret);
	}
	/**
	 * The tab strip is shown only with two or more tabs.
	 */
	private PwdButton execAppendButton(PwdButton p) {

		openedPwdButtons.addView(p);

		setOpenedPwdVisible(openedPwdButtons.getChildCount() > 1);
		
		return p;
	}

	/**
	 * One shared listener handles all seven multiselect toolbar buttons.
	 */
	private void createMultiselectMenu() {
		View.OnClickListener onMenuClick = new scriptManagerActivity$7(this);
		findViewById(R.id.copy).setOnClickListener(onMenuClick);
		findViewById(R.id.move).setOnClickListener(onMenuClick);
		findViewById(R.id.delete).setOnClickListener(onMenuClick);
		findViewById(R.id.cancel).setOnClickListener(onMenuClick);
		findViewById(R.id.selectall).setOnClickListener(onMenuClick);
		findViewById(R.id.share).setOnClickListener(onMenuClick);
		findViewById(R.id.link).setOnClickListener(onMenuClick);
	}
	
	/**
	 * The title is a mount-info prefix plus a mode label, e.g. info "sdcard" in MOVING mode gives
	 * "sdcard: " followed by the move-to text, while an empty info gets no prefix. The progress
	 * bar shows the mount's used space per thousand. The color is ORed with 0xff000000 so it is
	 * always opaque, and any unknown status throws.
	 */
	public void updateTitle() {
		String text = null;
		RootInfo info = selectedPwdButton.getMountInfo();
		String prx  = info.getInfo();
		if (prx.length()>0) prx+=": ";
		setProgressValue(info.getUsedPerThousand());
		
		int color;
		switch (status) {
		case BROWSING:
		case BROWSING_MULTISELECT:
			text = prx + SManagerApp.getContext().getString(R.string.zt_app_name);
			color = 0xffffffff;
			break;
		case  MOVING:
			text = prx + SManagerApp.getContext().getString(R.string.moveto);
			color = SManagerApp.getContext().getResources().getColor(R.color.moveto);
			break;
		case  COPYNG:
			text = prx + SManagerApp.getContext().getString(R.string.copyto);
			color = SManagerApp.getContext().getResources().getColor(R.color.copyto);
			break;
		case  LINKING:
			text = prx + SManagerApp.getContext().getString(R.string.linkto);
			color = SManagerApp.getContext().getResources().getColor(R.color.linkto);
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
		setOpenedPwdVisible(openedPwdButtons.getChildCount() > 1);
		setTitleColor(0xff000000|color);
		setTitle(text);
		
	}
	
	@Override
	public boolean leaveNavigationButonsSpace() {
		return true;
	}
	
	

	/**
	 * In plain browsing every tab's reader is stopped before finishing; in any other mode the call
	 * only returns to browsing, so back and close cancel a selection first.
	 */
	@Override
	public void finish() {
		if (status == thisStatus.BROWSING) {
			
			
			
			synchronized(openedPwdButtons) {
				for(int i = 0; i<openedPwdButtons.getChildCount(); i++) {
					try {
						((PwdButton) openedPwdButtons.getChildAt(i)).stopReading();
					} catch (IOException e) {}
				}
				
			}
			super.finish();
			
		}
		else
			setStatus(scriptManagerActivity.thisStatus.BROWSING);
	}
	/**
	 * Ignored when the mode is unchanged. BROWSING leaves multiselect, BROWSING_MULTISELECT
	 * re-enters it with the current selectedFiles, and the destination modes show the select-this
	 * button; title and toolbar are refreshed afterwards.
	 */
	private void setStatus(thisStatus newStatus) {
		if (newStatus!=status) {

			
			switch (newStatus) {
				case BROWSING:	setMultiselect(false); 		break;
				case BROWSING_MULTISELECT: setMultiselect(true, selectedFiles);break;
						case MOVING:
				case COPYNG:
				case LINKING:findViewById(R.id.selectthis).setVisibility(View.VISIBLE); break;
				default: throw new RuntimeException("Unexpected");
			}
			status = newStatus;
	
			updateTitle();
			updateToolBarMenu();
		}
	}
	@Override
	protected void onSelectThisPressed() {
		if (status==thisStatus.COPYNG 
				|| status==thisStatus.LINKING
				|| status==thisStatus.MOVING
				) OnCurrentSelected();
		else throw new RuntimeException("Unexpected");
	}
	/** pulsación esoecifica para cada status */
	@Override
	protected void onLongSelected(final SMBFileroot f) {
		// In the browsing modes with no selection list, a long press offers the edit options. With
		// a selection, a long press on an unselected directory opens it in the current tab instead
		// of selecting it. In destination modes it chooses the destination.
		if (status == thisStatus.BROWSING || status == thisStatus.BROWSING_MULTISELECT) {
		
			if (selectedFiles == null) {
				proposeEditArchive(f);
			} else {

				if (f.isDirectory() && isSelected(f) == false)
					selectedPwdButton.readDirectory(f, Files);
			}
		} else
			continueSelectAction(f);
	}
	
	/**
	 * Network files are refused. Leaving stays disabled until the dialog is dismissed, when
	 * onDismiss enables it again.
	 */
	final void openScriptDialog(final SMBFileroot file) {
		if (file.isNetworkFile()) {
			SMFragment$Toast.makeText(this, R.string.readremotefilesnotimplemented,Toast.LENGTH_LONG).show();
			return;
		}

		scriptDialog dialog = new scriptDialog(this, file.getRealPath());
		dialog.setOnDismissListener(this);
		setAllowLeave(false);
		file.setIcon(null);
		dialog.show();
		
	}
	/**
	 * Two passes: the first reads only the bounds, the second decodes at the smallest integer
	 * sample factor that fits. E.g. 4000x3000 with limits 1080x720 needs 5 (800x600). The platform
	 * may round the factor down to a power of two, so the result can exceed the limits. If the
	 * bounds cannot be read, the sizes are negative, the loop never runs and the scale stays 1.
	 */
	private Bitmap decodeFile(String path, int IMAGE_MAX_SIZE_W, int IMAGE_MAX_SIZE_H) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// Find the smallest sample factor that fits the limits.
		int scale = 1;
		while (o.outWidth / scale > IMAGE_MAX_SIZE_W || o.outHeight / scale > IMAGE_MAX_SIZE_H) {
			scale++;
		}
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, o2);
	}
	/**
	 * Only images get a preview. The box is full width by a third of the height in landscape, and
	 * three quarters of the width by half the height in portrait. The bitmap is scaled to fit
	 * while keeping its aspect. E.g. a 1080x1920 screen gives 810x960, and an 800x600 image
	 * (aspect 1.33 > 0.84) becomes 810x607. If decoding fails, the external image viewer is used
	 * instead.
	 */
	private void previewMediaDialog(final SMBFileroot file)  {
		final MimeType$TiposMime mime = file.getTipoMime();
		if (mime == MimeType$TiposMime.T_IMAGE ) {
			
			int rW = Misc.getDisplayWidth();
			int rH = Misc.getDisplayHeight();
			
			if (rW > rH) {rH/=3;}
			else {rW = rW * 3 / 4;rH /= 2;}
			
			Bitmap bImage = decodeFile(file.getRealPath(),rW,rH);
			if (bImage != null) {

				FloatingDialogBuilder alert = new FloatingDialogBuilder(getActivity());

				ImageView image = new ImageView(getActivity());
				Bitmap bImage2;

				float aspect = (float) bImage.getWidth() / bImage.getHeight();

				if (aspect > (float) (rW) / (rH)) {
					bImage2 = Bitmap.createScaledBitmap(bImage, rW, (int) (rW / aspect), false);
				} else {
					bImage2 = Bitmap.createScaledBitmap(bImage, (int) (rH * aspect), rH, false);
				}

				image.setLayoutParams(new ViewGroup.LayoutParams(bImage2.getWidth(), bImage2.getHeight()));
				image.setPadding(5, 5, 5, 5);
				image.setImageBitmap(bImage2);

				alert.setTitle(file.getName());
				alert.setView(image);
				alert.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

					
					public void onClick(DialogInterface dialog,	int which) {
						launchExternalActivity(file,"image/*");
					}
				});
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();
			} else launchExternalActivity(file,"image/*");
		} 
		
	}
	@Override
	protected void onSelectedFile(final SMBFileroot file) {

		if(selectedFiles!=null) {
			onSelectedFileMultiselect(file);
			return;
		}
		
		if (file.isDirectory()) {
			SMsg.e(LOG_TAG, "Error selected file");
			return;
		}

		if (configScriptDB.hasConfiguration(getBaseContext(),file) ) {
			openScriptDialog(file);
			return;
		}
		switch( file.getTipoMime()) {
		case T_ELF:
		case T_SCRIPT:					openScriptDialog(file);		         break;
		case T_COMPRESS:				launchExternalApplicationMimeActivity(file);break;
		case T_YAFFS2:                  launchExternalApplicationMimeActivity(file);break;
			case T_APK:  			launchActionApk(file);		 break;
			case T_IMAGE: 
				previewMediaDialog(file);		break;
			case T_AUDIO:
				launchExternalActivity(file,"audio/*");		break;
			case T_VIDEO:
				launchExternalActivity(file,"video/*");		break;
			default:
			if (FilerootYaffs2.catchFilerootStatic(selectedPwdButton, file)) 			break;
			if (MimeType.hasDefaultApp(getBaseContext(), file)) {
				launchExternalActivity(file, MimeType.getAndroidMimetype(file));
			} else { 
				proposeOpenAsArchive(file);
				 }
		}

	}

	/**
	 * Membership uses equals, not identity.
	 */
	private boolean isSelected(SMBFileroot f) {
		for (SMBFileroot pwdSel : (ArrayList<SMBFileroot>) selectedFiles) {
			if (pwdSel.equals(f) ) return true;
		}
		return false;
	}
	/**
	 * True when any selected file lies inside the given directory.
	 */
	private boolean hasIncluded(SMBFileroot includer) {
		for (SMBFileroot pwdSel : (ArrayList<SMBFileroot>) selectedFiles) {
			if (includer.contains(pwdSel)) return true;
		}
		return false;
	}
	/**
	 * Short tap during multiselect toggles the file and redraws the list.
	 */
	private void onSelectedFileMultiselect(final SMBFileroot file) {
		doSelection(file, false);
		invalidateViews();
	}

	/**
	 * Selecting a directory that contains already selected files first asks to replace them.
	 * Confirming drops the contained files and recurses, and then hasIncluded is false. The result
	 * is false only when testProSelectable refuses; it is true when the question is shown too,
	 * even though nothing is selected yet. forceOpen forces the file to be selected rather than
	 * toggled.
	 */
	final boolean doSelection(final SMBFileroot file, final boolean forceOpen) {
		// pulsacion corta para seleccion
		boolean ret = true;
		if (file.isDirectory() && isSelected(file) == false && hasIncluded(file)) { // Ask for replacement
			AlertDialog.Builder alert = new AlertDialog.Builder(getBaseContext());
			alert.setMessage(getString(R.string.filesincluded, file.getName()));
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Iterates over a copy because updateSelected removes entries from
					// selectedFiles.
					for (SMBFileroot included : new ArrayList<SMBFileroot>((ArrayList<SMBFileroot>) selectedFiles))
						if (file.contains(included)) updateSelected(included, false, false);
					doSelection(file, forceOpen);
					invalidateViews();
				}
			});
			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
		} else {
			if (testProSelectable(file) == false) return false;
			
			if (forceOpen) {
				forceSelected(file);
				updateSelected(file, true, false);
			} else updateSelected(file, toggleSelection(file), false);
		}
		return ret;
	}
	/**
	 * Allowed when isInited is true, when the file is already selected, or while at most six files
	 * are selected. Beyond that it is allowed only if every selected file's parent is the current
	 * directory; e.g. with seven files from the current folder it passes, but one file from
	 * elsewhere shows a toast and refuses.
	 */
	private boolean testProSelectable(SMBFileroot file) {
		if(isInited(getActivity())==true || isSelected(file)==true || selectedFiles.size()<=6 ) return true;
		for (SMBFileroot pwdSel : (ArrayList<SMBFileroot>) selectedFiles)
			if (!pwdSel.getParentFile().equals(selectedPwdButton.dir)) {
				SMFragment$Toast.makeText(this, R.string.unablemorethan7, Toast.LENGTH_LONG).show();
				return false;
			}
			
		return true;
	}
	/**
	 * reset requires that no list exists yet and creates one. Every entry equal to the file is
	 * removed, with nf stepped back to recheck the shifted slot, and the file is then added once
	 * if newVal, so the list never holds duplicates.
	 */
	final void updateSelected(final SMBFileroot file, boolean newVal, boolean reset) {
		
		
		if(reset) {
			if (selectedFiles!=null) throw new RuntimeException("Existe selected archive ");
			selectedFiles = new ArrayList();
		}
		for (int nf = 0; nf < selectedFiles.size(); nf++) {
			if (selectedFiles.get(nf).equals(file)) {
				selectedFiles.remove(nf);
				nf--;
			}
		}
		if (newVal)
			selectedFiles.add(file);
		
	}
	
	
	/**
	 * Open treats the APK as an archive through the MIME mapping (apk maps to zip); Install opens
	 * it with the package-archive type; Cancel does nothing.
	 */
	private void launchActionApk(final SMBFileroot file) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getBaseContext());
		alert.setTitle(R.string.action);
		alert.setMessage(R.string.whatwantdowithapk);
		DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					launchExternalApplicationMimeActivity(file);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					launchExternalActivity(file,"application/vnd.android.package-archive");
					break;
				}
			}
		};
		alert.setPositiveButton(R.string.open, onclick);
		alert.setNeutralButton(R.string.install, onclick);
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/** Limited but enough, no all MIME's **/
	final void launchExternalApplicationMimeActivity(final SMBFileroot file) {
		// Pairs are extension then subtype; e.g. tbz2 gives application/x-compressed-tar, while an
		// unlisted extension like 7z gives application/7z.
		launchExternalMimeActivity(file,"application/", new String[]{
				"rar" , "x-rar-compressed"
				, "gz" , "x-compressed"
				, "tgz" , "x-compressed"
				, "tar" , "x-tar"
				, "gtar" , "x-gtar"
				, "gzip" , "x-gzip"
				, "bz2" , "x-bzip2"
				, "tbz" , "x-compressed-tar"
				, "tbz2" , "x-compressed-tar"
				, "tb2" , "x-compressed-tar"
				, "ab" , "x-compressed-tar" 
				, "apk" , "zip" // APK are .zip with new extension
		});
	}
	/**
	 * Even indexes hold extensions and odd indexes hold subtypes; matching uses the lowercased
	 * extension, and e reaching the array length means no match. If FilerootPacked takes the file,
	 * no external activity is started.
	 */
	private void launchExternalMimeActivity(final SMBFileroot file, final String prefix, String[] conversiones) {
		String extension = file.getExtension().toLowerCase();
		int e;
		for(e = 0;e<conversiones.length;e+=2) {
			if (extension.equals(conversiones[e])) {
				extension = prefix + conversiones[e+1];
				break;
			}
		}
		if (e>=conversiones.length) extension = prefix + extension;
		if (FilerootPacked.catchFileroot(selectedPwdButton,file)) return;
		
		launchExternalActivity(file,extension);
	}

	/**
	 * Skipped while creating. Only plain browsing gets the main menu, and the other modes get the
	 * browse-only menu. When getToolbarVisibility is true, four items are hidden.
	 */
	private void updateToolBarMenu() {
		if (creating) return;
		
		int id = status==thisStatus.BROWSING?R.menu.menumain:R.menu.menu_only_browse;
		
		inflateToolbar(id, this);
		
		if (getToolbarVisibility()) {
			setMenuItemVisibility(R.id.home, false);
			setMenuItemVisibility(R.id.filter, false);
			setMenuItemVisibility(R.id.newdir, false);
			setMenuItemVisibility(R.id.sort, false);
		}
	}
	
	/**
	 * Visibility changes rebuild the menu so the hidden items follow the new state.
	 */
	@Override
	protected void setToolbarVisibility(boolean value) {
		super.setToolbarVisibility(value);
		updateToolBarMenu();
	}
	/**
	 * Unlisted ids go to onIdClicked with the sort button as anchor; the default label sitting in
	 * the middle does not matter, since cases match by value. The console starts in the current
	 * directory for local files and in the base directory otherwise.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem key) {
		boolean ret = true;
		switch (key.getItemId()) {
			case R.id.scripts:	launcherActivityReal.switchTo(getActivity(), LauncherActivityMainFragment.TypeFragment.FAVORITES, true); break;
			case R.id.help: Help.showHelp(getBaseContext(),Help.ht.BROWSER ); break;
			case R.id.console: {
				String shellExecute = selectedPwdButton.dir instanceof FilerootFile? selectedPwdButton.dir.getRealPath(): Preferences.getBaseDir();
				androidShellPty.reatachToScript(getBaseContext(),shellExecute);
				break;
			}
			default:
				ret = super.onIdClicked(key.getItemId(), findViewById(R.id.sort));
			 
			break;
			
			case R.id.advanced:  new advancedOptionsDialog(this).show(); break;

			case R.id.about: About.show(getBaseContext()); break;
			case R.id.newscript: CreateScript(); break;
		}
		return ret;
	}
	/**
	 * The new-path dialog is given the current tab to open the entered path in.
	 */
	@Override
	protected void newpwd() {
		new scriptManagerActivity$11(this,selectedPwdButton).show();
	}
	
	/**
	 * Stopping passes no list; the selection is then cleared to null.
	 */
	void setMultiselect(boolean start) {
		setMultiselect(start,null);
	}
	private void setMultiselect(ArrayList files) {
		setMultiselect(true,files);
	}
	/**
	 * Starting uses the given list, or an empty one, and remembers the first given file in
	 * forceShow so the list scrolls to it. Stopping sets the selection to null and makes the list
	 * browsable again. The status is assigned directly, bypassing setStatus, and clearSelections
	 * runs before the new list is installed.
	 */
	private void setMultiselect(boolean start, ArrayList selectOnly) {
		int newVisibility = View.VISIBLE;
		boolean isBrowsable = false;
		thisStatus newStatus = thisStatus.BROWSING_MULTISELECT;
		if (start) {
			if (selectOnly == null) selectOnly = new ArrayList();
			else if (selectOnly.size()>0) forceShow = (SMBFileroot) selectOnly.get(0);

			SMFragment$Toast.makeText(this, R.string.longpresstodescenddir, Toast.LENGTH_SHORT).show();
		} else {
			selectOnly = null;
			newVisibility = View.GONE;
			newStatus = thisStatus.BROWSING;
			isBrowsable = true;
		}
		// Set before updateToolBarMenu, which picks the menu from the mode.
		status = newStatus ;
		updateToolBarMenu();
		
		findViewById(R.id.toolbar_multiselect).setVisibility(newVisibility);
		findViewById(R.id.selectthis).setVisibility(View.GONE);
		// Must follow the visibility change above: the setAllowLeave override ignores true while
		// the multiselect toolbar is still visible.
		setAllowLeave(!start);
		setBrowsable(isBrowsable);
		clearSelections();
		selectedFiles = selectOnly;
		invalidateViews();
	}

	
	/**
	 * Saves into the current tab's directory under the given name; testValidDest returning null
	 * aborts. A download error shows its message and returns false. On success the tabs showing
	 * the parent are marked for reload, the tab is reread, and the file is opened as text/plain.
	 */
	final boolean downloadAndSave(URL url, String fileName) {
		SMBFileroot dest = selectedPwdButton.dir;
		dest = testValidDest(dest, fileName);
		if (dest == null) return false;
		try {
			SystemTools.downloadAndSave(getBaseContext(), url, dest, true);
		} catch (IOException e) {
			SMFragment$Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		
		notifyUpdatedFile(dest);
		selectedPwdButton.readDirectory(Files);
		launchExternalActivity(dest, "text/plain");

		return true;
	}

	/**
	 * Runs the helper thread and waits for it to end, retrying the join after interruption, so the
	 * caller is blocked the whole time. Afterwards the save-as dialog is shown; the result is
	 * always true.
	 */
	final boolean createFromURL(final URL dialogUrl1) {
		Thread t = new scriptManagerActivity$12(this, dialogUrl1);
		t.start();
		while (true) {
			try {
				t.join();
				if (t.isAlive() == false) break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		showDialog(DLG_NEW_FROMURL);
		return true;
	}

	/**
	 * Null for null input or no match; e.g. attachment; filename="a.sh" gives a.sh, while inline;
	 * filename="a.sh" gives null.
	 */
	static String parseContentDisposition(String contentDisposition) {
		if (contentDisposition == null) return null;
		try {
			Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
			if (m.find()) return m.group(1);
		} catch (IllegalStateException ex) {}
		return null;
	}

	
	/**
	 * Refused inside packed archives; otherwise the input dialog opens with empty text.
	 */
	private void CreateScript() {
		if (selectedPwdButton.dir instanceof FilerootPacked ) {
			SMFragment$Toast.makeText(this, R.string.unablnewscriptsonfilerootpacked,Toast.LENGTH_SHORT).show();
			return;
		}
		dialogInputText = null;
		showDialog(DLG_NEW_SCRIPT);
	}

	// ----- start launched fro long press selection on each element.
	private void optionsDialog(Object title,CharSequence[] Data, DialogInterface.OnClickListener onclickListener) {
		// The title may be a resource id or a string, and any other type leaves the dialog
		// untitled. This instance is the dismiss listener, so leaving is allowed again once the
		// list closes.
		FloatingDialogBuilder alert = new FloatingDialogBuilder(getBaseContext());
		
		if (title instanceof Integer)

			alert.setTitle((Integer) title);

		else

			if (title instanceof String)

				alert.setTitle((String) title);

		alert.setItems(Data, onclickListener);
		alert.setOnDismissListenerCompat(this);
		 
		setAllowLeave(false);
		alert.show();
	}
	/**
	 * The list is the edit options (packed or plain set), then "open in new tab" for directories,
	 * then any plugin options. E.g. five base options for a directory give six, and two plugin
	 * options make eight. editOptions is passed separately so the listener can tell base entries
	 * from plugin entries by index.
	 */
	private void proposeEditArchive( final SMBFileroot selectedFile ) {
		CharSequence[] Options1,Options2;
		
		
		
		int lopR = selectedFile instanceof FilerootPacked?R.array.editoptions_packed:R.array.editoptions_no_packed;
		
		
		
		
		
		if (selectedFile.isDirectory()) {
			Options1 = getResources().getTextArray(lopR);
			Options2 = new CharSequence[Options1.length+1];
			System.arraycopy(Options1, 0, Options2, 0, Options1.length);
			Options2[Options2.length-1] = getString(R.string.openinnewtab);
			
		} else Options2 = getResources().getTextArray(lopR);

		
		CharSequence[] onLongPressOptions2 = selectedFile.getPluginInstance().getOnLongPressOptions(getBaseContext(), selectedFile);
		CharSequence[] togLongPressOptions;
		
		if (onLongPressOptions2 == null) togLongPressOptions = Options2;
		else {
			togLongPressOptions = new CharSequence[Options2.length+onLongPressOptions2.length];
			System.arraycopy(Options2, 0, togLongPressOptions, 0, Options2.length);
			System.arraycopy(onLongPressOptions2, 0, togLongPressOptions, Options2.length, onLongPressOptions2.length);
		}
		
		final CharSequence[] editOptions = Options2;
		final CharSequence[] allOptions = togLongPressOptions;
	
		DialogInterface.OnClickListener onclickListener = new scriptManagerActivity$13(this, editOptions, selectedFile, allOptions);

		optionsDialog(selectedFile.getName(),togLongPressOptions, onclickListener);
	}
	/**
	 * Resets the selection to just this file, which throws if a selection list already exists, and
	 * then waits for a link destination.
	 */
	public void linkTo(SMBFileroot selectedFile) {
		forceSelected(selectedFile);
		updateSelected(selectedFile,true,true);
		
		startSelectActionDirectory(R.id.link);
	}
	// all or none. 
	final void shareFiles(ArrayList selectedFiles2) {
		// An empty list does nothing; the listener is given the file count.
		final int nTr = selectedFiles2.size();
		if (nTr>0) {
			getReadableFiles(selectedFiles2,new scriptManagerActivity$14(this, nTr));
		}
	}
	
	/**
	 * The root of a packed archive is shown as the archive file itself.
	 */
	final void propertiesArchive(SMBFileroot selectedFile) {
		if (selectedFile instanceof FilerootPacked && selectedFile.isRoot()) selectedFile = ((FilerootPacked)selectedFile).getRootFile();
		propertiesDialog dialog = new propertiesDialog(getActivity(),selectedFile);
		dialog.setOnDismissListener(this);
		dialog.show();		
	}

	@Override
	protected synchronized void setAllowLeave(boolean newValue) {
		if(newValue)
			if(findViewById(R.id.toolbar_multiselect).getVisibility() == View.VISIBLE) return;
	
		super.setAllowLeave(newValue);
	}

	/**
	 * Network files lose the script-executable option, and links gain a directory option. The new
	 * array is sized on the assumption that exactly one entry matches the script-executable label;
	 * e.g. four options for a link give three kept plus the directory entry.
	 */
	protected void proposeOpenAsArchive(final SMBFileroot file) {

		CharSequence[] Options = getResources().getTextArray(R.array.openasoptions);
		
		if (file.isNetworkFile()) {

			CharSequence[] newOpt = new CharSequence[Options.length - 1 + (file.isLink()?1:0)];
			// remote files can not be run as scripts
			int nvalid = 0;
			for (int nz = 0; nz < Options.length; nz++) {
				if (Options[nz].equals(getString(R.string.scriptexecutable)) == false) {
					newOpt[nvalid] = Options[nz];
					nvalid++;
				}
			}
			if (file.isLink())
			{
				newOpt[nvalid] = getString(R.string.directory);
				nvalid++;
			}
			Options = newOpt;
		}
		
		final CharSequence[] Options2 = Options; 
		
		DialogInterface.OnClickListener onclickListener = new scriptManagerActivity$15(this, Options2, file);
		
		optionsDialog( R.string.openas,
				Options2,
				onclickListener);
	}

	/**
	 * Maps a toolbar button id to its destination mode and makes the list browsable so directories
	 * can be entered; any other id throws.
	 */
	final void startSelectActionDirectory(int action) {
		switch (action) {
		case R.id.copy:
			setStatus(thisStatus.COPYNG);
			break;
		case R.id.move:
			setStatus(thisStatus.MOVING);
			break;
		case R.id.link:
			setStatus(thisStatus.LINKING);
			break;
			default: throw new RuntimeException("Unexpected action="+action);
		}
		setBrowsable(true);
	}

	/**
	 * The destination must be a directory outside packed archives. Mode and list are captured
	 * first because leaving selection through setStatus and setMultiselect sets selectedFiles to
	 * null. The operation engine then gets the files and target and shows its dialog.
	 */
	private void continueSelectAction(SMBFileroot dest) {
		ArrayList v;
		thisStatus action;
		switch (status) {
		case COPYNG:
		case MOVING:
		case LINKING:
			break;
		default:
			throw new RuntimeException("Unexpected "+status);
		}
		if(dest.isDirectory()==false) {
			SMFragment$Toast.makeText(this, R.string.filesarenotselectable, Toast.LENGTH_SHORT).show();
			return;
		}
		if(dest instanceof FilerootPacked) {
			SMFragment$Toast.makeText(this, R.string.unableselectpackedfilesasdestination,Toast.LENGTH_SHORT).show();
			return;	
		}
		action =status;
		v = selectedFiles;
		if (v==null)
			throw new RuntimeException("Unexpected");
		
		// pulsacion larga para terminar seleccion de destino.
		setStatus(thisStatus.BROWSING);
		setMultiselect(false);
		if (action == thisStatus.COPYNG) 			filesModifier.setCopy(v,dest);
		else if (action == thisStatus.MOVING) 		filesModifier.setMove(v,dest);
		else if (action == thisStatus.LINKING) 		filesModifier.setLink(v,dest);
		else 										throw new RuntimeException("Unexpected "+this.status);
			
		filesModifier.show();
	}

	
	/**
	 * The rename dialog starts with the current name and keeps the file for its OK action.
	 */
	protected void renameDialog( final SMBFileroot selectedFile ) {
		new scriptManagerActivity$16(this, this, R.string.rename, R.string.enternewname, selectedFile.getName(), selectedFile).show();
	}
	
	/**
	 * Sorts the caller's list in place by natural order and lists real paths one per line. The
	 * remove-config checkbox is handed to the OK listener along with the list.
	 */
	protected void deleteDialogReal( final ArrayList selectedFiles ) {
		FloatingDialogBuilder Builder = new FloatingDialogBuilder(getActivity());
		Builder.setTitle(R.string.delete);
		String files= new String();
		Collections.sort(selectedFiles);
		for(int i=0;i<selectedFiles.size();i++) {
			files += "\n"+((SMBFileroot)selectedFiles.get(i)).getRealPath();
		}
		Builder.setMessage(getResources().getString(R.string.aresuredelete, files));
		final CheckBox box = ViewsFactory.createCheckBox(getActivity());
		box.setChecked(false);
		box.setText(R.string.removeconfig);
		Builder.setView(box);
		DialogInterface.OnClickListener nonButton = null;
		Builder.setPositiveButton(R.string.ok, new scriptManagerActivity$17(this, selectedFiles, box));
		Builder.setNegativeButton(R.string.cancel, nonButton);
		Builder.show();
	}
	/**
	 * Wraps a single file in a list so both paths share one dialog.
	 */
	protected void deleteDialog( final SMBFileroot selectedFile ) 
	{
		ArrayList v = new ArrayList();
		v.add(selectedFile);
		deleteDialogReal(v);
	}
	
	/**
	 * On success the new file is reloaded, a toast is shown, and saved script configuration moves
	 * with the file or whole directory. If the current directory itself was renamed, the tab opens
	 * the new name; otherwise it rereads the new parent. A failed rename shows a toast and returns
	 * false, and an SMBFilerootException is rethrown unchecked.
	 */
	final boolean executeRenameFull( final SMBFileroot selectedFile, SMBFileroot selectedFile2 ,Object oldP,Object newP) {
		try {
			if(selectedFile.renameTo(selectedFile2)) { 

				selectedFile2.reload();
			
				SMFragment$Toast.makeText(scriptManagerActivity.this,
						getString( R.string.filerenamedto, oldP , newP ),
						Toast.LENGTH_LONG).show();

				if(selectedFile2.isDirectory()==false) configScriptDB.rename(getBaseContext(), selectedFile.getRealPath() , selectedFile2.getRealPath() );
				else configScriptDB.renameDirectory(getBaseContext(), selectedFile.getRealPath() , selectedFile2.getRealPath() );
				if (selectedFile.equals(selectedPwdButton.dir))
					selectedPwdButton.readDirectory(selectedFile2, Files);
				else 
					selectedPwdButton.readDirectory(selectedFile2.getParentFile(), Files);
				return true;
			}
			SMFragment$Toast.makeText( this, getString( R.string.couldnotrename , oldP), Toast.LENGTH_SHORT).show();
		} catch (SMBFilerootException e) { throw new RuntimeException(e); }
		return false;
	}

	/**
	 * use or move file from selectedFile to selectedFile2 and check if have RO
	 * restrictions
	 */
	public boolean renameFull(final SMBFileroot selectedFile ,final SMBFileroot selectedFile2,final boolean renameFileNameOnly) {
		// The messages show names or full paths depending on renameFileNameOnly, and the target
		// name is checked first. When a remount is needed, the remount dialog performs the rename
		// later and true is returned at once, before anything has been renamed.
		Object newP,oldP;
		if (renameFileNameOnly) {
			newP = selectedFile2.getName();
			oldP =selectedFile.getName();
		} else {
			newP = selectedFile2.getRealPath();
			oldP =selectedFile.getRealPath();
		}
		if (validName(selectedFile2.getName())==false) {
			SMFragment$Toast.makeText(this, getString( R.string.invalidchars, getInvalidChars()), Toast.LENGTH_SHORT).show();
			return false;
		}
		boolean ret  ;
		
		AutoRW_RO_Manager mngr = new AutoRW_RO_Manager(null,selectedFile ,selectedFile2);
		if (mngr.needsRemounting()) {
			new scriptManagerActivity$18(this, getActivity(), mngr, selectedFile, selectedFile2, oldP.toString(), newP.toString()).show();
			ret=true;
		} else  ret = executeRenameFull( selectedFile,  selectedFile2 , oldP, newP);
		 
		return ret;
	}
	@Override
	protected void onActivityResultParent(int requestCode, int resultCode,	Intent data) {
		// The plugin listener is cleared before it is called, so it may start another plugin
		// request. Returning from preferences reapplies root mode and rereads the tab. A
		// successful 9999 result puts the SCAN_RESULT text into the input dialog.
		switch (requestCode) {
			case RQ_ACTIVITY_PLUGIN: FileBrowserExecutor.onActivityResultListener onActivityResultListener = pluginOnActivityResultListener;
				pluginOnActivityResultListener = null;
				onActivityResultListener.onActivityResult(resultCode, data);
				break;
			case RQ_ACTIVITY_PREFERENCES: FilerootFile.setRootMode(Preferences.getBrowseAsRoot()); selectedPwdButton.readDirectory(Files); break;
			case 9999:
			if (resultCode == Activity.RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				newFileDir.setText(contents);				}
			default: super.onActivityResultParent(requestCode, resultCode, data);
		}
	}

	/**
	 * An IOException while stopping is only printed.
	 */
	@Override protected void stopReadingCurrent() {
		try {
			selectedPwdButton.stopReading();
		} catch (IOException e) {e.printStackTrace();}
	}
	
	@Override
	public boolean onBackPressed() {if (status == thisStatus.BROWSING) {
		if (selectedPwdButton.dir.isRoot()) {
			if(selectedPwdButton.dir instanceof FilerootPacked) {
				SMBFileroot rootFile = ((FilerootPacked)selectedPwdButton.dir).getRootFile();
				
				if (rootFile!=null) {
					stopReadingCurrent();	
					selectedPwdButton.readDirectory(rootFile.getParentFile(), Files);
					return true;
				}
			}
			synchronized (openedPwdButtons) {
				if(openedPwdButtons.getChildCount()>1) {
					closeCurrentPwd();
					return true;
				}
			}
			super.onBackPressed();
			return false;
		} else {
			final SMBFileroot pwd = selectedPwdButton.dir.getParentFile();
			stopReadingCurrent();
			selectedPwdButton.readDirectory(pwd, Files);

		}
	} else setStatus(scriptManagerActivity.thisStatus.BROWSING);

	return true;
	}
	
	@Override
	protected void OnCurrentSelected() {
		// Treats the current directory like a long-pressed item, which in destination modes makes
		// it the destination.
		onLongSelected(selectedPwdButton.dir);
	}

	@Override
	public void onDismisedDialog(DialogInterface arg0) {
		// Clears dialogPlugin only for that dialog, so showDialog(builder) never removes a dialog
		// that is already gone.
		super.onDismisedDialog(arg0);
		if(arg0.equals(dialogPlugin))
			dialogPlugin = null;
	}
	@Override
	public void onDismiss(DialogInterface arg0) {
		
		// Undoes the setAllowLeave(false) done when the dialog opened and refreshes the list and
		// title.
		setAllowLeave(true);
		invalidateViews();
		updateTitle();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Input dialogs are refilled with the saved text or emptied each time they are shown. The
		// progress dialog starts the operation engine on each show, and the plugin dialog must
		// already exist.
		switch (id) {
		case DLG_NEW_FROMURL: case DLG_NEW_SCRIPT:
				 
			 	if(newFileDir==null) throw new RuntimeException("UX");
				
				if (dialogInputText != null) newFileDir.setText(dialogInputText);
				else newFileDir.setText("");
				
			break;
			case DLG_PROGRESS: 
				filesModifier.start();
				break;
			case DLG_PLUGIN: 
				if (dialogPlugin == null)
					throw new RuntimeException("Unexpected");
				break;
			default: super.onPrepareDialog(id, dialog );
		
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		// Each input id builds a new InputDialog into newFileDir so onPrepareDialog fills the
		// right one; the URL dialog's OK saves dialogUrlToSave under the entered name.
		switch (id) {
		case DLG_PROGRESS_RO_ALERT:  		ret = filesModifier.onCreateRoAlert(); break;
		case DLG_PROGRESS: 					ret = filesModifier.onCreate();	break;
		case DLG_PLUGIN:    				ret = dialogPlugin; 			break;
		case DLG_NEW_FROMURL:
			newFileDir = new InputDialog(this, R.string.newscript, R.string.savedownloadedscriptas ) {
				protected boolean OnOKAction(String text) {
					return downloadAndSave(dialogUrlToSave, text);
				}
			};
			ret = newFileDir.create();
			break;
		case DLG_NEW_SCRIPT:													
			newFileDir = new scriptManagerActivity$19(this, this, R.string.newscript, R.string.enterscriptorurl, true);
			newFileDir.setHint(R.string.scriptorurl);
			ret = newFileDir.create();
			break;
			
			
		default:	ret = super.onCreateDialog(id);
		
		
		}
		return ret;
	}

	public static PackageInfo getOtherPackageProAds( Context ctx) {
		// Toggles the suffix: a name ending in pro loses those three characters, any other name
		// gains it; e.g. a.b.cpro becomes a.b.c. Returns null when that package is not installed.
		String packageName ; {
			packageName = ctx.getPackageName() ;
			if (packageName.endsWith("pro")) packageName = packageName.substring(0,packageName.length()-3);
			else packageName +=  "pro";
		}
		PackageManager pm = ctx.getPackageManager();
		PackageInfo appInfo = null;
		try {
			appInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {}
		
		return appInfo ;
	}
	private static String nemonic=null;
	/**
	 * Computed once from this app's package name and cached for the process: ads when running the
	 * pro package, pro otherwise.
	 */
	public static String getOtherPackageNemonic( Context ctx) {
		if (nemonic!=null ) return nemonic;
		boolean thsPro = ctx.getPackageName().endsWith("pro");
		return nemonic = thsPro?"ads":"pro";
	}
	
	private static boolean proChecked = false;
	
	/**
	 * Decides, among other things, the three-tab limit and the selection limit above.
	 */
	public static boolean isInited(Activity ctx) {
		
		return  launcherActivityReal.isInited(ctx) ; 

	}
	/**
	 * True when a context for the package can be created, meaning it is installed.
	 */
	public static boolean isInstalled(Context ctx, String packageName) {
		
		boolean installed = false;
		try {
			ctx.createPackageContext(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {}
		return installed;
	}
	/**
	 * Version code of the package, or -1 when it is not installed.
	 */
	public static int installedVersion(Context ctx, String packageName) {
		int ret = -1;
			try {
				ret = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {}
		return ret;
	}

	
	@Override
	protected ArrayList getSelectedFiles() {
		return selectedFiles;
	}
	
	/**
	 * Removes any previous plugin dialog so onCreateDialog runs again and returns the new one; the
	 * dialog is stored and shown on the newest instance.
	 */
	protected void showDialog(SMFragment$FloatingDialogCancelableDismissableBuilder builder) {
	     
		if (dialogPlugin != null) removeDialog(DLG_PLUGIN);
		activeActivity.dialogPlugin = builder.create();
		activeActivity.showDialog(DLG_PLUGIN); 
	}

	@Override
	public synchronized void notifyUpdatedFile(SMBFileroot file) {
		for(int i=0;i<openedPwdButtons.getChildCount();i++) {
			PwdButton bu = (PwdButton) openedPwdButtons.getChildAt(i);
			if (bu.dir != null) {
				if (bu.dir.isParent(file)) 
					bu.setNeedReload();
			}
		}
	}
	public void notifyUpdatedPwdButton(final PwdButton pwdButton, final String comming) {
		// Posts the handling to the UI thread and returns without waiting.
		runOnUiThread(new scriptManagerActivity$21(this, pwdButton, comming));
	}
	
	@Override
	protected void resumeFileWatcher() {
		for (int i = 0; i < openedPwdButtons.getChildCount(); i++) {
			PwdButton bu = (PwdButton) openedPwdButtons.getChildAt(i);
			if (bu.equals(selectedPwdButton) ) {
				bu.resumeFileWatcher(filesModifier.isModifing()==false);
			}
			else bu.resumeFileWatcher(true);
		}
	}
	@Override
	protected void pauseFileWatcher() {
		// Pauses every tab, not only the selected one.
		for (int i = 0; i < openedPwdButtons.getChildCount(); i++) {
			PwdButton bu = (PwdButton) openedPwdButtons.getChildAt(i);
			bu.pauseFileWatcher();
		}
	}
	@Override
	public void onSelected(PwdButton value) {
		synchronized(openedPwdButtons) {
			selectedPwdButton.saveFilesPosition(Files);
		selectedPwdButton.setEnabled(true);
		showLoadingPopUp(null);
		selectedPwdButton = value;
		
		selectedPwdButton.setEnabled(false);
		selectedPwdButton.restoreContent();
	} }
	@Override
	public void onUpdateContent(final PwdButton value) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())==false)  {
			final Object obj = new Object();
			synchronized(obj) {
				runOnUiThread(new Runnable() {public void run() {synchronized (obj) {
						onUpdateContent(value);
						obj.notifyAll();
				}}});
				
				 
				try {
					obj.wait();
				} catch (InterruptedException e) { throw new RuntimeException("Unexpected", e); }
			
			}
		} else {
			if (equals(activeActivity)==false) {
				activeActivity.onUpdateContent(value);
				return;
			}
			synchronized(openedPwdButtons) {
				if(value.equals(selectedPwdButton)) {
					showLoadingPopUp(null);
					fillDirectoryContent(value);
					
					if (forceShow!=null) {
						FilerootAdapter ada = (FilerootAdapter) Files.getAdapter();
						for(int f=0;f<ada.getCount();f++) {
							if (ada.getItem(f).equals(forceShow)) {
								Files.setSelection(f);
								value.saveFilesPosition(f);
								break;
							}
						}
						forceShow = null;
						
					} else value.restoreFilesPosition(Files);
					
					updateTitle();
				}
				else for(int i = 0; i<openedPwdButtons.getChildCount(); i++) {
					PwdButton bu = (PwdButton) openedPwdButtons.getChildAt(i);
					if(bu.equals(value)) {
						bu.setTextColor(Color.GREEN);
					}
				}
			}
		}
		
	}
	public void startActivityForResult(Intent i,FileBrowserExecutor.onActivityResultListener onRes ) {
		// Only one plugin request may be pending at a time; a second one throws.
		if (pluginOnActivityResultListener!=null) throw new RuntimeException("Unexpected");
		pluginOnActivityResultListener = onRes;
		startActivityForResult(i,RQ_ACTIVITY_PLUGIN);
	}
	
	

	@Override
	protected void copyTo(ArrayList files, SMBFilerootFile mDest,ExternalROModifierIface.onReadableFile onReadableFile) {
		filesModifier.setCopyRestore(files,mDest,onReadableFile);
		filesModifier.show();	
	}

	/**
	 * Uses the same blocking hand-off to the UI thread as onUpdateContent. Only the selected tab
	 * refills the list. A null execMe saves and restores the list position around the refill and
	 * stops the indicator; otherwise the indicator waits on execMe.
	 */
	public void showWaiting(final SMBFileroot execMe,final PwdButton pwdButton) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())==false)  {
			final Object obj = new Object();
			synchronized(obj) {
				runOnUiThread(new Runnable() {public void run() {synchronized (obj) {
						showWaiting(execMe,pwdButton);
						obj.notifyAll();
				}}});
				 
				try {
					obj.wait();
				} catch (InterruptedException e) { throw new RuntimeException("Unexpected", e); }
			
			}
		} else
		synchronized(openedPwdButtons) {
			if(pwdButton.equals(selectedPwdButton)) {
				if (execMe==null)
					selectedPwdButton.saveFilesPosition(Files);
				fillDirectoryContent(selectedPwdButton);
				if (execMe==null)
					selectedPwdButton.restoreFilesPosition(Files);
				showLoadingPopUp(execMe);
				
			}
		}
		
	}
	/**
	 * Blocking UI-thread variant that refills the selected tab and starts the indicator without a
	 * target file.
	 */
	public void showWaiting( final PwdButton pwdButton) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())==false)  {
			final Object obj = new Object();
			synchronized(obj) {
				runOnUiThread(new Runnable() {public void run() {synchronized (obj) {
					showWaiting(pwdButton);
						obj.notifyAll();
				}}});
				 
				try {
					obj.wait();
				} catch (InterruptedException e) { throw new RuntimeException("Unexpected", e); }
			
			}
		} else
		synchronized(openedPwdButtons) {
			if(pwdButton.equals(selectedPwdButton)) {
				fillDirectoryContent(selectedPwdButton);
				showLoadingPopUp();
			}
		}
	}
	@Override
	public FileBrowserExecutor getCurrentExecutor() {
		synchronized (openedPwdButtons) {
			return selectedPwdButton;
		}
		
	}
	@Override
	public SMFragment getSMFragment() {
		return scriptManagerActivity.this;
	}
	@Override
	public void showDialogProgress() {
		showDialog(DLG_PROGRESS);
		
	}
	@Override
	public void showDialogRO() {
		showDialog(DLG_PROGRESS_RO_ALERT);
		
	}
	@Override
	public void removeDialogProgress() {
		removeDialog(DLG_PROGRESS);
		
	}
	
	@Override
	public modifyFiles getModifyFiles() {
		throw new RuntimeException("UX");
	}
}
