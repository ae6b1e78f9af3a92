/*
 * Builds the advanced-options list dialog: configuration, log viewer, scheduler, a /system remount
 * toggle, an entry to migrate the database of another detected package, and addon management. The
 * migration entry is added only when that other package is found, so item positions differ between
 * devices. onClick therefore matches the tapped label's text rather than its index. Addon
 * management opens a second list whose choices either open the package-removal screen or the
 * market page for a package.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.MountManager;
import os.devwom.smbrowserlibrary.base.MountManager$OnRemount;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.plugins.DummyPlugin;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.batch.batchListActivity;
import os.tools.filterscript.configScriptDB;
import os.tools.plugins.PluginFilerootBase;
import os.tools.scheduler.schedulerActivity;
import os.tools.scriptmanager.R;

public class advancedOptionsDialog extends FloatingDialogBuilder implements DialogInterface.OnClickListener {
	private String[] items;
	boolean widgetsInstalled;
	SMFragment mActivity;

	boolean systemMountModeRW;
	String remount;
	public static final int RQ_ACTIVITY_PREFERENCES = 3;
	private String otherPackageMigration;

	public advancedOptionsDialog(SMFragment ac) {
		super(ac.getBaseContext());
		mActivity = ac;
		// Decides whether the migration entry exists; the items array is sized 6 with it and 5
		// without.
		boolean otherPackageProAds = scriptManagerActivity.getOtherPackageProAds(mActivity.getBaseContext()) !=null;
		widgetsInstalled = scriptManagerActivity.isInstalled(mActivity.getBaseContext(), "os.tools.smwidgets");  
		items = new String[otherPackageProAds?6:5];
		
		systemMountModeRW = MountManager.isMountedRW("/system");
		// The label offers the opposite of the current state: if /system is mounted rw the entry
		// offers ro, and the reverse.
		remount = mActivity.getString(R.string.remountfolder, "/system ",(systemMountModeRW?"ro":"rw"));
		otherPackageMigration = mActivity.getString(R.string.migrateDB, scriptManagerActivity.getOtherPackageNemonic(mActivity.getBaseContext()));
		int i=0;
		items[i++]=mActivity.getString(R.string.configuration);
		items[i++]=mActivity.getString(R.string.viewlogs);
		items[i++]=mActivity.getString(R.string.scheduler);
		items[i++]=remount;
		if(otherPackageProAds)
			items[i++]=otherPackageMigration;
		items[i++]=mActivity.getString(R.string.manageaddons);
		
		// The dialog uses the same array onClick later searches, so labels and actions stay
		// aligned.
		setItems(items, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Labels are tested in a fixed order and the first match wins, so two equal label strings
		// would both trigger the earlier action.
		if (which < items.length) {
			if (items[which].equals(mActivity.getString(R.string.configuration))) {
				mActivity.startActivityForResult(new Intent(mActivity.getBaseContext(), Preferences.class), RQ_ACTIVITY_PREFERENCES);
			} else if (items[which].equals(mActivity.getString(R.string.viewlogs))) {
				batchListActivity.selectLog(mActivity.getBaseContext());
			} else if (items[which].equals(mActivity.getString(R.string.scheduler))) {
				schedulerActivity.launch(mActivity.getBaseContext());
			} else if (items[which].equals(otherPackageMigration)) {
				configScriptDB.migrateDB(mActivity.getActivity());
			} else if (items[which].equals(mActivity.getString(R.string.manageaddons))) {
				manageAddons();
			}else if (items[which].equals(remount)) {
				// Remounting requires browsing as root; otherwise a toast explains it and the
				// preferences screen opens so the user can enable it.
				if(Preferences.getBrowseAsRoot()){
					new ConfirmDialog(mActivity.getBaseContext(), R.string.remount, remount + "?") {

						@Override
						protected void onOKAction() {
							// Requests the opposite mode of the one read when the dialog was
							// built; after the remount the title is refreshed only when the host
							// is a scriptManagerActivity.
							MountManager.remountDevicesPathChecking(mActivity.getBaseContext(),"/system",!systemMountModeRW,
									new MountManager$OnRemount() {
	
								@Override
								public void onRemount(boolean mountedRW) {
									if (mActivity instanceof scriptManagerActivity)
										((scriptManagerActivity) mActivity).updateTitle();
								}
							});
						}

					}.show();
				}else{
					Toast.makeText(mActivity.getBaseContext(), R.string.browseasrootrequired, Toast.LENGTH_SHORT).show();
					mActivity.startActivityForResult(new Intent(mActivity.getBaseContext(), Preferences.class), RQ_ACTIVITY_PREFERENCES);
				}
			}
		}
	}
    /**
     * Uninstall opens the system removal screen for package:pkg in a new task; install opens the
     * market page through Misc.launchMarket.
     */
    final void launcInstallUninstall(boolean unInstall,String pkg){
        if(unInstall){
            Uri packageUri = Uri.parse("package:" + pkg);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(uninstallIntent);
        }else Misc.launchMarket(mActivity.getBaseContext(), pkg);
    }
	private void manageAddons() {
		ArrayList<PluginInterface> allPlugins = PluginManager.getPlugins();
        final ArrayList<PluginInterface> uninstPlugins = new ArrayList<PluginInterface>(); 
            for(PluginInterface pi:allPlugins){
                // Only plugins that are not PluginFilerootBase are offered, and this filtered list
                // is what the click handler indexes.
                if(!(pi instanceof PluginFilerootBase))
                    uninstPlugins.add(pi);
            }
		// Position 0 is the widgets entry, so the array is one longer than the plugin list and
		// plugin p sits at index p+1.
		String[] puglinNames = new String[uninstPlugins.size()+1];
		int pos = 0;
		puglinNames[pos++] = mActivity.getString(widgetsInstalled ? R.string.uninstallsmwidgets : R.string.installsmwidgets);
        for (PluginInterface p : uninstPlugins) {
			// DummyPlugin entries show their bare description and lead to the market install;
			// other plugins are labelled for uninstall and lead to removal.
			puglinNames[pos++] = p instanceof DummyPlugin ? p.getSortDescription(mActivity.getBaseContext())
					: mActivity.getString(R.string.uninstall_p, p.getSortDescription(mActivity.getBaseContext()));
		}
		FloatingDialogBuilder fdb = new FloatingDialogBuilder(mActivity.getBaseContext());
		fdb.setTitle(R.string.manageaddons);
		fdb.setNegativeButton(android.R.string.cancel, null);
		fdb.setItems(puglinNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int which) {
				if (which == 0) {
					launcInstallUninstall(widgetsInstalled, "os.tools.smwidgets");
				} else {
					// Shifted by one to skip the widgets entry: tapping row 3 picks
					// uninstPlugins.get(2).
					PluginInterface x = uninstPlugins.get(which - 1);
					launcInstallUninstall(!(x instanceof DummyPlugin), x.getPackageName());
				}
			}
		});
		fdb.show();
	}
}
