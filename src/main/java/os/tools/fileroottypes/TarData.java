/*
 * Copies a jtar TarHeader's fields into an immutable value, with text fields stored as
 * default-charset bytes and an offset kept alongside.
 */
package os.tools.fileroottypes;

import org.kamranzafar.jtar.TarHeader;

class TarData {
	final byte[] name;
	final int mode;
	final int userId;
	final int groupId;
	final long size;
	final long modTime;
	final int checkSum;
	final byte linkFlag;
	final byte[] linkName;
	final byte[] magic;
	final byte[] userName;
	final byte[] groupName;
	final int devMajor;
	final int devMinor;
	/**
	 * Stream position right after this entry's header, so one 512-byte header block before it is
	 * where the header starts; entries created for directories use -1.
	 */
	final long offset;
	
	public TarData(TarHeader entry, long offset) {
		this.offset=offset;
		name = entry.name.toString().getBytes();
		mode = entry.mode;
		userId = entry.userId;
		groupId = entry.groupId;
		size = entry.size;
		modTime = entry.modTime;
		checkSum = entry.checkSum;
		linkFlag = entry.linkFlag;
		linkName = entry.linkName.toString().getBytes();
		magic = entry.magic.toString().getBytes();
		userName = entry.userName.toString().getBytes();
		groupName = entry.groupName.toString().getBytes();
		devMajor = entry.devMajor;
		devMinor = entry.devMinor;
	}
}
