/*
 * Reads a YAFFS2 image laid out as 2048-byte data chunks, each followed by 64 spare bytes holding
 * packed tags. getSiguienteEntry scans chunks until a header chunk, builds an entry whose path
 * prefix comes from list, and records that entry's own path under its object id. read then pulls
 * the entry's data chunks through chunkSpareBuffer, bounded by each chunk's byteCount and the
 * entry's size. closeCurrentEntry skips any unread data chunks before the next scan.
 * getInputStream clones the root stream and positions a new reader, sharing the same id map, at an
 * entry's header.
 */
package os.tools.fileroottypes.yaffs2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPackedRootFileInterface;

public class Yaffs2InputStream extends FilterInputStream implements FilerootPackedRootFileInterface{

	/**
	 * A 2048 byte array used while reading the data for one chunk.
	 */
	private byte[] chunkSpareBuffer;
	/**
	 * Bytes already consumed from chunkSpareBuffer
	 */
	private int readedFromBuffer=Yaffs2InputStream.CHUNK_SIZE;
	
	/**
	 * Entry currently being read.
	 */
	private Yaffs2Entry currentEntry;

	private long currentFileSize;

	public final static int CHUNK_SIZE=2048, SPARE_SIZE=64, YAFFS_MAX_NAME_LENGTH=255;
	public final static int	YAFFS_MAX_ALIAS_LENGTH=159;
	byte[] buff=new byte[CHUNK_SIZE];
	YaffsObjectHeader objectHeader=new YaffsObjectHeader();
	YaffsPackedTags2 packedTags=new YaffsPackedTags2();
	/**
	 * Maps object id to that object's path. The constructor seeds id 1 with null; a parent id with
	 * no stored path also yields null, so the entry gets just its own name.
	 */
	private final HashMap list;
	/**
	 * Constructor.
	 * 
	 * @param rs
	 *            The YAFFS2 compliant inputstream.
	 */
	public Yaffs2InputStream(RandomInputStream rs){
		super(rs);
		this.chunkSpareBuffer = new byte[Yaffs2InputStream.CHUNK_SIZE];
		list=new HashMap();
		list.put(1, null);
		this.currentFileSize=0;
	}
	/**
	 * Constructor.
	 * 
	 * @param rs
	 *            The YAFFS2 compliant inputstream.
	 */
	public Yaffs2InputStream(RandomInputStream rs, HashMap l){
		super(rs);
		this.chunkSpareBuffer = new byte[Yaffs2InputStream.CHUNK_SIZE];
		this.list=l;
		this.currentFileSize=0;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
	@Override
	public synchronized void mark(int readlimit) {
	}
	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
	@Override
	public int read() throws IOException {
		byte[] b= new byte[1];
		int readed=this.read(b, 0, 1);
		if(readed!=-1)
			return b[0]&0xff;
		return readed;
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (this.currentEntry == null) {
			throw new IOException("Is not open");
		}
		if (this.currentFileSize == this.currentEntry.getSize()) {
			return -1;
		}
		
		int maxLenPossible;
		// Clamps the request to the bytes left in the entry: 10 bytes left and len 100 gives 10.
		if (this.currentEntry.getSize() - this.currentFileSize < len) {
			maxLenPossible = (int)(this.currentEntry.getSize() - this.currentFileSize);
		} else {
			maxLenPossible = len;
		}

		int readCount = this.readFromChunkBuffer(b, off, Math.min(maxLenPossible, (int)(this.currentEntry.getSize() - this.currentFileSize)));
		
		if (readCount != -1) {
			if (this.currentEntry != null) {
				this.currentFileSize += readCount;
			}
		}
		return readCount;
	}

    /**
     * Copies up to len bytes from the loaded chunk's data, and loads the next chunk (2048 data
     * bytes, then 64 spare bytes parsed into packedTags) once the current one is used up. Returns
     * -1 only when nothing could be copied because the data read came up short.
     */
    private int readFromChunkBuffer(byte[] b, int dest, int len)  throws IOException {
    	int readCount=-1;
    	while(len>0) {
    		if(readedFromBuffer<CHUNK_SIZE) {
    			if(readedFromBuffer<packedTags.byteCount) {
    				if(readCount<0) readCount=0;
    		    	int tocopy=Math.min(this.packedTags.byteCount, len);
    				int goooodsize=Math.min(chunkSpareBuffer.length-readedFromBuffer,tocopy);
    				System.arraycopy(chunkSpareBuffer, readedFromBuffer, b, dest, goooodsize);
    				dest+=goooodsize;len-=goooodsize;
					readedFromBuffer+=goooodsize;
					readCount+=goooodsize;
    			}
    			else	readedFromBuffer=Yaffs2InputStream.CHUNK_SIZE;
    		} else {	// next chunk
    			// A short data read ends the loop; a short spare read after a full data chunk is
    			// an error.
    			if(super.read(this.chunkSpareBuffer, 0, CHUNK_SIZE)!=CHUNK_SIZE) break;
            	final int len2=super.in.read(buff,0,SPARE_SIZE);
    			if(len2!=SPARE_SIZE) throw new IOException("EOF");
    			this.packedTags.load(buff);
    			readedFromBuffer=0;
    		}
    	}
    	return	readCount;
    }

	@Override
	public Yaffs2Entry getSiguienteEntry() throws IOException {
		closeCurrentEntry();
		int len;
		for(;;){
			// Taken before the header chunk is read, so the entry's offset points at its header,
			// which getInputStream later seeks back to.
			long filePointer=((RandomInputStream)super.in).getFilePointer();
        	len=super.in.read(buff);
    		if (len != Yaffs2InputStream.CHUNK_SIZE) {
    			if(len==-1) return null; // EOF
    			throw new IOException("EOF");
    		}
            this.objectHeader.load(buff);
        	len=super.in.read(buff,0,SPARE_SIZE);
			if(len!=SPARE_SIZE) throw new IOException("EOF");
			packedTags.load(buff);
			// Chunks that are not headers are passed over whole while scanning.
			if (this.packedTags.byteCount != 0xFFFF) {	// 0xFFFF marks a header chunk
				continue;
			}
			
            // Marks the buffer empty so the first read loads this entry's first data chunk.
            readedFromBuffer=Yaffs2InputStream.CHUNK_SIZE;
            
            currentEntry = new Yaffs2Entry(objectHeader,(String) list.get(objectHeader.parentObjectId),filePointer);
            // Stores this object's path, ending in '/' for directories, so children found later
            // can use it as their prefix.
            list.put(packedTags.objectId,currentEntry.getName());
            
            // An entry with an empty name is still recorded in list but not returned. The
            // recursive call closes it, skipping its data, and moves on.
            if (currentEntry.getName().equals("")) {
            	return getSiguienteEntry();
            }
            
        	return this.currentEntry;
		}					
	}

	/**
	 * Must run before the next header scan: it moves the raw stream past the entry's remaining
	 * data chunks, then clears the entry so read and skip report it as not open.
	 */
	protected void closeCurrentEntry() throws IOException {
		if (this.currentEntry != null) {
			if (this.currentEntry.getSize() > this.currentFileSize) {
				// Bytes not yet loaded from the stream are rounded up to whole chunks, each 2112 bytes
				// on disk; 3000 bytes left gives 2 chunks, so 4224 bytes are skipped.
				long left = this.currentEntry.getSize() - this.currentFileSize - unreadInChunk();
				long skipCount = left/CHUNK_SIZE;
				long chips = left%CHUNK_SIZE;

				if (chips > 0) {
					skipCount++;
				}
				
				skipCount = skipCount*((long)(Yaffs2InputStream.CHUNK_SIZE + Yaffs2InputStream.SPARE_SIZE));
				
				if (skipCount > 0 && this.skipStream(skipCount) != skipCount) {
					throw new IOException("Possible yaffs2 file corruption");
				}
			}
    		this.currentEntry = null;
    		this.currentFileSize = 0;
		}
	}

	/** Data bytes of the loaded chunk not read yet; 0 when no chunk is loaded. */
	private int unreadInChunk() {
		return this.readedFromBuffer < CHUNK_SIZE ? Math.max(0, this.packedTags.byteCount - this.readedFromBuffer) : 0;
	}

	// to get the skip stream method, bypassing the yaffs skip stream implementation
	private long skipStream(long n) throws IOException {
		// FilterInputStream.skip forwards to the wrapped stream, so n counts raw bytes, spare
		// areas included.
		return super.skip(n);
	}

	@Override
	public long skip(long n) throws IOException {
		if (this.currentEntry == null) {
			throw new IOException("Is not open");
		}

		if (this.currentFileSize == this.currentEntry.getSize()) {
			return 0;
		}

		if (this.currentEntry.getSize() - this.currentFileSize < n) {
		    n = this.currentEntry.getSize() - this.currentFileSize;
		}

		// The skip first consumes data still in the loaded chunk, then skips whole chunks in raw
		// units, then reads the remainder so the partial chunk gets loaded. For example, n 5000
		// with nothing buffered skips 2 chunks (4224 raw bytes) and then reads 904 bytes.
		long totalSkipped = 0;
		int unread = unreadInChunk();
		if (unread > 0) {
			int inBuffer = (int) Math.min(n, unread);
			this.readedFromBuffer += inBuffer;
			this.currentFileSize += inBuffer;
			if (inBuffer == n) {
				return inBuffer;
			}
			n -= inBuffer;
			totalSkipped = inBuffer;
		}

		long skipCount = n/CHUNK_SIZE;

		if (super.skip(skipCount*(Yaffs2InputStream.CHUNK_SIZE + Yaffs2InputStream.SPARE_SIZE)) != skipCount*(Yaffs2InputStream.CHUNK_SIZE + Yaffs2InputStream.SPARE_SIZE)) {
			throw new RuntimeException("Unexpected");
		}
		totalSkipped += skipCount*CHUNK_SIZE;


		int readCount = (int) (n%CHUNK_SIZE);
		this.currentFileSize=skipCount*CHUNK_SIZE+this.currentFileSize;
		this.readedFromBuffer=Yaffs2InputStream.CHUNK_SIZE;
		
		if (readCount != 0) {
			byte[] b = new byte[readCount];
			readCount = this.read(b);
			if (readCount >= 0) {
			    totalSkipped += readCount;
			}
		}

		return totalSkipped;
	}

	/**
	 * Reads a little endian encoded int from the buffer.
	 * 
	 * @return int read.
	 */
	static int readInt(byte[] ar,int i) {
		// The top byte keeps its sign and the others are masked, so bytes 01 00 00 80 give
		// 0x80000001, a negative int.
		int res=    		ar[i+3];
		res=res<<8|(ar[i+2]&0xFF);
		res=res<<8|(ar[i+1]&0xFF);
		res=res<<8|(ar[i]&0xFF);
		return res;
	}

	/**
	 * Reads a little endian encoded char from the buffer.
	 * 
	 * @return char read.
	 */
	static char readChar(byte[] ar, int i)  {
		char ch= (char) ar[i+1];
		// Casting the high byte to char sign-extends it, but shifting it into the 16-bit char
		// drops the extension, so the result is unsigned.
		ch= (char) ((char)(ch<< 8)|(ar[i]&0xFF));
		return ch;
	}

	@Override
	public InputStream getInputStream(MyEntry entry) throws IOException {
		RandomInputStream in2=((RandomInputStream)super.in).clonar();
		long offset=((Yaffs2Entry)entry).offset;
		if(offset<0) throw new RuntimeException("Unexpected");
		Yaffs2InputStream iy2i2 = new Yaffs2InputStream(in2,this.list);
		// The raw skip puts the clone at the entry's header chunk, and re-reading that header
		// leaves reads starting at the entry's data.
		iy2i2.skipStream(offset);
		iy2i2.getSiguienteEntry();
		return	iy2i2;
	}

	@Override
	public MyEntry getNewDirEntry(String name) {
		throw new RuntimeException("Unexpected unimplemented");
	}

	@Override
	public void initToFirstEntry() {
	}
	@Override
	public RandomInputStream getRootStream() {
		return (RandomInputStream) super.in;
	}
}
