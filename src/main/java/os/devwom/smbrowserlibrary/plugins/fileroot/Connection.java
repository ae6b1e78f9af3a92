/*
 * Connection is an abstract front for one file-system backend: every final operation forwards its
 * arguments unchanged to the BaseConnection that the subclass returns from getBaseCon, and hands
 * back that backend's result or exception. The constructor also loads two localized messages, for
 * the disconnected and connecting states, into static fields shared by all instances. The static
 * getters read those fields, so they return null until the first Connection has been constructed.
 */
package os.devwom.smbrowserlibrary.plugins.fileroot;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

public abstract class Connection {

	/**
	 * Stays null until the first Connection is constructed, and it also marks whether the two
	 * messages have been loaded yet.
	 */
	private static String disconnectedException = null;
	private static String connectingException;

	protected Connection() {
		// Locking on the class means that when several Connections are built at once, only one
		// thread performs the load.
		synchronized (Connection.class) {
			// Only disconnectedException is tested, because both fields are assigned together
			// inside the same locked block.
			if (disconnectedException == null) {
				disconnectedException = StaticInterface.cmds.getContext()
						.getString(R.string.disconected);
				connectingException = StaticInterface.cmds.getContext().getString(
						R.string.connecting);
			}
		}
	}

	/**
	 * Unlike the other forwarding methods, this one is not final, so a subclass may add its own
	 * steps around the backend connect.
	 */
	public void connect(FileBrowserExecutor handler) throws SMBFilerootException {
		getBaseCon().connect(handler);
	}

	public final Object stat(String src) throws SMBFilerootException {
		return getBaseCon().stat(src);
	}

	/**
	 * Subclasses return a new Connection object.
	 */
	public abstract Connection clonar();

	public final Vector ls(String dir) {
		return getBaseCon().ls(dir);
	}

	public final void rm(String path) throws SMBFilerootException {
		getBaseCon().rm(path);
	}

	public final void rmdir(String path) throws SMBFilerootException {
		getBaseCon().rmdir(path);
	}

	public final void chmod(int permissions, String path) throws SMBFilerootException {
		getBaseCon().chmod(permissions, path);
	}

	public final void mkdir(String dir) throws SMBFilerootException {
		getBaseCon().mkdir(dir);
	}

	public final String getConInfo() {
		return getBaseCon().getConInfo();
	}

	public final boolean rename(String from, String to) {
		return getBaseCon().rename(from, to);
	}

	public final boolean symlink(String file, String link) {

		return getBaseCon().symlink(file, link);
	}

	public final InputStream getInputStream(String path) {
		return getBaseCon().getInputStream(path);
	}

	public final OutputStream getOutputStream(String path, long offset,
			Object o) {
		return getBaseCon().getOutputStream(path, offset, o);
	}

	public final void disconnect() {
		getBaseCon().disconnect();
	}

	/**
	 * Each forwarding method calls this on every invocation, so the subclass decides which backend
	 * serves each call.
	 */
	protected abstract BaseConnection getBaseCon();

	public final void checkConnected() throws SMBFilerootException {
		getBaseCon().checkConnected();
	}

	/**
	 * Returns the target link real path.
	 */
	public final String readLink(String path) {

		return getBaseCon().readLink(path);
	}

	/**
	 * 
	 * @return error string descripcion of disconnected exception.
	 */
	public static String getDisconnectedException() {
		// Returns null if no Connection has been constructed yet.
		return disconnectedException;
	}

	public static String getConnectingException() {
		return connectingException;
	}

	/**
	 * Contract that each backend fulfils; Connection adds no logic of its own on top of these
	 * calls.
	 */
	public interface BaseConnection {
		public void connect(FileBrowserExecutor handler) throws SMBFilerootException;

		public abstract Object stat(String src) throws SMBFilerootException;

		public abstract Vector ls(String dir);

		public abstract void rm(String path) throws SMBFilerootException;

		public abstract void rmdir(String path) throws SMBFilerootException;

		public abstract void chmod(int permissions, String path) throws SMBFilerootException;

		public abstract void mkdir(String dir) throws SMBFilerootException;

		public abstract String getConInfo();

		public abstract boolean rename(String from, String to);

		public abstract boolean symlink(String file, String link);

		public abstract InputStream getInputStream(String path);

		public abstract OutputStream getOutputStream(String path, long offset,
				Object o);

		public abstract void disconnect();

		public abstract void checkConnected() throws SMBFilerootException;

		/**
		 * Returns the target link real path.
		 */
		public abstract String readLink(String path);

	}
}
