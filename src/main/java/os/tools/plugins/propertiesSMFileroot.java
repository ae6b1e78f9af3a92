/*
 * Builds the properties view for a file: permissions, SELinux context, size, date, owner, group,
 * mount actions and twelve mode-bit checkboxes. Checkbox changes rebuild actualPerms, and Apply is
 * enabled only while it differs from recPerms, the mode last read from the file. Apply, MD5 and
 * owner/group clicks arrive at onClick, and writes run through CheckingRWAction, which may remount
 * the file system around them. For a link, everything after the link line works on its target.
 */
package os.tools.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$Alert;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;
import os.devwom.smbrowserlibrary.base.MountManager;
import os.devwom.smbrowserlibrary.base.MountManager$MountInfoFilerootFile;
import os.devwom.smbrowserlibrary.base.MountManager$OnRemount;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.utils.SMDaemon;

public class propertiesSMFileroot implements OnClickListener {
	final View v;
	final Activity parent;
	private final SMBFileroot file;
	private TextView permissions;
	private TextView sepermissions;
	private TextView size;
	private TextView time;
	private TextView owner;
	private TextView group;
	private TextView linkfrom;
	/**
	 * actualPerms is the mode built from the checkboxes. recPerms is the mode last read from the
	 * file.
	 */
	int actualPerms, recPerms;
	private Button md5;
	private TextView md5Value;
	Button apply;
	CheckBox ur, gr, or, uw, gw, ow, ux, gx, ox, su, sg, ss;

	private propertiesSMFileroot(Activity parent, SMBFileroot file, Button apply) {
		this.apply = apply;
		this.parent = parent;

		v = parent.getLayoutInflater().inflate(R.layout.propertiessmfileroot,
				null);

		ur = (CheckBox) v.findViewById(R.id.ur);
		gr = (CheckBox) v.findViewById(R.id.gr);
		or = (CheckBox) v.findViewById(R.id.or);
		uw = (CheckBox) v.findViewById(R.id.uw);
		gw = (CheckBox) v.findViewById(R.id.gw);
		ow = (CheckBox) v.findViewById(R.id.ow);
		ux = (CheckBox) v.findViewById(R.id.ux);
		gx = (CheckBox) v.findViewById(R.id.gx);
		ox = (CheckBox) v.findViewById(R.id.ox);
		su = (CheckBox) v.findViewById(R.id.su);
		sg = (CheckBox) v.findViewById(R.id.sg);
		ss = (CheckBox) v.findViewById(R.id.ss);

		permissions = (TextView) v.findViewById(R.id.permissions);
		this.sepermissions = (TextView) v.findViewById(R.id.sepermissions);
		this.linkfrom = (TextView) v.findViewById(R.id.linkfrom);
		size = (TextView) v.findViewById(R.id.size);
		time = (TextView) v.findViewById(R.id.time);
		owner = (TextView) v.findViewById(R.id.owner);
		group = (TextView) v.findViewById(R.id.group);
		md5 = (Button) v.findViewById(R.id.computemd5);
		md5Value = (TextView) v.findViewById(R.id.md5value);

		// Follow the link: show the link's own path, then work on its target
		if (file.isLink()) {
			String l = null;
			// A relative link is resolved against the link's own directory; for example, link
			// "lib" in "/system" becomes "/system/lib". On IOException the link itself is kept.
			try {
				l = file.getLink();
				if (!l.startsWith("/"))
					l = file.getDirName() + "/" + l;
				SMBFileroot target = file.newObject(l);
				linkfrom.setText(parent.getString(R.string.linkfrom) + ": "
						+ file.getRealPath());
				linkfrom.setVisibility(View.VISIBLE);
				// Reassigns the parameter, so the field set below holds the target instead of the
				// link.
				file = target;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.file = file;

		// Both values start from the file's mode, so Apply begins disabled.
		this.recPerms = this.actualPerms = this.file.getPermisions();
		// loadData runs before setActions, so these first setChecked calls fire no change
		// listener.
		loadData();
		setActions();
	}

	public static View getNewPropertiesSMFileroot(Activity parent,
			SMBFileroot file, Button apply) {
		// Only the view is returned. The object stays reachable as the click listener of its own
		// buttons.
		return new propertiesSMFileroot(parent, file, apply).v;
	}

	/**
	 * Also called by ChangeOwnerGroupDialog after each chown or chgrp, once the file has been
	 * reloaded.
	 */
	void updateOwnerGroup() {
		owner.setText(parent.getString(R.string.attrowner) + ": "
				+ file.getUid());
		group.setText(parent.getString(R.string.attrgroup) + ": "
				+ file.getGid());
	}

	private void loadData() {
		permissions.setText(parent.getString(R.string.attribs) + ": "
				+ file.getPermisionsStr());
		String se = file.getSID();
		// A null or empty SELinux context hides the row instead of showing an empty label.
		if (se != null && se.length() > 0)
			sepermissions.setText("SELinux: " + se);
		else
			sepermissions.setVisibility(TextView.GONE);

		size.setText(parent.getString(R.string.attrsize) + ": "
				+ file.getFormatedSize());
		time.setText(parent.getString(R.string.attrdate) + ": "
				+ file.getDate());

		updateOwnerGroup();

		// setChecked fires the change listener once setActions has run, so after an Apply each
		// call rebuilds actualPerms from the boxes that are checked so far; the boxes are set from
		// a copy taken first. Apply is disabled again at the end.
		final int perms = actualPerms;
		ur.setChecked(SMBFilerootAbst.isS_IRUSR(perms));
		gr.setChecked(SMBFilerootAbst.isS_IRGRP(perms));
		or.setChecked(SMBFilerootAbst.isS_IROTH(perms));
		uw.setChecked(SMBFilerootAbst.isS_IWUSR(perms));
		gw.setChecked(SMBFilerootAbst.isS_IWGRP(perms));
		ow.setChecked(SMBFilerootAbst.isS_IWOTH(perms));
		ux.setChecked(SMBFilerootAbst.isS_IXUSR(perms));
		gx.setChecked(SMBFilerootAbst.isS_IXGRP(perms));
		ox.setChecked(SMBFilerootAbst.isS_IXOTH(perms));
		su.setChecked(SMBFilerootAbst.isS_ISUID(perms));
		sg.setChecked(SMBFilerootAbst.isS_ISGID(perms));
		ss.setChecked(SMBFilerootAbst.isS_ISVTX(perms));

		apply.setEnabled(false);

		// Directories get a size button instead of MD5, matching the directory branch of
		// computeMd5.
		md5.setText(file.isDirectory() ? R.string.size : R.string.zt_md5);

		updateMountInfo();
	}

	/**
	 * Shows mount actions only when the file's path is itself the mount point. The method is
	 * re-run after an unmount or remount and replaces the earlier click listeners.
	 */
	final void updateMountInfo() {
		final MountManager$MountInfoFilerootFile info = new MountManager$MountInfoFilerootFile(
				file.getRealPath());
		final String realPath = file.getRealPath();
		final String name = file.getName();

		if (realPath.equals(info.getMpoint())) {
			v.findViewById(R.id.mountactions).setVisibility(View.VISIBLE);
			// Unmount is offered only for paths starting with /mnt, /storage or /sdcard. For any
			// other path the button is hidden.
			boolean mayUmount = (realPath.startsWith("/mnt")
					|| realPath.startsWith("/storage") || realPath
						.startsWith("/sdcard"));
			Button bt = (Button) v.findViewById(R.id.umount);
			if (!mayUmount)
				bt.setVisibility(View.GONE);
			else
				bt.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								parent);
						adb.setMessage(parent.getString(R.string.sureumount,
								realPath));
						adb.setTitle(parent.getString(R.string.umount) + " "
								+ name);
						adb.setNegativeButton(R.string.no, null);
						adb.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// A non-zero result is reported as failure. The mount info
										// is refreshed either way.
										if (SMDaemon.umount(realPath) != 0) {
											Toast.makeText(
													parent,
													parent.getString(
															R.string.unableumountfolder,
															realPath),
													Toast.LENGTH_SHORT).show();
										}
										updateMountInfo();
									}
								});
						adb.show();
					}
				});

			Button mode = (Button) v.findViewById(R.id.mode);
			// The label names the mode to switch to: "ro" while the path is mounted rw, and "rw"
			// otherwise.
			mode.setText(parent.getString(R.string.remountfolder, name + " ",
					info.isMountedRW() ? "ro" : "rw"));
			mode.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MountManager.remountDevicesPathChecking(parent, realPath,
							!info.isMountedRW(), new MountManager$OnRemount() {

								@Override
								public void onRemount(boolean done) {
									updateMountInfo();
								}
							});
				}

			});
		} else
			v.findViewById(R.id.mountactions).setVisibility(View.GONE);
	}

	private void setActions() {
		OnCheckedChangeListener list = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				// Rebuild the POSIX mode bits from the checkboxes
				actualPerms = 0;
				if (ur.isChecked())
					actualPerms |= 0x100;
				if (gr.isChecked())
					actualPerms |= 0x20;
				if (or.isChecked())
					actualPerms |= 4;
				if (uw.isChecked())
					actualPerms |= 0x80;
				if (gw.isChecked())
					actualPerms |= 0x10;
				if (ow.isChecked())
					actualPerms |= 2;
				if (ux.isChecked())
					actualPerms |= 0x40;
				if (gx.isChecked())
					actualPerms |= 8;
				if (ox.isChecked())
					actualPerms |= 1;
				// These three bits are the setuid, setgid and sticky bits: octal 04000, 02000 and
				// 01000.
				if (su.isChecked())
					actualPerms |= 0x800;
				if (sg.isChecked())
					actualPerms |= 0x400;
				if (ss.isChecked())
					actualPerms |= 0x200;

				// With user rwx, group rx and other rx checked, the sum is 0x1ED, which is octal
				// 0755. Unchecking a box and checking it again restores the equality and disables
				// Apply.
				apply.setEnabled(actualPerms != recPerms);
			}

		};

		ur.setOnCheckedChangeListener(list);
		gr.setOnCheckedChangeListener(list);
		or.setOnCheckedChangeListener(list);
		uw.setOnCheckedChangeListener(list);
		gw.setOnCheckedChangeListener(list);
		ow.setOnCheckedChangeListener(list);
		ux.setOnCheckedChangeListener(list);
		gx.setOnCheckedChangeListener(list);
		ox.setOnCheckedChangeListener(list);
		su.setOnCheckedChangeListener(list);
		sg.setOnCheckedChangeListener(list);
		ss.setOnCheckedChangeListener(list);

		apply.setOnClickListener(this);
		md5.setOnClickListener(this);

		// The owner/group button is shown and wired only for a FilerootFile, because
		// ChangeOwnerGroupDialog needs that type.
		v.findViewById(R.id.changeownergroup).setVisibility(
				(file instanceof FilerootFile) ? View.VISIBLE : View.GONE);
		if (file instanceof FilerootFile)
			v.findViewById(R.id.changeownergroup).setOnClickListener(this);
	}

	/**
	 * For a directory, shows the du total and removes any long-click. For a file, shows the MD5 or
	 * the exception's message, and the long-click copies whichever text was shown. The button is
	 * hidden afterwards, so this runs once per view.
	 */
	private void computeMd5() {
		if (file.isDirectory()) {
			long size = file.du();
			md5Value.setText("SIZE:\n" + FileUtils.byteCountToDisplaySize(size));
			md5Value.setOnLongClickListener(null);
		} else {
			String md5;
			try {
				md5 = FileUtils.getMd5File(file);
			} catch (Exception e) {
				e.printStackTrace();
				md5 = e.getMessage();
			}
			md5Value.setText("MD5:\n" + md5);

			Md5LongClickListener olcl = new Md5LongClickListener(this, md5);
			md5Value.setOnLongClickListener(olcl);
		}
		md5.setVisibility(View.GONE);
	}

	/**
	 * On success the file is reloaded and both values are reset to the new mode before loadData
	 * re-checks the boxes. On failure only a toast is shown, the boxes keep their edits and Apply
	 * stays enabled.
	 */
	final void setPermisions() {
		if (file.chmod(actualPerms)) {
			file.reload();
			this.recPerms = this.actualPerms = file.getPermisions();
			loadData();
		} else {
			Toast.makeText(
					parent,
					parent.getString(R.string.unablechangepermissions,
							file.getName()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the action at once if no remount is needed. Otherwise it asks the user: BRICK wraps the
	 * action in mount(true) and mount(false), SAFE runs it without remounting, and CANCEL skips
	 * it. The action runs on the calling thread.
	 */
	static void CheckingRWAction(Activity parent, SMBFileroot file,
			final Runnable runnable) {
		final AutoRW_RO_Manager manager = new AutoRW_RO_Manager(null, null,
				file);

		if (manager.needsRemounting()) {
			new AutoRW_RO_Manager$Alert(parent) {
				@Override
				protected void onClick(AutoRW_RO_Manager$AlertResponse re) {
					switch (re) {
					case BRICK:
						manager.mount(true, parent);
						runnable.run();
						manager.mount(false, parent);
						break;
					case SAFE:
						runnable.run();
						break;
					case CANCEL:
						break;
					}
				}
			}.show();
		} else
			runnable.run();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Apply and MD5 are matched by their buttons' own ids, while the owner/group button is
		// matched by its resource id.
		if (id == apply.getId()) {
			CheckingRWAction(parent, file, new Runnable() {

				@Override
				public void run() {
					setPermisions();
				}
			});
		} else if (id == md5.getId()) {
			computeMd5();
		} else if (id == R.id.changeownergroup) {
			// The cast holds because this button is wired only when the file is a FilerootFile.
			new ChangeOwnerGroupDialog(this, parent, (FilerootFile) file)
					.show();
		}
	}
}
