package os.devwom.smbrowserlibrary.base;

/**
 * Preference keys and host-implemented settings, reached through StaticInterface.pref. SMFragment
 * compares MOD_HIDENAVIGATIONBUTTONS against changed keys to resize its toolbar. As an interface
 * field, SMB_MIN_BROWSER_SIZE is implicitly public static final even without the final keyword.
 * The getters, setters and toggleGridMode are implemented by the host, not here.
 */
public interface StaticInterface$PreferencesInterface{
	public static final String MOD_HIDENAVIGATIONBUTTONS = "hidenavigationbuttons";

	public static final String SMB_BROWSER_ZOOM = "browser_zoom2";
	public static final String SMB_GRIDLIST = "gridlist";
	public static final String SMB_SHOWUSEBAR = "showusebar";
	public static final String SMB_SHOWCLOSE = "showclose";
	public static int SMB_MIN_BROWSER_SIZE = -20;


	public abstract String getBaseDir();

	public abstract boolean getCaseSensitiveOrder();

	public abstract boolean getGridMode();
	public abstract String getDefaultEditor();
	public abstract boolean getHideLsInfo();
	public abstract boolean getShowToolBar();
	public abstract boolean getShowUseBar();
	public abstract void toggleGridMode();
	public abstract boolean getShowSeInfo();
	public abstract boolean getShowthumbnail();
	public abstract int getBrowserZoom();
	public abstract void setBookmarksOnNewBrowse(boolean b);
	public abstract boolean getBookmarksOnNewBrowse();
	public abstract void setShowToolBar(boolean b);
	public abstract boolean hideNavigationButtons();
	public abstract boolean getShowClose();
}
