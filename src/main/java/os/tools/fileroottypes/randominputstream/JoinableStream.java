/*
 * Reads the owner's files as one continuous stream. It keeps open only the file that holds the
 * current position, and myStreamStartPos and myStreamSize give that file's range in joined
 * offsets. Nothing is opened until the first skip or read with a positive count. Reads that run
 * past the end of one file continue into the next one by calling seek again.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

class JoinableStream extends InputStream {

	final JoinedRandomFileInputStream owner;


	/**
	 * Stays false until a positive skip, seek or read triggers reset.
	 */
	private boolean inited = false;
	
	/**
	 * Offset in the joined data, not in the current file.
	 */
	long pos = 0;
	
	public JoinableStream(JoinedRandomFileInputStream owner) {
		super();
		this.owner = owner;
		
	}

	@Override
	public synchronized void reset() throws IOException {
		inited = true;
		pos = 0;
		this.myStreamStartPos = -1;
		this.myStreamSize = -1;
		seek(0);
	}

	@Override
	public long skip(long n) throws IOException {
		if (!inited) {
			if (n <= 0)
				return n;
			reset();
		}
		long pos0 = pos;
		seek(pos + n);
		
		return pos - pos0;
	}
	
	private long myStreamStartPos;
	private long myStreamSize;
	private InputStream myStream;
	
	/**
	 * Example with file sizes 100, 50 and 200, seeking to 120: file 0 covers 0..99, and file 1
	 * covers 100..149 and is opened with pos 100; the loop at the end then skips 20.
	 */
	private void seek(long arg1) throws IOException {

		if (!inited) {
			if (arg1 <= 0)
				return;
			reset();
		}
		
		if ((arg1 < myStreamStartPos) || (arg1 >= (myStreamStartPos + myStreamSize))) {
			//Ooops, hay que ir hacia aqui..
			if (myStream != null)
				try {
					myStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			myStream = null;
			myStreamStartPos = 0;
			myStreamSize = 0;
			pos = 0;
			
			//buscamos el que nos gusta..
			for (int i = 0; i < owner.files.length; i++) {
				pos = myStreamStartPos + myStreamSize;
				
				//nuestro inputStream es el cluster i
				myStreamStartPos = pos;
				myStreamSize = owner.files[i].getSize();
				if ((arg1 >= myStreamStartPos) && (arg1 < (myStreamStartPos + myStreamSize))) {
					myStream = owner.files[i].getIndependentInputStream();
					break;
				}
			}
			// The target lies past every file, so the last file is opened and skipped to its end,
			// leaving pos at the total length.
			if (myStream == null) {
				//estamos sin mas.. leemos todo
				myStream = owner.files[owner.files.length - 1].getIndependentInputStream();
				long n = myStreamSize;
				long skip = myStream.skip(n);
				if (skip > 0)
					pos += skip;
				return;
			}
		}
		// InputStream.skip may move fewer bytes than asked, so the loop repeats it; a call that
		// makes no progress short of the target throws.
		do {
			long result = myStream.skip(arg1 - pos);
			if (result <= 0 && arg1 != pos)
				throw new IOException("Unable seek");
			if (result > 0)
				pos += result;
		} while (pos != arg1);
		return;
	}


	@Override
	public final int read() throws IOException {
		byte[] retorno = new byte[1];
		int bytes = read(retorno, 0, 1);
		return (bytes == -1?bytes:(retorno[0] & 0xff));
	}
	
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		
		if (!inited) {
			if (len <= 0)
				return len;
			reset();
		}
		// At or beyond the total length there is nothing left, so -1 is returned.
		if (pos >= owner.length && len > 0)
			return (len = -1);
		
		
		//el af pointer debe estar en el rango de nuestro inputstream
		long restantes = (myStreamStartPos + myStreamSize) - pos;
		if (restantes < 0)
			throw new RuntimeException("ux");
		// Example with sizes 100 and 50, pos 90 and len 30: 10 bytes come from file 0, pos reaches
		// 100, seek opens file 1 and the recursive read adds 20, for 30 in all.
		if (len > restantes) {
			//solo hay restantes.. se queda corto..
			int result = myStream.read(b, off, (int)restantes);
			if (result > 0)
				pos += result;
			// A short read inside the file is returned as is without moving on to the next file.
			if (result != restantes) {
				return (len = result);
			} else {
				//hay que leer mas..
				off += result;
				len -= result;
				try {
					seek(pos);
					int more = read(b, off, len);
					result += (more < 0 ? 0 : more);
					return len = result;
				} catch (IOException e) {
					e.printStackTrace();
					return len = result;
				}
			}
		} else {
			int result;
			result = myStream.read(b, off, len);
			if (result > 0)
				pos += result;
			return len = result;
		}
	}
	
	
	/**
	 * Resetting the range to -1 makes any later seek search again and reopen the right file.
	 */
	@Override
	public void close() throws IOException {
		super.close();
		if (this.myStream != null)
			this.myStream.close();
		this.myStream = null;
		this.pos = 0;
		this.myStreamStartPos = -1;
		this.myStreamSize = -1;
	}

	@Override
	public int available() {
		// Remaining bytes of the whole joined data, truncated to int.
		return (int)(owner.length() - pos);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

}
