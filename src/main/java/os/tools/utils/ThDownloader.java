/*
 * Thread that runs SystemTools.downloadAndSave_base and keeps any IOException, so the thread that
 * started it can rethrow it once the download ends.
 */
package os.tools.utils;

import android.content.Context;

import java.io.IOException;

class ThDownloader extends Thread {

    private final Context ctx;
    private final java.net.URL url;
    private final os.devwom.smbrowserlibrary.base.SMBFileroot destFile;
    private IOException exception = null;

    public  ThDownloader(Context ctx,java.net.URL url,os.devwom.smbrowserlibrary.base.SMBFileroot destFile) {
        this.ctx = ctx;
        this.url = url;
        this.destFile = destFile;
    }

    @Override
    public final void run() {
        try {
            SystemTools.downloadAndSave_base(ctx,url, destFile);
        } catch (IOException e) {exception=e;}
    }

    void startAndwaitEnd() throws IOException {

        start();
        // Joining in a loop keeps waiting through interrupts. Once join has returned, the
        // exception written by run is visible to this thread.
        do {
            try {join();	} catch (InterruptedException e) { e.printStackTrace(); }
        } while (isAlive());

        if (exception!=null) {
            throw exception;
        }
    }

}
