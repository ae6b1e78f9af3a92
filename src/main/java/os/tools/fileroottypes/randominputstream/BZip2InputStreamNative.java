/*
 * Decompresses bzip2 data through native functions keyed by an integer handle that init returns
 * for the source stream. Reads and skips go to the native side while pos counts the decompressed
 * bytes consumed. reset rewinds to the start, and the native state is released only in finalize,
 * since close does nothing.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.InputStream;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;

/**
 * <p>Clase para conseguir descomprimir un BZip2</p>
 *
 */
class BZip2InputStreamNative extends InputStream {

	private static final String LOG_TAG = BZip2InputStreamNative.class.getName();
	
	/**
	 * Native handle given to every native call of this instance.
	 */
	private final int id;

	/**
	 * Offset into the decompressed data; BZip2RandomInputStream compares it to decide between
	 * skipping forward and resetting.
	 */
	long pos;
	
	private static native int init(RandomInputStream fileInputStream);
	private static native void finalize(int id);
	private static native int read(int id, byte[] buffer, int off, int len);
	private static native long skip(int id, long off);
	private static native void reset(int id);

	public BZip2InputStreamNative(RandomInputStream fileInputStream) {
		this.id = init(fileInputStream);
		pos = 0;
	}
	
	@Override
	public final int read() {
		int ret;
		byte[] buffer = new byte[1];
		ret = read(buffer, 0, 1); 
		// Masking maps the byte to 0..255, so a 0xFF byte is not taken for the -1 end marker.
		return (ret != -1) ? (buffer[0]& 0xff): ret;
	}

	@Override
	public int read(byte[] buffer, int off, int len) {
			int result = read(this.id, buffer, off, len);
			// A negative result marks the end and must not move pos backwards.
			int i = ((result > 0)? result: 0);
			pos += i;
			return result;
	}

	@Override
	public long skip(long n) {
		long result = skip(this.id, n);
		pos += result;
		return result;
	}

	/**
	 * Frees up all native resources used by this stream.
	 */
	@Override
	protected void finalize() throws Throwable {
		finalize(this.id);
		super.finalize();
	}
	
	/**
	 * Empty, so the owning random stream can keep reusing this decompressor through reset and
	 * skip.
	 */
	@Override
	public final void close() {
	}
	/**
	 * Clears pos together with the native state so both again refer to offset 0.
	 */
	public synchronized void reset() {
		pos = 0;
		reset(this.id);
	}
}
