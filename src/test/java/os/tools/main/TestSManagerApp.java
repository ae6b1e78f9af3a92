/*
 * Extends app start-up by copying the smd and smc raw resources into a bin folder under this
 * test's own data folder.
 */
package os.tools.main;

import os.tools.scriptmanager.R;
import os.tools.utils.Unpacker;

/**
 * The application under test (robolectric.properties). The app installs smd and smc into its data
 * folder once per process (FilerootFile.initFilerrot), but Robolectric gives every test another data
 * folder: a daemon first started in a later test would find no smd. Each test gets its copy here.
 */
public class TestSManagerApp extends SManagerApp {
	@Override
	public void onCreate() {
		super.onCreate();
		// The parent of the files folder is the app's data folder, where bin is created.
		String dir = getFilesDir().getParent();
		Unpacker.checkDirs(dir, new String[] {"bin"});
		Unpacker.copyFile(this, dir + "/bin/smd", R.raw.smd);
		Unpacker.copyFile(this, dir + "/bin/smc", R.raw.smc);
	}
}
