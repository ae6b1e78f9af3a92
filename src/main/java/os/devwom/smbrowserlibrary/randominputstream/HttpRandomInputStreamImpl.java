/*
 * Serves an HTTP resource as a forward-reading InputStream whose position is moved by dropping the
 * connection and opening a new one with a Range header. The constructor sends a plain request and
 * records the length, Last-Modified and ETag. Reads advance pos, while skip and getNewInputStream
 * rebuild the connection at a new offset and check the reply's Content-Range. The If-Range variant
 * that last succeeded is tried first next time.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * InputStream HTTP que emula el posicionamiento mediante peticiones Range
 */
class HttpRandomInputStreamImpl extends InputStream {
    private long pos;
    private final long length;
    private boolean closed = false;

    enum RequestTypes {
        SIMPLE, IFRANGE_DATE, IFRANGE_TAG
    };
    /**
     * The variant skip tries first; it is replaced by whichever variant last produced a matching
     * Content-Range.
     */
    RequestTypes preferedRequest = RequestTypes.SIMPLE;
    HttpURLConnection connection;
    private InputStream stream;
    final String request;
    private final String lastModif;
    final String eTag;

    HttpRandomInputStreamImpl(String Request) throws IOException {
        // Prepara la request http
        request = Request;

        connection = getNewConnection();
        connection.connect();
        // The length is -1 when the server sends no length; seeks then fail the end
        // check and the overflow guard.
        length = contentLength(connection);
        lastModif = connection.getHeaderField("Last-Modified");
        eTag = connection.getHeaderField("ETag");
        stream = connection.getInputStream();
        pos =0;
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public long length() {
        return length;
    }

    /**
     * Repositions to the absolute offset from: zeroing pos makes skip(from) request exactly that
     * offset. Returns this object, so the caller keeps reading through it.
     */
    public InputStream getNewInputStream(long from) {
        if(pos != from) {
            pos = 0;
            skip(from);
        }
        return this;
    }

    @Override
    public int read() throws IOException {
        int res = stream.read();
        // pos counts bytes actually delivered; -1 at end leaves it unchanged.
        if( res >= 0) pos++;
        return res;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int res;
        try {
            res = stream.read(b, off, len);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        if( res > 0) pos+=res;
        return res;
    }

    private HttpURLConnection getNewConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (new URL(request)).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Returns the failure instead of throwing so the caller can retry with another variant; null
     * means the new stream starts at pos plus skip.
     */
    private IOException skip(long skip, RequestTypes preferedRequest) {
        IOException error = null;
        // The old stream and connection are dropped first, so they are gone even if this attempt
        // fails.
        try {stream.close(); connection.disconnect();} catch (IOException e) {e.printStackTrace();}
        try {
            connection = getNewConnection();
            final long nuevaPosicion = pos +skip;
            connection.setRequestProperty("Range", "bytes=" + nuevaPosicion + "-");
            switch (preferedRequest) {
                case IFRANGE_DATE:
                    // With If-Range the server sends the range only while the validator matches;
                    // otherwise it returns the whole body, no Content-Range arrives and the
                    // attempt counts as unseekable.
                    connection.setRequestProperty("If-Range", lastModif);
                    break;
                case IFRANGE_TAG:
                    connection.setRequestProperty("If-Range", eTag);
                    break;
            }
            stream = connection.getInputStream();
            String contentRange = connection.getHeaderField("Content-Range");
            // For a 1000-byte resource and nuevaPosicion 100 the header must read "bytes
            // 100-999/1000": the start must equal the requested offset and the end length - 1, or
            // the reply is rejected.
            if (contentRange != null && contentRange.startsWith("bytes ")) {
                String range = contentRange.substring("bytes ".length());
                String[] values_r = range.split("/");
                if (values_r.length != 2) {
                    error = HttpRandomInputStream.HTTPUnseekableException;
                } else {
                    String[] values = values_r[0].split("-");
                    if (!("" + (nuevaPosicion)).equals(values[0])) {
                        error = HttpRandomInputStream.HTTPUnseekableException;
                    } else if (!("" + (length - 1L)).equals(values[1])) {
                        error = HttpRandomInputStream.HTTPUnseekableException;
                    } else {
                        pos = nuevaPosicion;
                        // The only success path: pos moves and this variant becomes the preferred
                        // one.
                        this.preferedRequest = preferedRequest;
                    }
                }
            } else {
                error = HttpRandomInputStream.HTTPUnseekableException;
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
        }
        return error;
    }

    @Override
    public long skip(long skip) {
        if (length < pos + skip) {
            throw rethrow(new IOException("File overflow"));
        }
        IOException error = skip(skip, preferedRequest);
        if (error != null) {
            // if seek fails automatically use another request to perform the skip operation
            if (HttpRandomInputStream.HTTPUnseekableException.equals(error)){
                // Retries the same offset with each other variant in declaration order, stopping
                // at the first success; other I/O errors are not retried.
                RequestTypes tipos[] = RequestTypes.values();
                for (int i=0;i<tipos.length;i++) {
                    if (tipos[i] != preferedRequest) {
                        error = skip(skip, tipos[i]);
                        if (error == null) break;
                    }
                }
            }
        }

        if (error != null) {
            throw rethrow(error);
        }
        return skip;
    }

    @Override
    public synchronized void close() throws IOException {
        closed=true;
        try {
            stream.close();
        } finally {
            connection.disconnect();
        }
        super.close();
    }

    boolean isClosed() {
        return closed;
    }

    // Lanza la excepcion sin declararla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T, inferred as RuntimeException at the call site, lets a checked
        // IOException leave skip, which declares none. Callers write throw rethrow(...) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
