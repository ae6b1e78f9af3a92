/*
 * Presents a file's bytes with a leading prefix of skipHead bytes removed, as a random-access
 * stream whose length is fixed at construction. Seeks go through getSeekedStream, which creates a
 * single TrimedStream on first use and moves it to the requested position. Because TrimedStream
 * only moves forward, seeking backwards resets it to position 0 first. clonar builds a new,
 * independent instance over the same file with the same trims, and close shuts the inner stream.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;

public class TrimedRandomFileInputStream extends RandomInputStream {

	int skipHead;
	private int skipTail;
	private final long length;
	SMBFileroot file;
	private boolean isClosed;

	public TrimedRandomFileInputStream(SMBFileroot file, int skipHead, int skipTail) throws IOException {
		super(null);
		this.file=file;
		this.skipHead=skipHead;
		this.skipTail=skipTail;
		if(skipTail>0)
			throw new RuntimeException("Untested");
		if(skipTail<0)
			throw new IndexOutOfBoundsException("Invald value");
		if(skipHead<0)
			throw new IndexOutOfBoundsException("Invald value");
		// The visible length is the file size minus both trims: a 100-byte file with skipHead 16
		// gives 84, and a skipHead larger than the file gives a negative value, which fails below.
		length= file.getSize()-skipTail-skipHead;
		if(length<0)
			throw new IOException("File too small");
		this.resetStream(0);
	}
	
	@Override
	public long length() {
		return length;
	}

	private TrimedStream stream=null;
	@Override
	protected InputStream getSeekedStream(InputStream stream, long pos) throws IOException {
		// One TrimedStream is created lazily and reused for every seek; the stream argument is not
		// used.
		if(this.stream==null) this.stream=new TrimedStream(this);
		// A target behind the current position resets to 0, and the skip below then covers the
		// whole distance from there.
		if(pos<this.stream.pos) this.stream.reset(); 
		this.stream.skip(pos-this.stream.pos);
		return this.stream;
	}

	@Override
	public RandomInputStream clonar() throws IOException {
		return new TrimedRandomFileInputStream(file,skipHead,skipTail);
	}

	@Override
	protected boolean isClosed() {
		return isClosed;
	}
	
	@Override
	final public void close() throws IOException {
		super.close();
		// The flag makes repeated close calls close the inner stream only once.
		if(!isClosed) {
			isClosed=true;
			if(stream!=null)
				stream.close();
		}
	}

	@Override
	public String getEncodedPath() {
		return file.getEncodedPath();
	}

	@Override
	public SMBFileroot getRootFileroot() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isNetworkStream() {
		return file.isNetworkFile();
	}

}
