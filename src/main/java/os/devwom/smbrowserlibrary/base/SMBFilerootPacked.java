package os.devwom.smbrowserlibrary.base;

/**
 * A file root inside an archive (zip, tar, yaffs2...).
 */
public interface SMBFilerootPacked extends SMBFileroot {
	/** @return the archive file holding this entry, or null when the archive is not a file (http) */
	SMBFileroot getRootFile();
	/** @return the encoded path (uri) of the archive */
	String getRootEncodedPath();
	/** @return how much of the archive has been read, per thousand */
	int getMaxReadedPerThousand();
}
