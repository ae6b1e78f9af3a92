/*
 * Hosts a scriptsLauncherActivityFragment, handing it this activity so the fragment can send
 * broadcasts and launch the console.
 */
package os.tools.filterscript;

import android.support.v4.app.Fragment;

import os.tools.scriptmanager.AuxFragmentActivity;

public class scriptsLauncherActivity extends AuxFragmentActivity {
	@Override
	protected Fragment getFragmentInstance() {
		return new scriptsLauncherActivityFragment(this);
	}
}
