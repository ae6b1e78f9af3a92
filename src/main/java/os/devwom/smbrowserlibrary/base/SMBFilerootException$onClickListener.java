/*
 * Callback that receives the executor when an error is clicked.
 */
package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

public interface SMBFilerootException$onClickListener {
	public boolean onClick(FileBrowserExecutor exParam);
}
