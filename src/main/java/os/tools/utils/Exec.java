package os.tools.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * JNI helpers of the native library "smexec": local (AF_UNIX) sockets, raw descriptors and file
 * modes.
 */
public class Exec {

	private static boolean loaded = false;

	public static synchronized void ensureLoaded_native_Library() {
		if (!loaded) {
			System.loadLibrary("smexec");
			loaded = true;
		}
	}

	static {
		ensureLoaded_native_Library();
	}

	/** Creates a listening socket on path (an old file there is removed); -1 on error. */
	public static native int openfilesocket(String path);

	/** Accepts one connection; with flag 1 the listening socket is closed afterwards. */
	public static native int acceptfilesocket(int fd, int flag);

	/** Connects to a listening socket; -1 on error. */
	public static native int connectfilesocket(String path);

	/** Closes a listening socket and removes its file; 0 on success. */
	public static native int closefilesocket(int fd);

	/**
	 * Wraps fd. The descriptor handed out is a duplicate, so closing a Java stream made from it
	 * (which closes the descriptor on OpenJDK) leaves fd itself open.
	 */
	public static native FileDescriptor createFd(int fd);

	public static native void close(int fd);

	public static native void close(FileDescriptor fd);

	public static native byte[] toUTF8FromNative(String str);

	public static native int chmod(String path, int mode);

	/** st_mode of path, 0 when it cannot be read. */
	public static native int getmod(String path);

	/**
	 * Copies until EOF; writes hold the lock object when given. Returns 0 when done, 1 when the
	 * copying thread was interrupted (cancelled).
	 */
	@SneakyThrows(IOException.class)
	public static int copyStreams(InputStream in, OutputStream out, Object lock) {
		byte[] buff = new byte[65536];
		int n;
		while ((n = in.read(buff)) > 0) {
			if (Thread.currentThread().isInterrupted())
				return 1;
			synchronized (lock != null ? lock : buff) {
				out.write(buff, 0, n);
			}
		}
		out.flush();
		return 0;
	}

	/** Stream of a file this process cannot open (interim: the daemon side joins later). */
	public static class AttachedFileInputStream extends FileInputStream {
		public AttachedFileInputStream(String path) throws IOException {
			super(path);
		}
	}

	public static class AttachedFileOutputStream extends FileOutputStream {
		public AttachedFileOutputStream(String path) throws IOException {
			super(path);
		}
	}
}
