/*
 * Test helpers for the batch service. script writes a shell file into the app's files folder and
 * stores its config. runQueuedJobs plays the system's part: it starts every queued
 * multiScriptsLauncher service and waits for its batch manager to end. log reads one script's
 * output from a log folder.
 */
package os.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;

/** Test support: configured scripts and the batch service the system would start. */
public class BatchJobs {
    public static configScript script(Application app, String alias, String body, int flags) throws Exception {
        File f = new File(app.getFilesDir(), alias + ".sh");
        FileWriter w = new FileWriter(f);
        w.write(body + "\n");
        w.close();
        // The record is read back by path so the returned config carries what the database stored,
        // such as its id.
        configScriptDB.putRecord(app, new configScript(f.getPath(), alias, flags, "", "/", 0, false));
        return configScriptDB.getRecord(app, f.getPath());
    }

    /** Starts the service for every queued job and waits until the batch manager is done. */
    public static void runQueuedJobs(Application app) throws Exception {
        Intent it;
        // Each queued intent gets its own start id, counting up from 1.
        int startId = 1;
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(multiScriptsLauncher.class.getName(), it.getComponent().getClassName());
            Robolectric.buildService(multiScriptsLauncher.class, it).create().get().onStartCommand(it, 0, startId++);
        }
        // The loop waits at most 600 rounds of 50 ms, about 30 seconds; a null
        // multiScriptsLauncher.manager means no batch is running.
        for (int i = 0; i < 600 && multiScriptsLauncher.manager != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull("batch still running", multiScriptsLauncher.manager);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String log(Application app, long type, long widgetId, String alias) throws Exception {
        // The log is alias.log in the folder named by type and widget id.
        return new script(new File(batchListActivity.getLogFile(app, type, widgetId), alias + ".log")).getOutput();
    }
}
