/*
 * Click action for a file error: it asks the browser executor to reload its current view.
 */
package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

/**
 * @local
 */
final class ReloadOnCLickListener implements SMBFilerootException$onClickListener
{
	@Override
	public boolean onClick(FileBrowserExecutor fbexecutor)
	{
		fbexecutor.reload();
		return false;//No configurar otro
	}
}
