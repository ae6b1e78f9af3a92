/*
 * Wraps an HTTP URL as a RandomInputStream. Every reposition the base class asks for goes to
 * HttpRandomInputStreamImpl, which reissues a ranged request and returns itself as the stream. The
 * connection is opened before resetStream(0), so that first reset finds the impl already at 0 and
 * sends nothing.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.StaticInterface;

public class HttpRandomInputStream extends RandomInputStream {

    /**
     * One shared instance with a localized message. The impl returns this exact object for failed
     * range checks and compares against it by equality to tell them from other I/O errors.
     */
    public static final IOException HTTPUnseekableException = new IOException(StaticInterface.cmds.getContext().getString(R.string.errno_sm_httpnotseekable));
    private final HttpRandomInputStreamImpl httpStream;

    public HttpRandomInputStream(String Request) throws IOException {
        super(null);
        httpStream = new HttpRandomInputStreamImpl(Request);
        resetStream(0);
    }

    public long length() {
        return httpStream.length();
    }

    @Override
    protected InputStream getSeekedStream(InputStream stream, long pos) {
        return httpStream.getNewInputStream(pos);
    }

    @Override
    public RandomInputStream clonar() throws IOException {
        return new HttpRandomInputStream( httpStream.request );
    }

    @Override
    public String getEncodedPath() {
        return httpStream.request;
    }

    @Override
    public SMBFileroot getRootFileroot() {
        return null;
    }

    @Override
    public String getName() {
        // Keeps the text from the last '/' onward, slash included.
        return httpStream.request.substring(httpStream.request.lastIndexOf('/'));
    }

    @Override
    public boolean isNetworkStream() {
        return true;
    }

    @Override
    protected boolean isClosed() {
        return httpStream.isClosed();
    }
}
