/*
 * Reads newline-terminated text lines from a descriptor, keeping leftover bytes between calls in a
 * caller-owned StringBuilder and decoding each finished line as UTF-8.
 */
package os.tools.utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Input stream on a descriptor shared with a script (its GUI socket), read as text lines.
 */
public class BufferingIOStream extends FileInputStream {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public BufferingIOStream(FileDescriptor fd) {
		super(fd);
	}

	/**
	 * Reads one line (without its '\n' and a '\r' before it) from in. Bytes read past the line stay
	 * in bld, one char per byte, for the next call with the same bld; buffer is the read buffer.
	 * Returns the last unterminated text at end of stream, then null.
	 */
	public static String readLine(byte[] buffer, StringBuilder bld, InputStream in) throws IOException {
		int nl;
		while ((nl = bld.indexOf("\n")) < 0) {
			int r = in.read(buffer);
			if (r < 0) {
				if (bld.length() == 0)
					return null;
				nl = bld.length();
				bld.append('\n');
				break;
			}
			// Latin-1 turns each byte into one char, so a UTF-8 sequence split between two reads
			// stays intact until the line is turned back into bytes and decoded.
			bld.append(new String(buffer, 0, r, LATIN1));
		}
		// Example: "ab\r\n" gives nl 3 and end 2, so the line is "ab".
		int end = (nl > 0 && bld.charAt(nl - 1) == '\r') ? nl - 1 : nl;
		String line = new String(bld.substring(0, end).getBytes(LATIN1), UTF8);
		bld.delete(0, nl + 1);
		return line;
	}
}
