/*
 * Confirms a delete by handing the file list, the current tab's directory and the remove-config
 * box state to filesModifier, then showing it. setDelete runs before show so the modifier holds
 * the job when it appears.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;

class scriptManagerActivity$17 implements DialogInterface.OnClickListener {
	private final scriptManagerActivity owner;
	private final ArrayList files;
	private final CheckBox removeConfig;

	scriptManagerActivity$17(final scriptManagerActivity owner, final ArrayList files, final CheckBox removeConfig) {
		this.owner = owner;
		this.files = files;
		this.removeConfig = removeConfig;

	}

	public void onClick(final DialogInterface dialog, final int id) {
		//Executer l'action
		this.owner.filesModifier.setDelete(this.files, this.owner.selectedPwdButton.dir, this.removeConfig.isChecked());
		this.owner.filesModifier.show();
	}
}
