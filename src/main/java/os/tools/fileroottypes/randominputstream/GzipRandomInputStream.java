/*
 * Random-access view of gzip data. It positions a single reused native decompressor at each
 * requested offset of the decompressed bytes.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;

public class GzipRandomInputStream extends FilteredRandomInputStream {
	GZipInputStreamNative stream;
	public GzipRandomInputStream(RandomInputStream input) throws IOException {
		super(input);
	}

	@Override
	protected InputStream getFilteredStream(RandomInputStream stream,
			long skip) {
		if (this.stream == null)
			this.stream = new GZipInputStreamNative(stream);
		if (skip < this.stream.pos)
			this.stream.reset();
		this.stream.skip(skip - this.stream.pos);
		return this.stream;
	}
	
	@Override
	protected RandomInputStream getNewObject(RandomInputStream newStream)
			throws IOException {
		// The clone receives its own decompressor.
		return new GzipRandomInputStream(newStream);
	}

};
