/*
 * Holds one YAFFS2 object taken from a parsed header: its full path bytes, size, modification
 * time, owner ids, mode, symlink target, and the stream offset of its header chunk. Strings are
 * decoded lazily from the stored bytes. The shared generator hands entries back as themselves and
 * orders them by raw name bytes.
 */
package os.tools.fileroottypes.yaffs2;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPacked.MyEntry.EntryGenerator;

public class Yaffs2Entry implements MyEntry {
	private static final int YAFFS_OBJECT_TYPE_SPECIAL = 5;
	private static final int YAFFS_OBJECT_TYPE_DIRECTORY = 3;
	private static final int YAFFS_OBJECT_TYPE_SYMLINK = 2;
	private static final int YAFFS_OBJECT_TYPE_HARDLINK = 4;
	private static final int YAFFS_OBJECT_TYPE_FILE = 1;
	private static final int YAFFS_OBJECT_TYPE_UNKNOWN = 0;
	final byte[] nameB;
	public final long offset;
	private final long fileSize;
	public final boolean isLink;
	private final byte[] linkNameB;
	private String linkName;
	private String name;
	private final int date;
	public final int uid,gid,mode;
	/**
	 * Copies bytes up to the first zero, or the whole array when there is none; {'a','b',0,'c'}
	 * gives {'a','b'}.
	 */
	private static byte[] byteZeroedToByte(byte[] zeroedArray) {
		int len=0;
		while(len<zeroedArray.length && zeroedArray[len]!=0) len++;
		byte[] b=new byte[len];
		System.arraycopy(zeroedArray, 0, b, 0, len);
		return	b;
	}
	/** name with trailing / if directory */
	public Yaffs2Entry(YaffsObjectHeader objectHeader, String parentName, long offset) {

		byte[]slash;
		byte[] parentNameB;
		// With a parent path, the result is parent bytes, then the own name, then '/' for
		// directories: "system/" plus "app" gives "system/app/". With a null parent, only the bare
		// name is used and no slash is added, even for a directory.
		if(parentName!=null){
			slash=objectHeader.type==YAFFS_OBJECT_TYPE_DIRECTORY?new byte[]{'/'}:new byte[0];
			parentNameB=parentName.getBytes();
		} else {
			parentNameB=slash=	new byte[0];
		}
		byte[] nameBB=byteZeroedToByte(objectHeader.name);
		
		this.nameB=new byte[parentNameB.length+nameBB.length+slash.length];

		System.arraycopy(parentNameB,0,this.nameB,0,parentNameB.length);
		
		System.arraycopy(nameBB,0,this.nameB,parentNameB.length,nameBB.length);
		
		System.arraycopy(slash,0,this.nameB,parentNameB.length+nameBB.length,slash.length);
		
		this.offset=offset;
		this.fileSize=objectHeader.fileSize;
		this.isLink=objectHeader.type==YAFFS_OBJECT_TYPE_SYMLINK;
		this.linkNameB=objectHeader.type==YAFFS_OBJECT_TYPE_SYMLINK?byteZeroedToByte(objectHeader.alias):new byte[0];
		this.date=objectHeader.yst_mtime;
		this.mode=objectHeader.yst_mode;
		this.uid=objectHeader.yst_uid;
		this.gid=objectHeader.yst_gid;
	}
	@Override
	public String getName() {
		// Decoded once with the platform default charset and cached; later calls return the same
		// String.
		if(name==null)	this.name=new String(nameB);
		return name;
	}
	public String getLinkName() {
		if(linkName==null)	linkName=new String(linkNameB);
		return linkName;
	}
	@Override
	public boolean isDirectory() {
		// An empty name also counts as a directory; the length check comes first, so an empty
		// array never reaches the index -1 read.
		return nameB.length==0 || nameB[nameB.length-1]=='/';
	}
	@Override
	public long getSize() {
		return fileSize;
	}
	@Override
	public long getTime() {
		// The header stores seconds; widening to long before multiplying keeps large values from
		// overflowing int.
		return ((long)date)*1000;
	}
	@Override
	public long getOffset() {
		return offset;
	}
	@Override
	public Object getCompactObject() {
		return this;
	}
	@Override
	public EntryGenerator getEntryGenerator() {
		return generator;
	}
	private static EntryGenerator generator= new EntryGenerator() {
		@Override
		public MyEntry getNewEntry(Object data) {
			return (MyEntry) data;	// only needs to return data;
		}
		@Override
		public byte[] getQuickName(Object data) {
			Yaffs2Entry entry=(Yaffs2Entry)data;
			return entry.nameB;
		}
		@Override
		public int compareNames(Object o1,  Object o2) {
			Yaffs2Entry e1=(Yaffs2Entry)o1,e2=(Yaffs2Entry)o2;
			byte[] aB=e1.nameB,bB=e2.nameB;
			int res;
			// i, dsc and xdsc all start at 0 and advance together, so bytes are compared pairwise
			// as signed values. Bytes 0x80 and above therefore sort before ASCII, and when one
			// name is a prefix of the other, the shorter sorts first.
			for(int dsc=0,xdsc=0,i=dsc,l=i+(aB.length>bB.length?bB.length:aB.length); i<l;i++,xdsc++){
				if((res=aB[dsc++]-bB[xdsc])!=0) return res;
			}
			return aB.length-bB.length;
		}
	};
}
