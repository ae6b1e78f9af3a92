/*
 * Create dialog. The text is first tried as a URL and, if it parses, createFromURL handles it.
 */
package os.tools.manager;

import java.net.MalformedURLException;
import java.net.URL;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.widgets.InputDialog;

class scriptManagerActivity$19 extends InputDialog {
	final scriptManagerActivity owner;
	
	scriptManagerActivity$19(final scriptManagerActivity owner, final SMFragment fragment, final int resTitle, final int resMessage, final boolean option) {
		super(fragment, resTitle, resMessage, option);
		this.owner = owner;
	}
	
	protected boolean OnOKAction(final String text) {
		boolean createFile = false;
		try {
			//Create from url?
			final URL create = new URL(text);
			createFile = this.owner.createFromURL(create);
		} catch (MalformedURLException mue) {
			// If new URL throws, the text is taken as a plain name. For example, "myscript.sh" has
			// no protocol, so a file of that name is made in the current tab's directory with a
			// shell interpreter line as its content. The returned boolean comes from whichever
			// call ran.
			final SMBFileroot currentPwd = this.owner.selectedPwdButton.dir;
			createFile = this.owner.executeCreateFileDir(currentPwd, text, false, "#!/system/bin/sh\n");
		}
		
		return createFile;
	}
}
