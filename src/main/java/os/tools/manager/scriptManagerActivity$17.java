package os.tools.manager;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Confirmation for deleting the given files in the current tab's directory. The checkbox also asks
 * to remove their config.
 */
class scriptManagerActivity$17 implements DialogInterface.OnClickListener {
	private final scriptManagerActivity this$0;
	private final ArrayList files;
	private final CheckBox removeConfig;

	scriptManagerActivity$17(final scriptManagerActivity this$0, final ArrayList files, final CheckBox removeConfig) {
		this.this$0 = this$0;
		this.files = files;
		this.removeConfig = removeConfig;

	}

	public void onClick(final DialogInterface dialog, final int id) {
		//Executer l'action
		this.this$0.filesModifier.setDelete(this.files, this.this$0.selectedPwdButton.dir, this.removeConfig.isChecked());
		this.this$0.filesModifier.show();
	}
}
