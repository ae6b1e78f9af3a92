package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be moved to any position.
 */
public abstract class SeekableInputStream extends InputStream {
	/** Moves the read position to pos bytes from the start */
	public abstract void seek(long pos) throws IOException;
}
