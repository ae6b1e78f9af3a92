/*
 * Gives random access over a forward-only InputStream that subclasses supply through
 * getSeekedStream. Data is read into muted_buffer one block at a time, plus up to
 * MUTED_BUFFER_BLOCK_SIZE_OVERREAD extra bytes that are carried into the next block. pos is the
 * file offset of the buffer's first byte and mutedBufferPos the offset within it. Forward skips
 * move inside the buffer or skip whole blocks on the underlying stream, and a backward seek
 * reopens the stream at a block boundary through resetStream.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

public abstract  class RandomInputStream extends InputStream {
    private static final boolean IS_BIG_ENDIAN = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);

    /**
     * Block length used when a subclass passes no size.
     */
    private static int MUTED_BUFFER_DEFAULT_BLOCK_SIZE = 2 * 1024;
    private static int MUTED_BUFFER_BLOCK_SIZE_OVERREAD = 100;

    private InputStream stream = null;
    private long pos = 0;
    private int mutedBufferPos = 0;
    private int mutedBufferSize = 0;
    private int mutedBufferSizeOverRead = 0;
    private final int MUTED_BUFFER_BLOCK_SIZE;
    /**
     * Holds one block followed by the overread bytes: with the defaults, 2048 + 100 = 2148 bytes.
     */
    private final byte[] muted_buffer;

    protected RandomInputStream(InputStream stream, int muted_buffer_size) {
        MUTED_BUFFER_BLOCK_SIZE = muted_buffer_size;
        muted_buffer = new byte[MUTED_BUFFER_BLOCK_SIZE + MUTED_BUFFER_BLOCK_SIZE_OVERREAD];
        this.stream = stream;
    }

    protected RandomInputStream(InputStream stream) {
        this(stream, MUTED_BUFFER_DEFAULT_BLOCK_SIZE);
    }

    protected abstract
    InputStream getSeekedStream(InputStream stream, long pos) throws IOException;

    /**
     * pos must be a multiple of the block size or this throws. The buffer is emptied and the
     * subclass returns a stream positioned at pos, possibly the same object.
     */
    public final void resetStream(long pos) throws IOException {
        if (pos % MUTED_BUFFER_BLOCK_SIZE != 0){
            throw new RuntimeException("Unexpected");
        }
        this.pos=pos;
        mutedBufferPos = 0;
        mutedBufferSize = 0;
        mutedBufferSizeOverRead = 0;
        stream = getSeekedStream(this.stream,pos);
    }

    public abstract long length();

    public abstract RandomInputStream clonar() throws IOException;
    public abstract String getEncodedPath();
    public abstract SMBFileroot getRootFileroot();
    public abstract String getName();
    public abstract boolean isNetworkStream();
    protected abstract boolean isClosed();

    @Override
    public void close() throws IOException {
        /* OJO: CONTROLAR ESTE EVENTO !!!!!!!!!*/
    }

    /**
     * Delegates to the underlying stream and ignores bytes already held in muted_buffer.
     */
    public final int available() throws IOException {
        return stream.available();
    }

    public final void mark(int readlimit) {
        stream.mark(readlimit);
    }

    public final boolean markSupported() {
        return stream.markSupported();
    }

    public final int read() throws IOException {
        byte b[]=new byte[1];
        int res =read(b,0,1);
        return (res==-1)?res: (b[0] & 0xFF);
    }

    /**
     * Keeps reading until len bytes arrive or a read returns 0 or -1. Returns the total if any
     * bytes came, else that last result.
     */
    private int streamRead(byte[] b, int off, int len) throws IOException {
        int res = -1;
        int n = 0;
        do {
            res = stream.read(b, off, len);
            if (res > 0) {
                off += res;
                len -= res;
                n += res;
            }
        } while ((len > 0) && (res > 0));
        if (n != 0) {
            res = n;
        }
        return res;
    }

    /**
     * Moves the buffer one block forward. Example with block 2048: a fill of 2148 bytes gives size
     * 2048 and overread 100, and reads stop at mutedBufferPos 2148. The next fill copies the 100
     * overread bytes to the front and reads up to 2048 more behind them. pos grows by 2048 and
     * mutedBufferPos becomes 2148 - 2048 = 100, the same file offset. Returns at most one block
     * length.
     */
    private int fillBuffer() throws IOException {
        int result;
        if (mutedBufferSizeOverRead> 0) {
            System.arraycopy(muted_buffer,MUTED_BUFFER_BLOCK_SIZE,muted_buffer,0,mutedBufferSizeOverRead);
            result= streamRead(muted_buffer,mutedBufferSizeOverRead,MUTED_BUFFER_BLOCK_SIZE + MUTED_BUFFER_BLOCK_SIZE_OVERREAD -mutedBufferSizeOverRead);
            if (result>0) result+=mutedBufferSizeOverRead;
        } else {
            result = streamRead(muted_buffer, 0, MUTED_BUFFER_BLOCK_SIZE + MUTED_BUFFER_BLOCK_SIZE_OVERREAD);
        }
        if (result > 0) {
            pos += mutedBufferSize;
            mutedBufferPos = mutedBufferPos > MUTED_BUFFER_BLOCK_SIZE ? mutedBufferPos - MUTED_BUFFER_BLOCK_SIZE : 0;
            if (result> MUTED_BUFFER_BLOCK_SIZE) {
                mutedBufferSize = MUTED_BUFFER_BLOCK_SIZE;
                mutedBufferSizeOverRead = result -MUTED_BUFFER_BLOCK_SIZE;
                result=MUTED_BUFFER_BLOCK_SIZE;
            } else {
                mutedBufferSize = result;
                mutedBufferSizeOverRead = 0;
            }
        }
        return result;
    }
    public synchronized final int read(byte[] b, int off, int len) throws IOException {
        if (isClosed()) throw new IOException("closed");
        int res = 0;
        while (len>0) {
            // Reads may run into the overread part, so the limit is size plus overread.
            if (mutedBufferPos<mutedBufferSize+ mutedBufferSizeOverRead) {
                int tolectura = Math.min(mutedBufferSize + mutedBufferSizeOverRead - mutedBufferPos, len);
                System.arraycopy(muted_buffer, mutedBufferPos, b, off, tolectura);
                res += tolectura;
                off+=tolectura;
                len -= tolectura;
                mutedBufferPos += tolectura;
            } else {
                // End of stream stops the loop; -1 is returned only when nothing was copied.
                if (fillBuffer() < 0) {
                    if (res==0) res=-1;
                    len = 0;
                }
            }
        }
        return res;
    }


    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Always throws, whatever mark recorded on the underlying stream.
     */
    public final synchronized void reset() throws IOException {
        throw new IOException("Unexpected");
    }

    /**
     * n plus the overread bytes already taken from the stream must make whole blocks. pos absorbs
     * the current block, its overread and the skipped bytes at once, then the buffer is emptied.
     * Returns the stream's count, which may be short.
     */
    private long doSkip(long n) throws IOException {
        if ((mutedBufferSizeOverRead + n) % MUTED_BUFFER_BLOCK_SIZE != 0){
            throw new RuntimeException("Unexpected");
        }
        long res = 0;
        do {
            long skipped = stream.skip(n - res);
            if (skipped > 0) {
                pos += mutedBufferSizeOverRead + skipped + mutedBufferSize;
                mutedBufferSize = 0;
                mutedBufferSizeOverRead = 0;
                res += skipped;
            } else {
                break;
            }
        } while (res != n);

        return res;
    }

    /**
     * Within the buffered bytes only mutedBufferPos moves. Example with block 2048, size 2048,
     * overread 100, mutedBufferPos 0 and n 5000: 2952 bytes lie past the block, so one block is
     * skipped by asking the stream for 2048 - 100 = 1948 bytes. pos becomes 4096, the next fill
     * starts there, and mutedBufferPos ends at the remaining 904, returning 5000. A short skip or
     * fill returns less than n.
     */
    public final synchronized long skip(final long n) throws IOException {
        if (mutedBufferSize + mutedBufferSizeOverRead < mutedBufferPos) {
            throw new RuntimeException("Unexpected");
        }
        long res = n;
        if (n <= mutedBufferSize + mutedBufferSizeOverRead - mutedBufferPos) {
            mutedBufferPos += (int)n;
        } else {
            // bytes que quedan por saltar tras el bloque actual
            long skip = (mutedBufferPos+n) -mutedBufferSize;
            res = mutedBufferSize - mutedBufferPos;
            mutedBufferPos = 0;
            final long blocks = skip / MUTED_BUFFER_BLOCK_SIZE;
            if (blocks >0) {
                // Overread bytes were already consumed from the stream, so they are subtracted
                // from the stream skip.
                final long dos = (blocks * MUTED_BUFFER_BLOCK_SIZE) -mutedBufferSizeOverRead;
                final long doCount = doSkip(dos);
                if (doCount != dos) {
                    res += doCount;
                    return res;
                }
                skip -= blocks * MUTED_BUFFER_BLOCK_SIZE;
                res += blocks * MUTED_BUFFER_BLOCK_SIZE;
            }
            int filled = fillBuffer();
            if (filled > 0) {
                mutedBufferPos = filled >= skip ? (int)skip : filled;
                res += mutedBufferPos;
            }
        }
        return res;
    }

    /**
     * A target before pos reopens the stream at the block boundary at or below it; with block
     * 2048, 5000 becomes 4096. The remaining distance from pos is then skipped, and a short skip
     * throws.
     */
    public final synchronized void seek(long scanOffset) throws IOException {
        if (scanOffset < pos) {
          resetStream((scanOffset/MUTED_BUFFER_BLOCK_SIZE)*MUTED_BUFFER_BLOCK_SIZE);
        }
        mutedBufferPos = 0;
        final long tt = scanOffset-pos;
        long seeked = skip(tt);
        if (tt!=seeked) {
            throw new IOException("Unable seek seeked="+seeked+" of "+tt+" size="+length()+" file="+getEncodedPath()+" scanOffset="+scanOffset );
        }
    }

    public final long getFilePointer() {
        return pos + mutedBufferPos;
    }

    /**
     * Repeats skip until n bytes are passed; a skip of 0 or less stops the loop and leads to the
     * throw.
     */
    protected static void forceStreamSkip(InputStream stream, long n) throws IOException {
        long res = 0;
        do {
            long skipped = stream.skip(n - res);
            if (skipped > 0) {
                res += skipped;
            } else {
                break;
            }
        } while (res != n);
        if (res != n) {
            throw new IOException("Unable seek");
        }
    }

    /**
     * The LE readers get this order: the first byte is lowest on a little-endian host (bytes 01 02
     * give 0x0201) and highest on a big-endian one (0x0102).
     */
    private long readLocalEndian(int byte_count) throws IOException {
        long res ;
        if (IS_BIG_ENDIAN) {
            res=0;
            for (int i=0;i<byte_count;i++) {
                res <<= 8;
                res = res | read();
            }
        } else {
            res=0;
            for (int i=0;i<byte_count;i++) {
                res =  res | (((long)read()) << (i<<3));
            }
        }
        return res;
    }

    public short readShortLE() throws IOException {
        return (short)(readLocalEndian(2) & 0xFFFF);
    }

    public int readIntLE() throws IOException {
        return (int)(readLocalEndian(4) & 0xFFFFFFFF);
    }

    public long readLongLE() throws IOException {
        return readLocalEndian(8);
    }
}
