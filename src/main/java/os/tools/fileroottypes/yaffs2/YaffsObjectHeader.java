/*
 * Holds the fields of a YAFFS2 object header. load fills it from the start of a 2048-byte chunk,
 * reading little-endian 32-bit ints, one 16-bit field and two fixed-length byte arrays in a fixed
 * order. Yaffs2InputStream reuses one instance for every header, and Yaffs2Entry copies the fields
 * it keeps.
 */
package os.tools.fileroottypes.yaffs2;

class YaffsObjectHeader {
	int type;
	int parentObjectId;		
	char sum__NoLongerUsed;	
	/**
	 * 256 bytes, the name zero-terminated within it; Yaffs2Entry cuts it at the first zero.
	 */
	byte[] name=new byte[Yaffs2InputStream.YAFFS_MAX_NAME_LENGTH + 1];	
	int yst_mode;
	int yst_uid;
	int yst_gid;
	int yst_atime;
	int yst_mtime;
	int yst_ctime;
	int fileSize;
	int equivalentObjectId;
	byte[] alias=new byte[Yaffs2InputStream.YAFFS_MAX_ALIAS_LENGTH + 1];
	int yst_rdev;
	int [] win_ctime=new int [2];
	int [] win_atime=new int [2];
	int [] win_mtime=new int [2];
	int inbandShadowsObject;
	int inbandIsShrink;
	int [] reservedSpace=new int [2];
	int shadowsObject;
	int isShrink;
	/**
	 * Parses the object header from a chunk buffer.
	 */
	public void load(byte [] buffer) {
		// Offsets run type 0, parentObjectId 4, checksum 8, name 10–265, mode 268, fileSize 292,
		// alias 300–459, and the last field ends at byte 512.
		int i=0;
		this.type=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.parentObjectId=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.sum__NoLongerUsed=Yaffs2InputStream.readChar(buffer,i); i+=2;
		// The whole array is overwritten on each load, so bytes from a longer earlier name never
		// remain.
		System.arraycopy(buffer,i,name,0,name.length); i+=name.length;
		// These two bytes move mode to offset 268, a multiple of 4.
		i+=2; // alignment padding after the name
		this.yst_mode=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.yst_uid=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.yst_gid=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.yst_atime=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.yst_mtime=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.yst_ctime=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.fileSize=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.equivalentObjectId=Yaffs2InputStream.readInt(buffer,i); i+=4;
		System.arraycopy(buffer,i,alias,0,alias.length); i+=alias.length;
		this.yst_rdev=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.win_ctime[0]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.win_ctime[1]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.win_atime[0]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.win_atime[1]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.win_mtime[0]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.win_mtime[1]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.inbandShadowsObject=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.inbandIsShrink=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.reservedSpace[0]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.reservedSpace[1]=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.shadowsObject=Yaffs2InputStream.readInt(buffer,i); i+=4;
		this.isShrink=Yaffs2InputStream.readInt(buffer,i); i+=4;
	}
}
