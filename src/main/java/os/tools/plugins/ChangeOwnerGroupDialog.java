/*
 * Lets the user change a FilerootFile's owner and group by numeric id. The constructor inflates
 * the layout and starts a background thread. That thread fills the shared name lists and their
 * parallel id lists, finds where the file's current uid and gid sit in them, and wires the
 * drop-downs to copy the picked id into the text fields. It then posts an OwnerGroupSetup to a
 * Handler made on the constructing thread, which loads the widgets. Apply clicks come back to
 * onClick, which runs chown or chgrp through propertiesSMFileroot.CheckingRWAction and refreshes
 * the properties view.
 */
package os.tools.plugins;

import android.app.Activity;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.utils.Users;
import os.tools.widgets.DWDropDown;

class ChangeOwnerGroupDialog extends FloatingDialogBuilder implements
		OnClickListener {
	/**
	 * Parallel lists: the name at index i in users belongs to the id at index i in usersId, and
	 * the same holds for groups and groupsId, so every add or insert must touch both lists of a
	 * pair.
	 */
	final List<String> users = new ArrayList<String>(), groups = new ArrayList<String>();
	final List<Integer> usersId = new ArrayList<Integer>(), groupsId = new ArrayList<Integer>();
	final propertiesSMFileroot fileroot;
	final View v;
	final FilerootFile file;

	public ChangeOwnerGroupDialog(propertiesSMFileroot fileroot, Activity activity,
			final FilerootFile file) {
		super(activity);
		this.fileroot = fileroot;

		v = activity.getLayoutInflater().inflate(R.layout.ownergroupdialog,
				null);

		setPositiveButton(R.string.done, null);

		this.file = file;

		setView(v);

		// The Handler is bound to the thread running the constructor, so the posted
		// OwnerGroupSetup runs there and not on the worker thread.
		final Handler handler = new Handler();

		(new Thread() {
			public void run() {
				// A null owner or group name throws inside the worker thread. The lists then stay
				// unfilled and OwnerGroupSetup is never posted.
				if (file.getUid() == null)
					throw new RuntimeException("NULL for "
							+ file.getRealPath());
				if (file.getGid() == null)
					throw new RuntimeException("NULL for "
							+ file.getRealPath());

				int fileUID = Process.getUidForName(file.getUid());
				int fileGID = Process.getGidForName(file.getGid());

				// -1 means the file's id has not been matched yet. Only the first match is kept,
				// so a repeated id later in the lists does not move the selection.
				int fileUIDIdx = -1;
				int fileGIDIdx = -1;

				// These counters always equal the current list sizes, so a counter read before an
				// add is the index that entry will get.
				int usersIdx = 0;
				int groupsIdx = 0;

				final PackageManager pm = activity.getPackageManager();
				final List<ApplicationInfo> apps = pm
						.getInstalledApplications(PackageManager.GET_META_DATA);

				// Probes ids 0 to 9999 for known user and group names. Each name found is appended
				// together with its id, keeping both lists of a pair aligned.
				for (int i = 0; i < 10000; i++) {
					String uname = Users.getuidnam(i);
					if (uname != null) {
						if (fileUIDIdx == -1 && i == fileUID)
							fileUIDIdx = usersIdx;
						usersIdx++;
						users.add(uname);
						usersId.add(i);
					}
					String gname = Users.getgidnam(i);
					if (gname != null) {
						if (fileGIDIdx == -1 && i == fileGID)
							fileGIDIdx = groupsIdx;
						groupsIdx++;
						groups.add(gname);
						groupsId.add(i);
					}
				}

				// Sorts installed apps by label, ignoring case, so app entries follow the named
				// system ids in alphabetical order. The labels are reloaded on every comparison.
				final Comparator cmp = new Comparator<ApplicationInfo>() {

					@Override
					public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
						return lhs.loadLabel(pm).toString()
								.compareToIgnoreCase(rhs.loadLabel(pm).toString());
					}
				};
				Collections.sort(apps, cmp);
				// Every installed app adds a user entry labelled with its app name under its uid,
				// so the same uid can appear more than once in the list.
				for (ApplicationInfo info : apps) {
					String name = info.loadLabel(pm).toString();
					if (fileUIDIdx == -1 && info.uid == fileUID)
						fileUIDIdx = usersIdx;
					usersIdx++;
					users.add(name);
					usersId.add(info.uid);
					
					// If the app's gid equals its uid, the app label is used as the group name.
					// Otherwise the gid's own name is added, but only when the gid is non-negative
					// and has a name.
					int gid = Users.getgid(info.uid);
					if (info.uid == gid)
					{
						if (fileGIDIdx == -1 && info.uid == fileGID)
							fileGIDIdx = groupsIdx;
						groupsIdx++;
						
						groups.add(name);
						groupsId.add(info.uid);
					}
					else
					{
						if (gid >= 0)
						{
							String gNam = Users.getgidnam(gid);
							if (gNam != null)
							{
								if (fileGIDIdx == -1 && info.uid == fileGID)
									fileGIDIdx = groupsIdx;
								groupsIdx++;
								
								groups.add(gNam);
								groupsId.add(gid);
							}
						}
					}
				}

				// If the file's uid was never matched, its bare number is inserted at index 0 and
				// selected. For example, an unnamed uid 1234 becomes entry "1234" at position 0.
				// The index was -1, so no earlier position is shifted.
				if (fileUIDIdx < 0) {
					users.add(0, "" + fileUID);
					usersId.add(0, fileUID);
					fileUIDIdx = 0;
				}

				if (fileGIDIdx < 0) {
					groups.add(0, "" + fileGID);
					groupsId.add(0, fileGID);
					fileGIDIdx = 0;
				}

				((DWDropDown) v.findViewById(R.id.users))
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							// Ignores the position argument and looks up usersId by the
							// drop-down's selected position, then writes that id into the userid
							// field.
							@Override
							public void onItemClick(AdapterView av, View view,
									int position, long id) {
								((EditText) v.findViewById(R.id.userid))
										.setText(""
												+ usersId
														.get(((DWDropDown) v
																.findViewById(R.id.users))
																.getSelectedPosition()));
							}
						});

				((DWDropDown) v.findViewById(R.id.groups))
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							// Does the same for groups: the selected position indexes groupsId,
							// and the id goes into the groupid field.
							@Override
							public void onItemClick(AdapterView av, View view,
									int position, long id) {
								((EditText) v.findViewById(R.id.groupid))
										.setText(""
												+ groupsId
														.get(((DWDropDown) v
																.findViewById(R.id.groups))
																.getSelectedPosition()));
							}
						});

				// Hands the resolved ids and list positions to the Handler's thread, where the
				// widgets are filled.
				handler.post(new OwnerGroupSetup(ChangeOwnerGroupDialog.this,
						fileUID, fileGID, fileUIDIdx, fileGIDIdx));
			}
		}).start();
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.applyuserid:
		case R.id.applygroupid:
			// Both apply buttons pass through CheckingRWAction, which may ask about remounting
			// first. The Runnable then switches on the clicked view's id a second time.
			propertiesSMFileroot.CheckingRWAction(fileroot.parent, file,
					new Runnable() {

						@Override
						public void run() {
							switch (view.getId()) {
							case R.id.applyuserid:
								try {
									// Text that is not an integer only shows the invalidid toast,
									// and the file is left untouched.
									int id = Integer.parseInt(((EditText) v
											.findViewById(R.id.userid))
											.getText().toString());
									if (!file
											.chown(
													id,
													((CheckBox) v
															.findViewById(R.id.recursive))
															.isChecked()))
										Toast.makeText(getContext(),
												R.string.error,
												Toast.LENGTH_SHORT).show();
									// Runs after both success and failure, so the owner and group
									// labels show what the file now reports.
									file.reload();
									fileroot.updateOwnerGroup();
								} catch (NumberFormatException e) {
									Toast.makeText(getContext(),
											R.string.invalidid,
											Toast.LENGTH_SHORT).show();
								}
								break;
							case R.id.applygroupid:
								try {
									// Same flow as the user branch, reading groupid and calling
									// chgrp with the recursive flag.
									int id = Integer
											.parseInt(((EditText) v
													.findViewById(R.id.groupid))
													.getText().toString());
									if (!file
											.chgrp(
													id,
													((CheckBox) v
															.findViewById(R.id.recursive))
															.isChecked()))
										Toast.makeText(getContext(),
												R.string.error,
												Toast.LENGTH_SHORT).show();
									file.reload();
									fileroot.updateOwnerGroup();
								} catch (NumberFormatException e) {
									Toast.makeText(getContext(),
											R.string.invalidid,
											Toast.LENGTH_SHORT).show();
								}
								break;
							}
						}
					});
			break;
		}
	}
}
