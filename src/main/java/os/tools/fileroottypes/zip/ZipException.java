/*
 * Checked IOException subtype for ZIP format errors, built with or without a message.
 */
package os.tools.fileroottypes.zip;

import java.io.IOException;

public class ZipException extends IOException {
    private static final long serialVersionUID = 8000196834066748623L;

    public ZipException() {
    }

    public ZipException(String theMessage) {
        super(theMessage);
    }
}
