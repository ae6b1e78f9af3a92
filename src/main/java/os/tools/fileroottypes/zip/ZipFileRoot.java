/*
 * Reads a ZIP archive through a RandomInputStream, and initToFirstEntry must run first. It finds
 * the end record and places a cursor at the central directory. Each getSiguienteEntry call then
 * parses one ZipEntry from that cursor, up to the recorded count. getInputStream opens a stream
 * limited to one entry's bytes and inflates it when the method is 8. Each RAFStream keeps its own
 * offset and seeks the shared file under a lock on it before each read, so streams can interleave.
 */
package os.tools.fileroottypes.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPackedRootFileInterface;

public class ZipFileRoot implements FilerootPackedRootFileInterface, ZipConstants {
    int lastReadEntry;
    int numEntries;
    /**
     * Cursor over the central directory. Each ZipEntry constructor consumes one record from it,
     * and it is set to null once all entries are read.
     */
    RAFStream rafs;
    private RandomInputStream mRaf = null;
    ZipEntry.LittleEndianReader littleEndianReader = new ZipEntry.LittleEndianReader();

    public ZipFileRoot(RandomInputStream raf) {
        this.mRaf = raf;
    }

    @Override // java.lang.Object
    protected void finalize() throws IOException {
        close();
    }

    @Override // os.tools.fileroottypes.FilerootPackedRootFileInterface
    public void close() throws IOException {
        RandomInputStream raf = this.mRaf;
        if (raf != null) {
            // Locking the shared file keeps the close from landing between another stream's seek
            // and read.
            synchronized (raf) {
                raf.close();
            }
        }
    }

    @Override // os.tools.fileroottypes.FilerootPackedRootFileInterface
    public InputStream getInputStream(MyEntry base) throws IOException {
        ZipEntry entry = (ZipEntry) base;
        if (entry.isEncripted()) {
            throw new IOException("Encrypted file");
        }
        RandomInputStream localRaf = this.mRaf;
        if (localRaf != null) {
            synchronized (localRaf) {
                // Start at the local header's extra-field length, then skip name and extra field
                RAFStream rafs = new RAFStream(localRaf, entry.mLocalHeaderRelOffset + 28);
                // Reading the two-byte extra length moves the offset to 30, and the skip then
                // lands on the data. Example: header at 1000, name 8, extra 4 gives 1028, then
                // 1030, then 1042. The name length comes from the central entry.
                rafs.skip(this.littleEndianReader.readShortLE(rafs) + entry.nameB.length);
                // Limits reads to the entry's compressed bytes so they stop before the next
                // record.
                rafs.mLength = rafs.mOffset + entry.compressedSize;
                if (entry.compressionMethod == 8) {
                    // Method 8 is deflate. A nowrap Inflater expects raw deflate data with no zlib
                    // header. Any other method is returned as stored.
                    return new InflaterInputStream(rafs, new Inflater(true));
                }
                return rafs;
            }
        }
        throw new IllegalStateException("Zip File closed");
    }

    private void readCentralDir() throws IOException {
        // The end record can start no later than 22 bytes before the end of the file. The scan
        // walks backwards from there one byte at a time.
        long scanOffset = this.mRaf.length() - 22;
        if (scanOffset < 0) {
            throw new java.util.zip.ZipException("too short to be Zip");
        }
        // Leaves room for a trailing comment of up to 65535 bytes. For example, a 1000-byte file
        // is scanned from 978 down to 0.
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }
        while (true) {
            this.mRaf.seek(scanOffset);
            if (ZipEntry.readIntLE(this.mRaf) == 101010256) {
                // The fields after the signature are read in order: disk, directory disk, entries
                // here, total entries, directory size (ignored), directory offset and comment
                // length (ignored).
                this.rafs = new RAFStream(this.mRaf, this.mRaf.getFilePointer());
                int diskNumber = this.littleEndianReader.readShortLE(this.rafs);
                int diskWithCentralDir = this.littleEndianReader.readShortLE(this.rafs);
                this.numEntries = this.littleEndianReader.readShortLE(this.rafs);
                int totalNumEntries = this.littleEndianReader.readShortLE(this.rafs);
                this.littleEndianReader.readIntLE(this.rafs);
                long centralDirOffset = this.littleEndianReader.readIntLE(this.rafs);
                this.littleEndianReader.readShortLE(this.rafs);
                if (this.numEntries != totalNumEntries || diskNumber != 0 || diskWithCentralDir != 0) {
                    throw new java.util.zip.ZipException("spanned archives not supported");
                }
                this.rafs = new RAFStream(this.mRaf, centralDirOffset);
                return;
            }
            scanOffset--;
            if (scanOffset < stopOffset) {
                throw new java.util.zip.ZipException("EOCD not found; not a Zip archive?");
            }
        }
    }

    @Override // os.tools.fileroottypes.FilerootPackedRootFileInterface
    public void initToFirstEntry() throws IOException {
        readCentralDir();
    }

    @Override // os.tools.fileroottypes.FilerootPackedRootFileInterface
    public MyEntry getSiguienteEntry() throws IOException {
        ZipEntry ent = null;
        // Returns null once numEntries entries have been read.
        if (this.lastReadEntry < this.numEntries) {
            this.lastReadEntry++;
            ent = new ZipEntry(this.littleEndianReader, this.rafs);
        } else {
            this.rafs = null;
        }
        return ent;
    }

    @Override // os.tools.fileroottypes.FilerootPackedRootFileInterface
    public MyEntry getNewDirEntry(String path) {
        // For example, "a/b" becomes "a/b/", while "a/b/" is kept as is.
        return path.endsWith("/") ? new ZipEntry(path) : new ZipEntry(path + "/");
    }

    @Override // os.tools.fileroottypes.FilerootPackedRootFileInterface
    public RandomInputStream getRootStream() {
        return this.mRaf;
    }

    /**
     * Bounded view over the shared file from mOffset up to mLength. mLength starts as the whole
     * file length.
     */
    static class RAFStream extends InputStream {
        long mLength;
        long mOffset;
        RandomInputStream mSharedRaf;
        private byte[] singleByteBuf = new byte[1];

        public RAFStream(RandomInputStream raf, long pos) {
            this.mSharedRaf = raf;
            this.mOffset = pos;
            this.mLength = raf.length();
        }

        @Override // java.io.InputStream
        public int available() {
            return this.mOffset < this.mLength ? 1 : 0;
        }

        @Override // java.io.InputStream
        public int read() throws IOException {
            if (read(this.singleByteBuf, 0, 1) == 1) {
                return this.singleByteBuf[0] & 255;
            }
            return -1;
        }

        @Override // java.io.InputStream
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (this.mSharedRaf) {
                this.mSharedRaf.seek(this.mOffset);
                int length = len;
                // Clamps the read at mLength. For example, offset 90, limit 100 and len 32 read at
                // most 10 bytes. At the limit the length is 0, so a read that returns no byte
                // yields -1.
                if (this.mOffset + len > this.mLength) {
                    length = (int) (this.mLength - this.mOffset);
                }
                int count = this.mSharedRaf.read(b, off, length);
                if (count > 0) {
                    this.mOffset += count;
                    return count;
                }
                return -1;
            }
        }

        @Override // java.io.InputStream
        public long skip(long byteCount) {
            // Only moves the offset and is clamped at mLength, so it can return less than was
            // asked for.
            if (this.mOffset + byteCount > this.mLength) {
                byteCount = this.mLength - this.mOffset;
            }
            this.mOffset += byteCount;
            return byteCount;
        }
    }
}
