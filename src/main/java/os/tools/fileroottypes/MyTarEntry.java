/*
 * Adapts a tar header to FilerootPacked.MyEntry, holding the header fields in a TarData value. The
 * byte-array fields are turned into Strings only on first use and then cached.
 */
package os.tools.fileroottypes;

import org.kamranzafar.jtar.TarEntry;

class MyTarEntry implements FilerootPacked.MyEntry {
	final TarData data;
	/**
	 * A single generator is shared by all entries. compareNames orders by raw signed name bytes,
	 * then shorter first, so "ab" against "abc" returns 2 - 3 = -1.
	 */
	private static FilerootPacked.MyEntry.EntryGenerator generator = new FilerootPacked.MyEntry.EntryGenerator() {
		@Override public FilerootPacked.MyEntry getNewEntry(Object data) { return new MyTarEntry((TarData) data); }
		@Override public byte[] getQuickName(Object data) { return ((TarData) data).name; }
		@Override
		public int compareNames(Object arg0, Object arg1) {
			byte[] b0 = ((TarData) arg0).name;
			byte[] b1 = ((TarData) arg1).name;
			int size=b0.length<b1.length?b0.length:b1.length;
			for(int i=0;i<size;i++) if(b0[i]!=b1[i]) return b0[i]-b1[i];
			return b0.length-b1.length;
		}
	};
	MyTarEntry(TarData data) { this.data=data; }
	public MyTarEntry(TarEntry entry, long offset) { this.data = new TarData(entry.getHeader(), offset); }

	@Override public long getOffset() { return data.offset; }
	/**
	 * Tar stores seconds; multiplying by 1000 gives milliseconds.
	 */
	@Override public long getTime() { return data.modTime*1000L; }
	/**
	 * Decoded with the platform default charset.
	 */
	@Override public String getName() { if(name == null) name=new String(data.name); return name; }
	@Override public Object getCompactObject() { return data; }
	@Override public EntryGenerator getEntryGenerator() { return generator; }
	// '5' is the tar type flag for a directory
	@Override public boolean isDirectory() {return data.linkFlag=='5' || data.name[data.name.length-1]=='/'; }
	@Override public long getSize() { return data.size; }
	private String name;
	private String linkName;
	protected String getLinkName() { if(linkName == null) linkName=new String(data.linkName); return linkName; }
	private String userName;
	protected String getUserName() { if(userName == null) userName=new String(data.userName); return userName; }
	private String groupName;
	protected String getGroupName() { if(groupName == null) groupName=new String(data.groupName); return groupName; }
	private String magic;
	protected String getMagic() { if(magic == null) magic=new String(data.magic); return magic; }
}
