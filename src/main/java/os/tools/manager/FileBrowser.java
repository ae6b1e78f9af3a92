/*
 * Activity whose only content is a new FileBrowserFragment, returned to AuxFragmentActivity
 * through getFragmentInstance.
 */
package os.tools.manager;

import android.support.v4.app.Fragment;

import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.tools.scriptmanager.AuxFragmentActivity;

public final class FileBrowser extends AuxFragmentActivity
{
	@Override
	protected Fragment getFragmentInstance()
	{
		return new FileBrowserFragment();
	}
}
