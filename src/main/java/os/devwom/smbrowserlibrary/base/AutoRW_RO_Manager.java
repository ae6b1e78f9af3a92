/*
 * Builds at construction a map from each read-only mount point the operation touches to its
 * device; mount(true) and mount(false) then remount exactly those entries. Every successful
 * remount updates a set in private shared preferences holding "device mountpoint" strings: added
 * on read-write, removed on read-only. checkUncompleteRemount replays whatever is left in that
 * set. With root mode off nothing is collected, so needsRemounting stays false and mount does
 * nothing.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.SMsg;

/**
 * Finds the read-only file systems an operation writes to and remounts them read-write for the
 * operation and read-only again after it. The file systems left read-write are recorded until
 * they are remounted read-only, so checkUncompleteRemount can restore them after a crash.
 */
public class AutoRW_RO_Manager {
	private static final String LOG_TAG = AutoRW_RO_Manager.class.getName();
	private static final String PREFS = "AutoRW_RO_Manager";
	/**
	 * Preference key of a string set whose entries are device and mount point joined by one space.
	 */
	private static final String KEY = "remountedrw";

	/** Read-only mounts (mount point to device) that the operation writes to */
	private final LinkedHashMap<String, String> roMounts = new LinkedHashMap<String, String>();

	/**
	 * @param files files that are removed from their folders (moved, deleted), or null
	 * @param dest  a folder or file that is created or written, or null
	 * @param file  a file that is modified, or null
	 */
	public AutoRW_RO_Manager(ArrayList<SMBFileroot> files, SMBFileroot dest, SMBFileroot file) {
		// Remounting needs root, so without it the map stays empty.
		if (!StaticInterface.cmds.getRootMode())
			return;
		if (files != null)
			for (SMBFileroot f : files)
				add(f.isRoot() ? f : f.getParentFile());
		add(dest);
		add(file);
	}

	private void add(SMBFileroot f) {
		// Only local file roots have a mount; null, archive and network roots fail instanceof and
		// are skipped.
		if (!(f instanceof SMBFilerootFile))
			return;
		// a file that is still to be made is on the file system of its nearest existing folder
		while (!f.exists() && !f.isRoot() && f.getParentFile() != null)
			f = f.getParentFile();
		MountManager$MountInfoFilerootFile info = MountManager.getMountInfo(f.getRealPath());
		// a failed df gives placeholder rows named ERROR..., whose mode is unknown
		if (info.getDevice().startsWith("ERROR"))
			return;
		// Keyed by mount point, so many files on one mount add it once, and insertion order fixes
		// the remount order.
		if (!info.isMountedRW())
			roMounts.put(info.getMpoint(), info.getDevice());
	}

	public boolean needsRemounting() {
		return !roMounts.isEmpty();
	}

	/** Remounts the read-only file systems of the operation read-write (rw) or back read-only */
	public void mount(boolean rw, final Activity activity) {
		// A failed remount is logged and reported but does not stop the remaining mount points.
		for (String mpoint : roMounts.keySet()) {
			boolean ok = StaticInterface.cmds.remount(roMounts.get(mpoint), mpoint, rw);
			if (ok)
				record(StaticInterface.cmds.getContext(), roMounts.get(mpoint) + " " + mpoint, rw);
			else {
				SMsg.e(LOG_TAG, "Unable remount " + mpoint + (rw ? " rw" : " ro"));
				if (activity != null) {
					final String msg = activity.getString(R.string.unableremount, mpoint);
					// Toasts must be shown on the UI thread, and mount runs on a background thread
					// in AutoRebuildROFS.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Synchronized because remounts from several threads read, change and rewrite the same stored
	 * set.
	 */
	private static synchronized void record(Context ctx, String mount, boolean add) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Copied because the set returned by getStringSet must not be modified in place.
		Set<String> set = new HashSet<String>(sp.getStringSet(KEY, new HashSet<String>()));
		if (add)
			set.add(mount);
		else
			set.remove(mount);
		// commit writes synchronously, so the record survives a crash right after the remount.
		sp.edit().putStringSet(KEY, set).commit();
	}

	/** Remounts read-only the file systems that an interrupted operation left read-write */
	public static void checkUncompleteRemount(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Iterates a copy, since record rewrites the stored set during the loop.
		for (String mount : new HashSet<String>(sp.getStringSet(KEY, new HashSet<String>()))) {
			// Limit 2 splits at the first space only, so "dev /mnt/a b" gives device "dev" and
			// mount point "/mnt/a b".
			String[] v = mount.split(" ", 2);
			if (StaticInterface.cmds.remount(v[0], v[1], false))
				record(ctx, mount, false);
			else
				SMsg.e(LOG_TAG, "Unable restore ro " + mount);
		}
	}
}
