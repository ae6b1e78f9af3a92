/*
 * Runs on the Handler's thread after ChangeOwnerGroupDialog's worker thread has built the lists.
 * It loads the name lists into the drop-downs, sets the labels, and puts the current numeric ids
 * into the text fields. It then selects the file's current entries and only at the end connects
 * both apply buttons to the dialog's onClick.
 */
package os.tools.plugins;

import android.widget.EditText;
import android.widget.TextView;

import os.tools.scriptmanager.R;
import os.tools.widgets.DWDropDown;

class OwnerGroupSetup implements Runnable {
	final int fileUID;
	final int fileGID;
	/**
	 * Positions of the file's current uid and gid in the dialog's lists. They are never -1,
	 * because the dialog inserts the bare number at index 0 when no entry matched.
	 */
	final int fileUIDIdxFinal;
	final int fileGIDIdxFinal;
	final ChangeOwnerGroupDialog dialog;

	OwnerGroupSetup(ChangeOwnerGroupDialog dialog, int fileUID, int fileGID,
			int fileUIDIdxFinal, int fileGIDIdxFinal) {
		this.dialog = dialog;
		this.fileUID = fileUID;
		this.fileGID = fileGID;
		this.fileUIDIdxFinal = fileUIDIdxFinal;
		this.fileGIDIdxFinal = fileGIDIdxFinal;
	}

	@Override
	public void run() {
		((DWDropDown) dialog.v.findViewById(R.id.users))
				.setItems(dialog.users);
		((DWDropDown) dialog.v.findViewById(R.id.groups))
				.setItems(dialog.groups);

		((TextView) dialog.v.findViewById(R.id.user)).setText(R.string.user);
		((TextView) dialog.v.findViewById(R.id.group)).setText(R.string.group);
		((EditText) dialog.v.findViewById(R.id.userid)).setText(""
				+ fileUID);
		((EditText) dialog.v.findViewById(R.id.groupid)).setText(""
				+ fileGID);

		((DWDropDown) dialog.v.findViewById(R.id.users))
				.setSelectedPosition(fileUIDIdxFinal);
		((DWDropDown) dialog.v.findViewById(R.id.groups))
				.setSelectedPosition(fileGIDIdxFinal);

		// Click listeners are attached last, so an apply button cannot fire before the id fields
		// hold the file's current values.
		dialog.v.findViewById(R.id.applyuserid).setOnClickListener(dialog);
		dialog.v.findViewById(R.id.applygroupid).setOnClickListener(dialog);
	}
}
