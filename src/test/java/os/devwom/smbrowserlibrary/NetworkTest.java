/*
 * Serves a 100 000-byte array over a local HTTP server and reads it back. TestUi.serve records
 * each Range header in ranges and honours ranges only while honourRange holds. This lets tests
 * check both the requests HttpRandomInputStream sends and how it behaves without range support.
 * The last test queues a download through the shadowed DownloadManager and feeds DownloadReceiver
 * the broadcasts the system would send.
 */
package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import os.devwom.smbrowserlibrary.base.DownloadReceiver;
import os.devwom.smbrowserlibrary.randominputstream.HttpRandomInputStream;
import os.tools.TestUi;

/** HTTP archives read with Range requests, and downloads through the DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer server;
    /**
     * Filled with a pattern that changes from byte to byte, so data read from a wrong offset would
     * not match.
     */
    private final byte[] data = new byte[100000];
    /**
     * Synchronized because the server records requests on its own threads while the test reads the
     * list.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The server reads this through a supplier on each request, so a test can switch it before
     * opening the stream.
     */
    private boolean honourRange = true;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + i / 251);
        server = TestUi.serve("/archive.zip", data, () -> honourRange, ranges);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/archive.zip";
    }

    @Test
    public void httpArchiveSeeksWithRangeRequests() throws IOException {
        HttpRandomInputStream in = new HttpRandomInputStream(url());
        // The length is known from the server before any seek.
        assertEquals(data.length, in.length());
        in.seek(70001);
        byte[] got = new byte[300];
        assertEquals(300, in.read(got));
        byte[] want = new byte[300];
        System.arraycopy(data, 70001, want, 0, 300);
        assertArrayEquals(want, got);
        // Reads are aligned to 2048-byte blocks: 70001 / 2048 = 34 and 34 × 2048 = 69632, so a
        // request for bytes=69632- is expected. The list itself serves as the failure message.
        assertTrue(ranges.toString(), ranges.contains("bytes=" + (70001 / 2048 * 2048) + "-"));
        in.close();
    }

    @Test
    public void serverWithoutRangesCanNotSeek() throws IOException {
        honourRange = false;
        HttpRandomInputStream in = new HttpRandomInputStream(url());
        try {
            // Only the seek fails; opening the stream without range support does not.
            in.seek(50000);
            fail("seek without ranges");
        } catch (IOException e) {
            // The same shared exception instance is thrown, so the test checks identity rather
            // than type.
            assertSame(HttpRandomInputStream.HTTPUnseekableException, e);
        }
    }

    @Test
    public void downloadIsQueuedUnderAFreeNameNotifiedAndShown() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // Taking the name archive.zip in Downloads makes the download pick the next free name.
        new File(dir, "archive.zip").createNewFile();

        DownloadReceiver.downloadUri(ctx, Uri.parse(url()), false);

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        android.database.Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request req = sdm.getRequest(id);
        assertEquals(Uri.parse(url()), shadowOf(req).getUri());
        // Because the file already exists, the target becomes archive-1.zip, with the suffix
        // placed before the extension.
        assertEquals(Uri.fromFile(new File(dir, "archive-1.zip")).getPath(), shadowOf(req).getDestination().getPath());

        // Marks the request as finished, so the completion broadcast finds a successful download.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        new DownloadReceiver().onReceive(ctx, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A completed download raises exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        new DownloadReceiver().onReceive(ctx, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clicking the download notification opens the system's list of downloads.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started.getAction());
    }
}
