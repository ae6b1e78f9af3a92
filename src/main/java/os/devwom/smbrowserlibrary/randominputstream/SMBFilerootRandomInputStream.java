/*
 * Supplies RandomInputStream with streams over an SMBFileroot, which also answers length, name,
 * path and closed state. The constructor passes no stream, and resetStream(0) opens the first one.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Gestiona la clase SeekableInputStream
 */
public class SMBFilerootRandomInputStream extends RandomInputStream {
    private final SMBFileroot file;

    public SMBFilerootRandomInputStream(SMBFileroot file) throws IOException {
        super(null);
        this.file = file;
        resetStream(0);
    }

    @Override
    protected final
    InputStream getSeekedStream(InputStream stream, long pos) throws IOException {

        // A SeekableInputStream is moved in place and reused. Any other stream is replaced by a
        // new independent stream from the file, skipped forward to pos. The old stream is closed
        // only afterwards, so a failed open or skip leaves it untouched.
        if (stream instanceof SeekableInputStream) {
            SeekableInputStream is = (SeekableInputStream) stream;
            is.seek(pos);
        } else {
            InputStream newStream = file.getIndependentInputStream();
            if (pos>0) forceStreamSkip(newStream,pos);
            if (stream!=null) try {stream.close();} catch (IOException e) {e.printStackTrace();}
            stream = newStream;
        }
        return stream;
    }

    @Override
    public RandomInputStream clonar() throws IOException{
        return new SMBFilerootRandomInputStream(file);
    }

    @Override
    public final long length() {
        // Directories have no byte length, so this throws for them.
        if (file.isDirectory()) {
            throw new RuntimeException("unexpected");
        }
        return file.getSize();
    }

    @Override
    public String getEncodedPath() {
        return file.getEncodedPath();
    }

    @Override
    public SMBFileroot getRootFileroot() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isNetworkStream() {
        return file.isNetworkFile();
    }

    @Override
    protected boolean isClosed() {
        return file.isClosed();
    }
}
