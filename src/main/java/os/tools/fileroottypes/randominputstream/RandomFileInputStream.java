/*
 * Seekable input stream over a RandomAccessFile. When the stream opens the file from a File or a
 * path it uses read-only mode, while the third constructor wraps a file opened by the caller.
 * Reads delegate directly to the file, and skip and seek move its file pointer.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import os.devwom.smbrowserlibrary.randominputstream.SeekableInputStream;

public class RandomFileInputStream extends SeekableInputStream {

	private RandomAccessFile file = null;
	
	public RandomFileInputStream(File file) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, "r");
	}

	/**
	 * Takes the given file as is; close on this stream closes it.
	 */
	public RandomFileInputStream(RandomAccessFile randomAccessFile) {
		this.file = randomAccessFile;
	}

	public RandomFileInputStream(String filePath) throws FileNotFoundException {
		this.file = new RandomAccessFile(filePath, "r");
	}

	@Override
	public int read() throws IOException {
		int result = this.file.read();
		return result;
	}

	@Override
	public void close() throws IOException {
		this.file.close();
	}

	@Override
	public long skip(long n) throws IOException {
		long pos = this.file.getFilePointer();
		this.file.seek(pos + n);
		return this.file.getFilePointer() - pos;
	}

	@Override
	public void seek(long pos) throws IOException {
		this.file.seek(pos);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return this.file.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return this.file.read(b, off, len);
	}



}
