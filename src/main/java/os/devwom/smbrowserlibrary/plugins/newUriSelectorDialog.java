/*
 * Builds a floating dialog that lists saved connection URIs plus detected system folders and
 * passes the chosen one to the abstract onUriSelected, together with a checkbox state. The
 * constructor loads the saved URIs, sorts them, appends system directories that are not already
 * listed, and wraps them in an adapter that subclasses may filter; the adapter's count then
 * decides the layout and the buttons. Long-pressing an entry opens a secondary menu; its delete
 * and edit actions rebuild the dialog through relaunch so the list reloads. Each change to the
 * checkbox is written back to preferences.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.onCreateConectionListener;
import os.devwom.smbrowserlibrary.plugins.PluginManager.connectionInfo;
import os.devwom.smbrowserlibrary.plugins.PluginManager.newConnectionDialog;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.ViewsFactory;
import os.devwom.smbrowserlibrary.widgets.propertiesDialog;

public abstract class newUriSelectorDialog extends FloatingDialogBuilder {

	final FileBrowserExecutor mBrowser;
	CheckBox newBrowse;
	final boolean allowAdd;
	final boolean allowNewBrowse;
	public newUriSelectorDialog(final FileBrowserExecutor exe ){
		this(exe,true,true);
	}
	private boolean containsUri(Uri uri,ArrayList<connectionInfo> uris){
		for(connectionInfo c:uris){
			if(c.uri.toString().equals(uri.toString()))
				return true;
		}
		return false;
	}
	/**
	 * Appends up to three groups: secondary storage from the environment, the app's data home, and
	 * on Froyo or later each public external directory that exists; every URI is normalized to end
	 * in "/" and skipped if already present.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void addSystemDirs(ArrayList<connectionInfo> uris){
		if(System.getenv("SECONDARY_STORAGE")!=null){
			Uri sec=Uri.parse("file://" + System.getenv("SECONDARY_STORAGE"));
			if(!sec.toString().endsWith("/"))
				sec = Uri.parse(sec.toString() + "/");
			if( containsUri(sec,uris) == false)
				uris.add(new connectionInfo("Sec. Storage", sec, StaticInterface.cmds.gitDirBitmap()));

		}
		//Both arrays must keep the same length
		File[] syss=new File[]{new File(StaticInterface.cmds.getContext().getFilesDir().getParent())};
		String[] strs=new String[]{"DATA home"};
		// Index i pairs each path in syss with its label in strs; the parent of the files dir is
		// the app's data home.
		for(int i=0;i<syss.length;i++){
			if( syss[i].exists()) {
				// The stored URI and the duplicate check both use the path after
				// convertExternalStorageToShell, not the raw absolute path.
				Uri looked=Uri.fromFile(
						new File(StaticInterface
								.cmds
								.convertExternalStorageToShell(syss[i].getAbsolutePath())));
				if(!looked.toString().endsWith("/"))
					looked = Uri.parse(looked.toString() + "/");
				if(containsUri(looked,uris)==false)
					uris.add(new connectionInfo(strs[i], looked, StaticInterface.cmds.gitDirBitmap()));
			}
		}
		if(syss.length != strs.length)
			throw new RuntimeException("Bad implementation");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			String[] pubDirs=new String[]{ Environment.DIRECTORY_ALARMS,
					Environment.DIRECTORY_DCIM,
					Environment.DIRECTORY_DOWNLOADS,
					Environment.DIRECTORY_MOVIES,
					Environment.DIRECTORY_MUSIC,
					Environment.DIRECTORY_NOTIFICATIONS,
					Environment.DIRECTORY_PICTURES,
					Environment.DIRECTORY_PODCASTS,
					Environment.DIRECTORY_RINGTONES};
			for(int i=0;i<pubDirs.length;i++) {
				// The returned File is a path whether or not the folder exists, so exists() drops
				// missing ones; the Environment constant itself serves as the entry label.
				File sys=Environment.getExternalStoragePublicDirectory(pubDirs[i]);
				if(sys.exists()){
					Uri looked=Uri.fromFile(
							new File(StaticInterface
									.cmds
									.convertExternalStorageToShell(sys.getAbsolutePath())));
					if(!looked.toString().endsWith("/"))
						looked = Uri.parse(looked.toString() + "/");
					if(containsUri(looked,uris)==false)
						uris.add(new connectionInfo(pubDirs[i], looked, StaticInterface.cmds.gitDirBitmap()));
				}
			}
		}
	}
	/**
	 * allowAdd controls the add and bookmark buttons; allowNewBrowse controls whether the checkbox
	 * is shown.
	 */
	public newUriSelectorDialog(final FileBrowserExecutor exe ,boolean allowAdd,boolean allowNewBrowse) {
		super(exe.getActivity());
		mBrowser=exe;
		Activity ctx=mBrowser.getActivity();
		ArrayList<connectionInfo> uris=PluginManager.getUris(ctx);
		// Sorting happens before addSystemDirs, so saved connections are ordered while system
		// folders follow at the end in insertion order.
		Collections.sort(uris);
		addSystemDirs(uris);
		newBrowse=ViewsFactory.createCheckBox(ctx);
		newBrowse.setText(R.string.openinnewtab);
		newBrowse.measure(0, 0);
		// When allowNewBrowse is false the box starts unchecked and is never shown, so every
		// selection reports false.
		newBrowse.setChecked(allowNewBrowse && StaticInterface.pref.getBookmarksOnNewBrowse());
		this.allowAdd=allowAdd;
		this.allowNewBrowse=allowNewBrowse;
		newBrowse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StaticInterface.pref.setBookmarksOnNewBrowse(isChecked);
			}
		});
		// filterUris runs before getCount is read below, so a subclass that narrows the list also
		// changes the layout choice.
		UrisAdapter uAdapt = filterUris(new UrisAdapter(ctx,uris){
			@Override
			public void onClick(connectionInfo info) {
				// A tap reports the URI with the current checkbox state and closes the dialog.
				newUriSelectorDialog.this.onUriSelected(info.uri,newBrowse.isChecked());
				dismiss();
			}
			@Override
			public boolean onLongClick(connectionInfo info) {
				return newUriSelectorDialog.this.longClickItem(info);
			}
		});
		OnClickListener listenerClick=new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//Should add
						addConnection();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						exe.bookmarkCurrent();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						onUriSelected(Uri.parse("file://"+ StaticInterface.pref.getBaseDir()),
								newBrowse.isChecked());
						break;
					default:
						break;
				}
			}
		};
		// Above API 23 with items and checkbox, both are stacked in one vertical layout; the
		// list's weight of 1 lets it fill the remaining space while the checkbox stays below it.
		if( Build.VERSION.SDK_INT > 23 && uAdapt.getCount() > 0 &&  allowNewBrowse ){
			LinearLayout layBase=new LinearLayout(ctx);
			layBase.setOrientation(LinearLayout.VERTICAL);
			ListView view=new ListView(ctx);
			view.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,1));
			view.setAdapter(uAdapt);
			layBase.addView(view);
			layBase.addView(newBrowse);
			setView(layBase);
		}else {
			if (uAdapt.getCount() > 0)
				setAdapter(uAdapt, null);
			if (allowNewBrowse)
				setView(newBrowse);
		}
		if(allowAdd) {
			setPositiveButton(R.string.addconnection, listenerClick);
			setNeutralButton(R.string.addthisfolder,listenerClick);
		}
		// HOME is added whatever the flags are.
		setNegativeButton("HOME", listenerClick);
	}
	public abstract void onUriSelected(Uri uri,boolean newBrowse);
	protected UrisAdapter filterUris(UrisAdapter uAdapt){
		return uAdapt;
	}
	/**
	 * The replacement uses the one-argument constructor, so both flags are true there; its
	 * selections are forwarded to this instance's onUriSelected with the new dialog's own checkbox
	 * state.
	 */
	final void relaunch(){
		newUriSelectorDialog d=new newUriSelectorDialog(mBrowser) {
			@Override
			public void onUriSelected(Uri uri, boolean newbr) {
				newUriSelectorDialog.this.onUriSelected(uri, newBrowse.isChecked());
			}
		};
		this.dismiss();
		d.show();
	}
	protected boolean longClickItem(final connectionInfo info){
		Context ctx=mBrowser.getActivity();
		// Menu indices: 0 delete, 1 edit, 2 open, 3 properties.
		String[] items=new String[]{ctx.getString(R.string.delete),
				ctx.getString(R.string.edit),
				ctx.getString(R.string.open),
				ctx.getString(R.string.properties)};
		FloatingDialogBuilder forse=new FloatingDialogBuilder(ctx);
		forse.setItems(items, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Delete refreshes at once; edit refreshes only when the edit callback fires;
				// properties parse errors are only printed.
				if(which == 0) {
					PluginManager.removeConfig(mBrowser, info.uri);
					relaunch();
				}else if(which == 1) {
					PluginManager.editConfig(mBrowser, info.uri, new onCreateConectionListener() {
						@Override
						public void onCreateConnection(Uri conInfo) {
							relaunch();
						}
					});
				}else if(which == 2) {
					onUriSelected(info.uri,newBrowse.isChecked());
					dismiss();
				}else {
					try {
						new propertiesDialog(mBrowser.getActivity(),
								PluginManager.parseUri(mBrowser, info.uri, null)).show();
					} catch (MalformedUri e) {
						e.printStackTrace();
					} catch (UnparseableUri e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs after any choice, so the selector closes even while an edit is still
				// pending.
				dismiss();
			}
		});
		forse.show();
		// Returning true consumes the long press.
		return true;
	}

	/**
	 * A newly created connection goes straight to onUriSelected with the current checkbox state,
	 * without a relaunch.
	 */
	final void addConnection(){
		new newConnectionDialog(mBrowser) {
			
			@Override
			public void onCreateConnection(Uri conInfo) {
				onUriSelected(conInfo,newBrowse.isChecked());
			}
		}.show();
	}
}
