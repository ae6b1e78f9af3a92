package os.tools.fileroottypes;

import org.a.a.c;

/**
 * Snapshot of a tar header with the text fields held as bytes, plus the stream offset just after
 * the header.
 */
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
	final long offset;
	
	public TarData(c entry, long offset) {
		this.offset=offset;
		// Converted with the platform default charset.
		name = entry.a.toString().getBytes();
		mode = entry.b;
		userId = entry.c;
		groupId = entry.d;
		size = entry.e_3;
		modTime = entry.f;
		checkSum = entry.g;
		linkFlag = entry.h;
		linkName = entry.i.toString().getBytes();
		magic = entry.j.toString().getBytes();
		userName = entry.k.toString().getBytes();
		groupName = entry.l.toString().getBytes();
		devMajor = entry.m;
		devMinor = entry.n;
	}
}
