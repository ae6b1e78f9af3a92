/*
 * Exercises MountManager and AutoRW_RO_Manager against a fake /system mount. setUp answers the
 * mount-related host commands from a live map. The df answer reports /system as read-only or
 * read-write from the rw field. The remount answer logs its arguments to calls and changes rw only
 * when remountWorks is set. The lsof answer lists two open files of one process, and killpid logs
 * the kill and makes the next remount succeed. Tests assert on the exact sequence in calls.
 */
package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.MountManager;
import os.tools.fileroottypes.FilerootFile;

/** Mount information, remounting with retry / kill, and the temporary RW remount of operations. */
@RunWith(RobolectricTestRunner.class)
public class MountTest {
    private final List<String> calls = new ArrayList<String>();
    /**
     * Mount state of the fake /system, read by the df answer on each call, so later mount queries
     * see the effect of a remount.
     */
    private boolean rw = false;
    /**
     * When false, remount fails and leaves rw unchanged until killpid sets it back to true.
     */
    private boolean remountWorks = true;
    private Context ctx;

    private final Map<String, Object> commands = new HashMap<String, Object>();

    /** Remounting needs root: the host commands of mounts are answered here, the others are the app's */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        LibraryWiring.initFileroot(ctx);
        // Claims root, which the remount path needs; the last test switches it off in this same
        // map.
        commands.put("getRootMode", true);
        // df of the shell: device, size, used, available (KB), use %, mount point, options, type
        commands.put("getDFInfoKb", (Function<Object[], Object>) a -> new ArrayList<String>(Arrays.asList(
                "/dev/block/sda1\t1 000\t250\t750\t25\t/system\t" + (rw ? "rw" : "ro") + ",relatime\text4")));
        commands.put("remount", (Function<Object[], Object>) a -> {
            calls.add("remount " + a[0] + " " + a[1] + " " + a[2]);
            // a[2] is the requested read-write flag, while a[0] and a[1] are the device and the
            // mount point, as the expected calls show.
            if (remountWorks) rw = (Boolean) a[2];
            return remountWorks;
        });
        commands.put("getMylsof", (Function<Object[], Object>) a -> new ArrayList<String>(Arrays.asList(
                "812 logd /system/etc/x.conf", "812 logd /system/etc/y.conf")));
        commands.put("killpid", (Function<Object[], Object>) a -> {
            // The pid list may arrive as a String[] or as separate arguments; either way it is
            // logged as an array such as [812].
            calls.add("kill " + Arrays.toString(a[0] instanceof String[] ? (String[]) a[0] : a));
            // Killing the processes that hold the mount is what lets the retry succeed.
            remountWorks = true;
            return 0;
        });
        LibraryWiring.overrideCommands(commands);
    }

    @After
    public void tearDown() {
        LibraryWiring.restoreCommands();
    }

    @Test
    public void mountInformation() {
        // /system/app has no mount of its own, so it resolves to /system and reports that mount's
        // mode and type.
        assertEquals("RO ext4", MountManager.getMountInfo("/system/app").getInfo());
        // 250 KB used of a 1 000 KB total gives 250 per thousand.
        assertEquals(250, MountManager.getMountInfo("/system").getUsedPerThousand());
        // The size column "1 000" is expected to read as 1000 KB, with the space dropped, and the
        // size comes back in bytes: 1000 × 1024.
        assertEquals(1000 * 1024L, MountManager.getMountInfo("/system").getSize());
        assertFalse(MountManager.isMountedRW("/system"));
    }

    @Test
    public void failedRemountOffersToKillTheUsersAndRetry() {
        remountWorks = false;
        final boolean[] done = new boolean[1];
        MountManager.remountDevicesPathChecking(ctx, "/system", true, success -> done[0] = success);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The failure dialog lists the processes holding files on the mount, taken from the lsof
        // answer.
        assertTrue(shadowOf(d).getMessage().toString().contains("812 logd"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both lsof lines share pid 812, yet it is killed once, so duplicate pids are collapsed.
        assertEquals(Arrays.asList("remount /dev/block/sda1 /system true", "kill [812]",
                "remount /dev/block/sda1 /system true"), calls);
        // The completion callback reports whether the retry succeeded.
        assertTrue(done[0]);
        assertTrue(MountManager.isMountedRW("/system"));
    }

    @Test
    public void operationsOnReadOnlyMountsRemountForTheirTime() {
        AutoRW_RO_Manager m = new AutoRW_RO_Manager(null, new FilerootFile("/system/app/new.apk"), null);
        assertTrue(m.needsRemounting());
        // Remounts /system read-write for the operation; this is the first logged call.
        m.mount(true, null);
        // an interrupted operation leaves it RW until the next start
        AutoRW_RO_Manager.checkUncompleteRemount(ctx);
        // The second check finds nothing left to undo, so only one remount back to read-only is
        // logged.
        AutoRW_RO_Manager.checkUncompleteRemount(ctx);
        assertEquals(Arrays.asList("remount /dev/block/sda1 /system true", "remount /dev/block/sda1 /system false"), calls);

        // The map is shared with the proxy, so this put changes the answer at once.
        commands.put("getRootMode", false); // no root: nothing to remount
        assertFalse(new AutoRW_RO_Manager(null, new FilerootFile("/system/app/new.apk"), null).needsRemounting());
    }
}
