/*
 * Supplies extra file-browser icons: a file whose real path matches a configured script in folder
 * pwd gets the script icon chosen by that script's record flags. Script names and their flags are
 * cached in parallel by index. The cache is reloaded lazily whenever configScriptDB's
 * last-modification stamp differs from the stored one.
 */
package os.tools.main;

import android.graphics.Bitmap;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.FilerootAdapter;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.scriptsAdapter;

class UpdateIcons implements FilerootAdapter.ExtraIcons {
	
	String pwd;
	private ArrayList scripts;
	private int [] flags;
	private long lastModification;
			
	UpdateIcons(String pwd) {
		this.pwd = pwd;
		// Adding 1 makes the stamp mismatch on the first getIcon call, which forces the initial
		// load; scripts stays null until then.
		lastModification = configScriptDB.getLastModification()+1;
	}
	
	private void upgradeScriptsOnFolder() {
		lastModification = configScriptDB.getLastModification();
		if (pwd != null)
			scripts = configScriptDB.getAllScriptNames(SManagerApp.getContext(), pwd);
		else
			scripts = new ArrayList();
		// flags[i] belongs to scripts.get(i), and getIcon relies on that shared index.
		flags = new int[scripts.size()];
		configScriptDB db = new configScriptDB(SManagerApp.getContext());
		for (int i=0; i < flags.length; i++) {
			flags[i] = db.getRecordFlags((String)scripts.get(i));
		}
	}
	private Bitmap getIcon(SMBFileroot fileroot, boolean link) {
		if (configScriptDB.getLastModification() != lastModification) {
			upgradeScriptsOnFolder();
		}
		int i = 0;
		// A linear scan by real path. It returns null when no script matches, which is always the
		// case when pwd is null and the list is empty.
		for (String script: (ArrayList<String>)scripts) {
			if (script.equals(fileroot.getRealPath())) {
				return scriptsAdapter.getIcon(flags[i], link);
			}
			i++;
		}
		return null;
	}
	@Override
	public Bitmap updateIconLink(SMBFileroot fileroot) {
		return getIcon(fileroot, true);
	}

	@Override
	public Bitmap updateIcon(SMBFileroot fileroot) {
		return getIcon(fileroot, false);
	}

}
