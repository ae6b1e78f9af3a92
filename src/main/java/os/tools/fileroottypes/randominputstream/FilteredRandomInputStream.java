/*
 * Base for random-access streams that read through a filter such as decompression over another
 * RandomInputStream. A subclass supplies getFilteredStream, which returns a stream positioned at a
 * requested offset, and getNewObject, which wraps a cloned source. Metadata and closed state come
 * from the source stream.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;

public abstract class FilteredRandomInputStream extends RandomInputStream {
	private final RandomInputStream stream;
	protected abstract RandomInputStream getNewObject(
			RandomInputStream newStream) throws IOException;

	protected FilteredRandomInputStream(RandomInputStream stream)
			throws IOException {
		// The source is stored before resetStream(0) so that the filtered view starts at offset 0
		// with its source already in place.
		super(null);
		this.stream = stream;
		this.resetStream(0);
	}

	protected abstract InputStream getFilteredStream(RandomInputStream stream,
			long pos);

	@Override
	public final long length() {
		return this.stream.length();
	}

	/**
	 * Position in the raw source rather than in the filtered data.
	 */
	public final long getUnfilteredFilePointer() {
		return stream.getFilePointer();
	}

	@Override
	protected final InputStream getSeekedStream(InputStream actualStream,
			long skip) {
		return getFilteredStream(stream, skip);
	}

	private volatile boolean isClosed = false;

	/**
	 * Counts as closed after this stream's own close, or once the source's root fileroot reports
	 * closed.
	 */
	@Override
	protected final boolean isClosed() {
		SMBFileroot rootFileroot = stream.getRootFileroot();
		return isClosed
				|| (rootFileroot != null && rootFileroot.isClosed());
	}

	/**
	 * Clones the source and wraps it in a new subclass instance, so the clone has its own filter
	 * state.
	 */
	@Override
	public final RandomInputStream clonar() throws IOException {
		return getNewObject(this.stream.clonar());
	}

	@Override
	public final String getEncodedPath() {
		return this.stream.getEncodedPath();
	}

	@Override
	public final SMBFileroot getRootFileroot() {
		return this.stream.getRootFileroot();
	}

	@Override
	public final String getName() {
		return this.stream.getName();
	}

	@Override
	public final boolean isNetworkStream() {
		return this.stream.isNetworkStream();
	}

	/**
	 * Marks itself closed before closing the source.
	 */
	@Override
	public final void close() throws IOException {
		super.close();
		isClosed = true;
		stream.close();
	}
}
