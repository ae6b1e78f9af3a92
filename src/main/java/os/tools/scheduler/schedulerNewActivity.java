/*
 * Supplies AuxFragmentActivity with a schedulerNewActivityFragment that holds this activity.
 */
package os.tools.scheduler;

import android.support.v4.app.Fragment;

import os.tools.scriptmanager.AuxFragmentActivity;

public class schedulerNewActivity extends AuxFragmentActivity {

	@Override
	protected Fragment getFragmentInstance() {
		return new schedulerNewActivityFragment(this);
	}
}
