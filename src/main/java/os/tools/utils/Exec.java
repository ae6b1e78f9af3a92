/*
 * Wraps the native smexec library for local sockets, descriptors and file modes, loading it once.
 * copyStreams pumps one stream into another, optionally reporting progress or serialising writes
 * under a shared lock. The attached streams reach files this process cannot open: each makes a
 * fresh fifo, asks the daemon to copy between the fifo and the target path, and exposes the fifo
 * as an ordinary stream; close waits for the daemon and turns a nonzero exit into an IOException.
 */
package os.tools.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.tools.main.SManagerApp;

/**
 * JNI helpers of the native library "smexec": local (AF_UNIX) sockets, raw descriptors and file
 * modes.
 */
public class Exec {

	/**
	 * Guarded by the class lock in ensureLoaded_native_Library, so the library is loaded at most
	 * once even when callers race the static initializer.
	 */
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

	/** Wraps fd (closing a Java stream made from it closes fd on OpenJDK, not on Android). */
	public static native FileDescriptor createFd(int fd);

	public static native void close(int fd);

	/** Closes the descriptor (a thread blocked reading it wakes up) and marks it closed. */
	public static native void close(FileDescriptor fd);

	public static native byte[] toUTF8FromNative(String str);

	public static native int chmod(String path, int mode);

	/** st_mode of path, 0 when it cannot be read. */
	public static native int getmod(String path);

	/**
	 * Copies until EOF. A ProgressStatus given as third argument hears of every block copied;
	 * another object is a lock held while writing. Returns 0 when done, 1 when the copying thread
	 * was interrupted (cancelled).
	 */
	@SneakyThrows(IOException.class)
	public static int copyStreams(InputStream in, OutputStream out, Object lock) {
		byte[] buff = new byte[65536];
		ProgressStatus progress = lock instanceof ProgressStatus ? (ProgressStatus) lock : null;
		int n;
		while ((n = in.read(buff)) > 0) {
			// Interruption is checked only after a block has been read, so a thread blocked in
			// read is not cancelled until data or end of stream arrives; the output is then left
			// unflushed.
			if (Thread.currentThread().isInterrupted())
				return 1;
			// With a plain lock object, writes are serialised on it; with a ProgressStatus or
			// null, the local buffer is used, which no other thread shares, so no real exclusion
			// happens.
			synchronized (lock != null && progress == null ? lock : buff) {
				out.write(buff, 0, n);
			}
			if (progress != null)
				progress.incDataCopied(n);
		}
		out.flush();
		return 0;
	}

	private static int fifoCount = 0;

	private static synchronized String newFifo() throws IOException {
		// The counter makes names unique within the process, e.g. the third fifo gets suffix 2;
		// any stale file with that name is deleted before mkfifo.
		String fifo = SManagerApp.getContext().getFilesDir().getParent() + "/.fifo_att" + (fifoCount++);
		new File(fifo).delete();
		if (SMDaemon.mkfifo(fifo) != 0)
			throw new IOException("Unable create fifo " + fifo);
		return fifo;
	}

	/** Ends the daemon's copy and removes the fifo; a failed copy becomes an IOException. */
	private static void endAttached(SMDaemon$BgCommand bg, String fifo, String path) throws IOException {
		int ret = bg.waitExit();
		new File(fifo).delete();
		if (ret != 0)
			throw new IOException("Unable access " + path);
	}

	/** Reads a file this process cannot open: the daemon copies it ("dc") into a fifo. */
	public static class AttachedFileInputStream extends InputStream {
		private final SMDaemon$BgCommand bg;
		private final String fifo;
		private final String path;
		private final FileInputStream in;

		public AttachedFileInputStream(String path) throws IOException {
			this.path = path;
			fifo = newFifo();
			bg = new SMDaemon$BgCommand();
			// The daemon is told to copy before the fifo is opened, since opening a fifo for
			// reading blocks until a writer opens the other end.
			bg.sendCommand("dc", path, fifo);
			in = new FileInputStream(fifo);
		}

		public int read() throws IOException {
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		public void close() throws IOException {
			in.close();
			endAttached(bg, fifo, path);
		}
	}

	/** Writes a file this process cannot open: the daemon copies a fifo into it ("dc"). */
	public static class AttachedFileOutputStream extends OutputStream {
		private final SMDaemon$BgCommand bg;
		private final String fifo;
		private final String path;
		private final FileOutputStream out;

		public AttachedFileOutputStream(String path) throws IOException {
			this.path = path;
			fifo = newFifo();
			bg = new SMDaemon$BgCommand();
			bg.sendCommand("dc", fifo, path);
			out = new FileOutputStream(fifo);
		}

		public void write(int b) throws IOException {
			out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		public void close() throws IOException {
			// Closing the write end first gives the daemon end of file, so its copy can finish
			// before waitExit.
			out.close();
			endAttached(bg, fifo, path);
		}
	}
}
