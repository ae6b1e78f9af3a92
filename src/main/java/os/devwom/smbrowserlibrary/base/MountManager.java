/*
 * Reads mount information of paths and remounts their file systems, checking the result by reading
 * the mount again. When a remount does not take, it lists the processes holding files on the mount
 * from mylsof output and asks the user to retry, kill them, or cancel; the observer is told the
 * final outcome. getMountInfo builds a new info object on every call, so each result reflects the
 * moment of the call.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.SMsg;

/**
 * Mount information of paths and remounting of their file systems read-write or read-only.
 */
public class MountManager {
	private static final String LOG_TAG = MountManager.class.getName();

	/** @return the file system information of the mount holding the path */
	public static MountManager$MountInfoFilerootFile getMountInfo(String path) {
		return new MountManager$MountInfoFilerootFile(path);
	}

	public static boolean isMountedRW(String path) {
		return getMountInfo(path).isMountedRW();
	}

	/**
	 * Remounts the file system holding the path in the given mode. When it fails, a dialog lists
	 * the processes with open files on it and offers to retry or to kill them and retry. The
	 * observer gets the final result.
	 */
	public static void remountDevicesPathChecking(Context ctx, String path, boolean rw, MountManager$OnRemount observer) {
		MountManager$MountInfoFilerootFile info = getMountInfo(path);
		// Remount is attempted only when the mode differs; its return value is ignored and the
		// mode read afterwards decides success.
		if (info.isMountedRW() != rw) {
			StaticInterface.cmds.remount(info.getDevice(), info.getMpoint(), rw);
			info = getMountInfo(path);
		}
		// Already in the wanted mode, or the remount took: the observer gets true and no dialog is
		// shown.
		if (info.isMountedRW() == rw) {
			if (observer != null)
				observer.onRemount(true);
			return;
		}
		SMsg.e(LOG_TAG, "Unable remount " + info);
		Vector using = getUsingProcesses(info.getMpoint());
		// The message starts with the failure text, then one line "pid name" per process, each
		// followed by its open files indented.
		StringBuilder msg = new StringBuilder(ctx.getString(R.string.unableremount, info.getMpoint()));
		for (Object o : using) {
			MountManager$PidUsing p = (MountManager$PidUsing) o;
			msg.append("\n").append(p.pid).append(" ").append(p.name);
			for (Object f : p.files)
				msg.append("\n   ").append(f);
		}
		// A single listener serves both Retry and Kill; it receives the process list, path, mode
		// and observer.
		RemountClickListener retry = new RemountClickListener(using, ctx, path, rw, observer);
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(R.string.remount);
		b.setMessage(msg.toString());
		b.setPositiveButton(R.string.retry, retry);
		// Kill is offered only when some process was found.
		if (using.size() > 0)
			b.setNeutralButton(R.string.kill, retry);
		final MountManager$OnRemount obs = observer;
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (obs != null)
					obs.onRemount(false);
			}
		});
		b.show();
	}

	/**
	 * @return MountManager$PidUsing of every process with files open on the mount point, read from
	 *         the lines "pid name file" of mylsof
	 */
	static Vector getUsingProcesses(String mpoint) {
		MountManager$MPointUsed used = new MountManager$MPointUsed(mpoint);
		ArrayList lines = StaticInterface.cmds.getMylsof(mpoint);
		if (lines != null) {
			for (Object o : lines) {
				// At most three fields, so the file name keeps its spaces: "123 sh /data/a b"
				// gives pid 123, name sh, file "/data/a b".
				String[] v = ((String) o).trim().split("\\s+", 3);
				// Lines with fewer than three fields or a non-numeric pid, such as headers, are
				// skipped.
				if (v.length < 3)
					continue;
				int pid;
				try {
					pid = Integer.parseInt(v[0]);
				} catch (NumberFormatException e) {
					continue;
				}
				MountManager$PidUsing p = null;
				// Linear search merges the lines of one pid; the name comes from its first line
				// and later lines only add files.
				for (Object q : used.pids)
					if (((MountManager$PidUsing) q).pid == pid)
						p = (MountManager$PidUsing) q;
				if (p == null) {
					p = new MountManager$PidUsing(v[1], pid);
					used.addPid(p);
				}
				p.addFile(v[2]);
			}
		}
		return used.pids;
	}

	/** Kills the processes (MountManager$PidUsing) that keep files open */
	public static void killRWProcesses(Vector usingInfo) {
		for (Object o : usingInfo) {
			// killpid takes the pid as a string.
			StaticInterface.cmds.killpid(String.valueOf(((MountManager$PidUsing) o).pid));
		}
	}
}
