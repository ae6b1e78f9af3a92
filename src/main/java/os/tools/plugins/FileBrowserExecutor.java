package os.tools.plugins;

/**
 * Class to be implemented by browser (FileBrowserActivity or others).
 *
 */
@Deprecated
public interface FileBrowserExecutor extends os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor{

	/**
	 * callback created for backwards compatibility
	 * 
	 * Used by the plugin to get notifications from the activity/service.
	 *
	 */
	public abstract interface onActivityResultListener extends os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor.onActivityResultListener{
		
	}

}
