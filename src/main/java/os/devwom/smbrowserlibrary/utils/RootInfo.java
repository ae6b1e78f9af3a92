package os.devwom.smbrowserlibrary.utils;

/**
 * Information about the file system holding a file root.
 */
public interface RootInfo {
	/** @return a short text for the path bar, e.g. "RO ext4" */
	String getInfo();
	/** @return used space per thousand */
	int getUsedPerThousand();
	/** @return total space in bytes */
	long getSize();
	/** @return used space in bytes */
	long getUsed();
	/** @return available space in bytes */
	long getAvailable();
}
