/*
 * Random-access stream over several SMBFileroot parts read in order as one file. The total length
 * is summed once at construction, and all positioning goes through a single lazily created
 * JoinableStream. Name, path, root and network flag come from the first part.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;

public class JoinedRandomFileInputStream extends RandomInputStream {
	final SMBFileroot[] files;
	/**
	 * Copies the array element by element, so later changes to the caller's array do not reach
	 * this stream.
	 */
	private JoinedRandomFileInputStream(SMBFileroot[] filas) throws IOException {
		super(null);
		this.files = new SMBFileroot[filas.length];
		for (int i = 0 ; i < filas.length; i++) {
			this.files[i] = filas[i];
		}
		this.length = computeLength();

		this.resetStream(0);
	}
	
	/**
	 * Each element is cast to SMBFileroot, so any other element type fails with
	 * ClassCastException.
	 */
	private static SMBFileroot[] vectorToArray(Vector vector) {
		SMBFileroot [] files = new SMBFileroot[vector.size()];
		for (int i = 0; i  < vector.size(); i++) {
			files[i] = (SMBFileroot)vector.get(i);
		}
		return files;
	}

	public JoinedRandomFileInputStream(Vector vector) throws IOException {
		this(vectorToArray(vector));
	}

	private long computeLength() {
		long result = 0;
		for (int i = 0; i < this.files.length; i++) {
			result += this.files[i].getSize();
		}
		return result;
	}
	
	/**
	 * Fixed at construction; a part whose size changes later is not reflected.
	 */
	final long length;

	@Override
	public long length() {
		return this.length;
	}

	private JoinableStream stream = null;

	@Override
	protected InputStream getSeekedStream(InputStream arg0, long arg1)
			throws IOException {
		// A backward request resets the joined stream to offset 0 and skips forward; e.g. from pos
		// 300 a request for 120 resets and skips 120, while one for 400 skips 100.
		if (this.stream == null)
			this.stream = new JoinableStream(this);
		if (arg1 < this.stream.pos)
			this.stream.reset();
		this.stream.skip(arg1 - this.stream.pos);
		return this.stream;
	}

	@Override
	public RandomInputStream clonar() throws IOException {
		return new JoinedRandomFileInputStream(files);
	}
	
	private boolean isClosed;

	@Override
	protected boolean isClosed() {
		return this.isClosed;
	}

	@Override
	public String getEncodedPath() {
		return files[0].getEncodedPath();
	}

	@Override
	public SMBFileroot getRootFileroot() {
		return files[0];
	}

	@Override
	public String getName() {
		return files[0].getName();
	}

	@Override
	public boolean isNetworkStream() {
		return files[0].isNetworkFile();
	}
	@Override
	public final void close() throws IOException{
		super.close();
		if (!this.isClosed) {
			this.isClosed = true;
			if (this.stream != null)
				this.stream.close();
		}
		
	}
}
