package os.devwom.smbrowserlibrary.base;

/**
 * The list adapter of a browser, as the browser's item clicks see it.
 */
public interface IFilerootAdapter {
	SMBFileroot getItem(int position);
	boolean getSelected(int position);
	/** Selects or unselects the item and redraws the list */
	void setSelectedNotify(int position, boolean selected);
}
