/*
 * Formats byte counts for display and computes md5 sums, either from a stream the caller keeps or
 * from a file the class opens and closes itself. The file variants catch read errors and return
 * null, and the result is the digest converted by Misc.getHex.
 */
package os.devwom.smbrowserlibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * File sizes for display and md5 sums.
 */
public class FileUtils {
	private static final long ONE_KB = 1024;
	private static final long ONE_MB = ONE_KB * ONE_KB;
	private static final long ONE_GB = ONE_KB * ONE_MB;

	/**
	 * @return the size in whole bytes, KB, MB or GB, e.g. 2048 gives "2 KB"
	 */
	public static String byteCountToDisplaySize(long size) {
		// Units truncate to whole numbers: 1536 gives "1 KB", 1048575 gives "1023 KB", and
		// negative sizes end as bytes.
		if (size / ONE_GB > 0) return size / ONE_GB + " GB";
		if (size / ONE_MB > 0) return size / ONE_MB + " MB";
		if (size / ONE_KB > 0) return size / ONE_KB + " KB";
		return size + " bytes";
	}

	/**
	 * @return the md5 digest of the stream; the stream is read to its end, not closed
	 */
	public static byte[] computeMd5Sum(InputStream is) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this checked exception is only rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
		byte[] buf = new byte[8192];
		int n;
		// Reads 8 KB chunks until read gives no more bytes.
		while ((n = is.read(buf)) > 0) {
			md.update(buf, 0, n);
		}
		return md.digest();
	}

	/**
	 * @return the md5 of the file, or null when it can not be read
	 */
	public static String getMd5File(File file) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it also gives null.
			return getMd5Closing(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the md5 of the file, or null when it can not be read
	 */
	public static String getMd5File(SMBFileroot file) {
		try {
			// An independent stream, so this read does not disturb other readers of the file root.
			return getMd5Closing(file.getIndependentInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Closes the stream in finally, even when reading fails.
	 */
	private static String getMd5Closing(InputStream is) throws IOException {
		try {
			return Misc.getHex(computeMd5Sum(is));
		} finally {
			is.close();
		}
	}
}
