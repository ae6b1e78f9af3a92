/*
 * Parses one central directory record of a zip archive from a stream into an entry that serves as
 * its own compact form for the packed file root, and also builds bare directory entries from a
 * name. Numbers are read little-endian as unsigned values. Names are kept as raw bytes for sorting
 * and are turned into a String only when asked for.
 */
package os.tools.fileroottypes.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.tools.fileroottypes.FilerootPacked.MyEntry;

/**
 * One entry of the central directory; entries are their own compact form, like Yaffs2Entry.
 */
public class ZipEntry implements MyEntry, ZipConstants {
	final byte[] nameB;
	long compressedSize = -1;
	int compressionMethod = -1;
	long mLocalHeaderRelOffset = -1;
	private long size = -1;
	private int time = -1, modDate = -1, flags;
	private String name;

	/**
	 * Reads little-endian values; hdrBuf holds one central directory header.
	 */
	public static class LittleEndianReader {
		private final byte[] b = new byte[4];
		/**
		 * Overwritten by each parsed header, so all fields must be taken out before the same
		 * reader reads the next one.
		 */
		final byte[] hdrBuf = new byte[CENHDR];

		public int readShortLE(InputStream in) throws IOException {
			readFully(in, b, 2);
			return getShortLE(b, 0);
		}

		public long readIntLE(InputStream in) throws IOException {
			readFully(in, b, 4);
			return getIntLE(b, 0);
		}
	}

	private static void readFully(InputStream in, byte[] b, int len) throws IOException {
		int off = 0;
		// read may return fewer bytes than asked for, so it is called until len bytes are in; end
		// of stream before that throws EOFException.
		while (off < len) {
			int count = in.read(b, off, len - off);
			if (count < 0) throw new EOFException();
			off += count;
		}
	}

	static long readIntLE(RandomInputStream raf) throws IOException {
		byte[] b = new byte[4];
		readFully(raf, b, 4);
		return getIntLE(b, 0);
	}

	private static int getShortLE(byte[] b, int off) {
		// Masks keep the bytes unsigned: 0x34, 0x12 gives 0x1234.
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	private static long getIntLE(byte[] b, int off) {
		// Joins the two halves and masks them to 32 unsigned bits, so a value with the top bit set
		// stays positive in the long.
		return (getShortLE(b, off) | ((long) getShortLE(b, off + 2) << 16)) & 0xFFFFFFFFL;
	}

	/**
	 * Parses the central directory header at the stream's position, leaving it on the next one.
	 */
	ZipEntry(LittleEndianReader ler, InputStream in) throws IOException {
		byte[] hdr = ler.hdrBuf;
		readFully(in, hdr, CENHDR);
		// Any other signature, such as the one that ends the directory, throws ZipException.
		if (getIntLE(hdr, 0) != CENSIG) throw new ZipException("Central Directory Entry not found");
		flags = getShortLE(hdr, CENFLG);
		compressionMethod = getShortLE(hdr, CENHOW);
		time = getShortLE(hdr, CENTIM);
		// The date is the 16-bit field right after the time.
		modDate = getShortLE(hdr, CENTIM + 2);
		compressedSize = getIntLE(hdr, CENSIZ);
		size = getIntLE(hdr, CENLEN);
		int nameLen = getShortLE(hdr, CENNAM);
		int extraLen = getShortLE(hdr, CENEXT);
		int commentLen = getShortLE(hdr, CENCOM);
		mLocalHeaderRelOffset = getIntLE(hdr, CENOFF);
		nameB = new byte[nameLen];
		readFully(in, nameB, nameLen);
		// Skips the extra field and the comment so the stream ends on the next header; a skip of 0
		// is taken as end of data.
		long toSkip = extraLen + commentLen;
		while (toSkip > 0) {
			long skipped = in.skip(toSkip);
			if (skipped <= 0) throw new EOFException();
			toSkip -= skipped;
		}
	}

	/**
	 * A synthetic directory: time stays -1, so getTime gives 0, and the offset stays -1.
	 */
	ZipEntry(String dirName) {
		nameB = dirName.getBytes();
		size = 0;
		compressedSize = 0;
	}

	/** Bit 0 of the general purpose flags marks an encrypted entry. */
	public boolean isEncripted() { return (flags & 1) != 0; }
	public long getCompressedSize() { return compressedSize; }

	@Override public String getName() { if (name == null) name = new String(nameB); return name; }
	@Override public boolean isDirectory() { return nameB[nameB.length - 1] == '/'; }
	@Override public long getSize() { return size; }
	@Override public long getOffset() { return mLocalHeaderRelOffset; }

	/** The MS-DOS date and time of the entry, in local time; 0 for a synthetic directory. */
	@Override
	public long getTime() {
		if (time == -1) return 0;
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.MILLISECOND, 0);
		// The date holds the year since 1980 in bits 9-15, the month 1-12 in bits 5-8 (Calendar
		// months start at 0) and the day in bits 0-4. The time holds the hour in bits 11-15, the
		// minute in bits 5-10 and halved seconds in bits 0-4, so (13 << 11) | (45 << 5) | 10 gives
		// 13:45:20.
		cal.set(1980 + ((modDate >> 9) & 0x7F), ((modDate >> 5) & 0xF) - 1, modDate & 0x1F,
				(time >> 11) & 0x1F, (time >> 5) & 0x3F, (time & 0x1F) << 1);
		return cal.getTime().getTime();
	}

	@Override public Object getCompactObject() { return this; }
	@Override public EntryGenerator getEntryGenerator() { return generator; }

	private static final EntryGenerator generator = new EntryGenerator() {
		// The compact object is the entry itself, so it is returned as it is.
		@Override public MyEntry getNewEntry(Object data) { return (MyEntry) data; }
		@Override public byte[] getQuickName(Object data) { return ((ZipEntry) data).nameB; }
		@Override
		public int compareNames(Object o1, Object o2) {
			byte[] b0 = ((ZipEntry) o1).nameB, b1 = ((ZipEntry) o2).nameB;
			int size = b0.length < b1.length ? b0.length : b1.length;
			// Bytes compare as signed Java bytes, so a byte from 0x80 up sorts before plain ASCII;
			// when one name is a prefix of the other, the shorter one comes first.
			for (int i = 0; i < size; i++) if (b0[i] != b1[i]) return b0[i] - b1[i];
			return b0.length - b1.length;
		}
	};
}
