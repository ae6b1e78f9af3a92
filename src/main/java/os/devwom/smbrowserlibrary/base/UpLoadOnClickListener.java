/*
 * Moves the browser one level up. It picks the parent of the current entry and asks the executor
 * to read that directory.
 */
package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

final class UpLoadOnClickListener implements SMBFilerootException$onClickListener {
	@Override
	public boolean onClick(FileBrowserExecutor mFileBrowserExecutor) {
		SMBFileroot server = mFileBrowserExecutor.getCurrentSMBFileroot();
		SMBFileroot parentFile = null;
		// A non-root entry simply goes to its own parent.
		if (!server.isRoot()){
			parentFile = server.getParentFile();
		}
		else if (server instanceof SMBFilerootPacked){
			// At a root that is packed, the parent of its root file is used when one exists.
			// Otherwise the current entry's parent is used.
			SMBFileroot rootFile = ((SMBFilerootPacked)server).getRootFile();
			if (rootFile!=null){
				parentFile = rootFile.getParentFile();
			}
			else{
				parentFile = server.getParentFile();
			}
		}
		else{
			parentFile = server.getParentFile();
		}
		mFileBrowserExecutor.readDirectory(parentFile);
		return false;
	}
}; // UpLoadOnClickListener
