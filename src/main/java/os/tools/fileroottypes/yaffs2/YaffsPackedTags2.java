/*
 * Decodes the packed tags at the start of a chunk's 64-byte spare area: six little-endian ints and
 * one parity byte, 25 bytes in all. Yaffs2InputStream uses objectId and byteCount, where 0xFFFF
 * marks a header chunk.
 */
package os.tools.fileroottypes.yaffs2;

class YaffsPackedTags2 {		
	int sequenceNumber;
	int objectId;		 
	int chunkId;		
	int byteCount;		
	byte colParity;		
	int lineParity;		
	int lineParityPrime;		
	public void load(byte [] buffer) {
		int i=0;
		this.sequenceNumber=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.objectId=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.chunkId=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.byteCount=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.colParity=buffer[i]; i++;
		this.lineParity=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.lineParityPrime=Yaffs2InputStream.readInt(buffer,i); i+=4;
	}
}
