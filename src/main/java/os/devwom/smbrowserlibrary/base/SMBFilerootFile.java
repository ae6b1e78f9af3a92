package os.devwom.smbrowserlibrary.base;

/**
 * A file root on the local file system.
 */
public interface SMBFilerootFile extends SMBFileroot {
	/** @return the real path with every link resolved */
	String getResolvedRealpath();
}
