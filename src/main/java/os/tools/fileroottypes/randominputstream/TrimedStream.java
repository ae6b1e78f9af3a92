/*
 * Forward-only InputStream over the owner's file that hides the first skipHead bytes; pos counts
 * bytes past that head. The underlying stream is opened lazily by initHead on the first positive
 * skip or read, which opens an independent stream and skips skipHead raw bytes. reset only clears
 * the flag and pos, so the next skip or read reopens the file from the start.
 */
package os.tools.fileroottypes.randominputstream;

import java.io.IOException;
import java.io.InputStream;

class TrimedStream extends InputStream {
	private boolean inited=false;
	long pos;
	final TrimedRandomFileInputStream owner;
	TrimedStream(TrimedRandomFileInputStream owner) {
		this.owner=owner;
		this.reset();
	}

	@Override
	public synchronized void reset() {
		inited=false;
		this.pos=0;
	}
	@Override
	public long skip(long n) throws IOException {
		if(inited) {	// already started near head
		} else {
			// Before the head is opened, a zero or negative skip returns n unchanged without
			// touching the file.
			if(n<=0) return n;
			this.initHead();
		}
		long prevPos=pos;
		this.seek(pos+n);
		return pos-prevPos;
	}

	private void initHead() throws IOException {
		if(inited) throw new RuntimeException("UX");
		if(pos!=0) throw new RuntimeException("UX");
		inited=true;
		// A stream left over from before a reset is closed here, because reset only clears the
		// flag.
		if(myStream!=null) try { myStream.close(); } catch (IOException e) { e.printStackTrace(); }
		myStream=owner.file.getIndependentInputStream();
		long goodSkiped=0;
		while(goodSkiped<owner.skipHead)
		{
			long skiped=myStream.skip(owner.skipHead-goodSkiped);
			if(skiped<=0)
				throw new IOException("Unable seek1");
			if((goodSkiped+=skiped)==owner.skipHead)	break;
		}
	}

	/** seek on myStream */
	private void seek(long pos) throws IOException {
		if(!inited || pos<this.pos) {
			if(pos<=0) { return; }
			reset();
			initHead();
		}
		for(;;) {
			long l=this.myStream.skip(pos-this.pos);
			// A skip of 0 or fewer bytes before the target is reached is an error, and a negative
			// count is never added to pos.
			if(l<=0 && pos!=this.pos) throw new IOException("Unable seek2 "+pos+" "+this.pos);
			if(l>=0) this.pos+=l;
			if(this.pos==pos)	break;
		}
	}

	@Override
	public final int read() throws IOException {
		byte[] b=new byte[1];
		int readed=this.read(b, 0, 1);
		// Masking returns the byte as 0..255, so a data byte 0xFF is not confused with the -1 end
		// marker.
		if(readed!=-1) return	b[0]&0xff;
		return readed;
	}

	private InputStream myStream;
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		if(!inited) {
			if(length<=0) return length;
			initHead();
		}

		int readed=myStream.read(b, offset, length);
		if(readed>0) this.pos+=readed;
		return readed;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if(this.myStream!=null)	
			this.myStream.close();
		this.myStream=null;
		this.pos=0;
	}

	@Override
	public int available() {
		// The remaining visible bytes, narrowed to int; the tail trim is already part of
		// owner.length().
		return (int) (owner.length()-this.pos);
	}
	@Override
	public boolean markSupported() {
		return false;
	}
}
