/*
 * Callback that receives the executor when an error is long-clicked.
 */
package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

public interface SMBFilerootException$onLongClickListener {
	public boolean onLongClick(FileBrowserExecutor exParam);
}
