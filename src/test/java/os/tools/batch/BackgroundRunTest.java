/*
 * Robolectric tests of scripts started without the console. A system broadcast or a widget click
 * queues the batch service, and BatchJobs.runQueuedJobs starts it by hand and waits for it. The
 * result is then read from the per-launcher log folder or from a toast. Scripts are written and
 * registered through BatchJobs, and each broadcast is followed by an idle of the main looper so
 * the receivers run before the started services are inspected.
 */
package os.tools.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import os.devwom.smbrowserlibrary.LibraryWiring;
import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.DummyPlugin;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.manager.Preferences;
import os.tools.scheduler.schedulerDB;
import os.tools.scheduler.schedulerNewActivity;
import os.tools.scriptmanager.R;
import os.tools.widget.SMDummyActivity;
import os.tools.widget.SMWidgetDB;
import os.tools.widget.SMWidgetProvider;

/** Scripts run without the console: by boot, network change, widget and shortcut. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRunTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    configScript script(String alias, String body, int flags) throws Exception {
        return BatchJobs.script(app, alias, body, flags);
    }

    void runQueuedJobs() throws Exception {
        BatchJobs.runQueuedJobs(app);
    }

    String log(long type, long widgetId, String alias) throws Exception {
        return BatchJobs.log(app, type, widgetId, alias);
    }

    @Test
    public void bootRunsBootScriptsIntoTheBatchLogShownByTheViewer() throws Exception {
        // Only the script with flags 8 is expected to run at boot: the boot log folder later holds
        // just the info file and its log, and $SM_LAUNCHER prints ONBOOT.
        script("atboot", "echo booted $SM_LAUNCHER", 8);
        script("other", "echo other", 2);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedJobs();

        // Type -1 with widget id -1 names the folder of boot runs; the same pair is used below to
        // read the atboot log.
        File dir = batchListActivity.getLogFile(app, -1, -1);
        assertTrue(new File(dir, "info").exists());
        assertEquals(2, dir.list().length);
        assertEquals("booted ONBOOT\n", log(-1, -1, "atboot"));

        // selectLog only starts the picker; the started intent is taken from the app's shadow and
        // built into a real activity, which shows a dialog of logs.
        batchListActivity.selectLog(app);
        batchListActivity picker = Robolectric.buildActivity(batchListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog logs = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first log in the dialog is the boot run, labelled with the runAtBoot string followed
        // by " (".
        assertTrue(logs.getListView().getAdapter().getItem(0).toString().startsWith(app.getString(R.string.runAtBoot) + " ("));
        // Choosing a log finishes the picker and starts the viewer, whose intent is built into a
        // second activity.
        shadowOf(logs).clickOnItem(0);
        assertTrue(picker.isFinishing());
        Intent shown = shadowOf(picker).getNextStartedActivity();
        batchListActivity viewer = Robolectric.buildActivity(batchListActivity.class, shown).setup().get();
        ListView list = viewer.getListView();
        // The viewer lists one entry per script that ran, here only atboot, which only echoed and
        // so ended with exit code 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("atboot", ((script) list.getAdapter().getItem(0)).getAlias());
        assertEquals(0, ((script) list.getAdapter().getItem(0)).getExitCode());
    }

    @Test
    public void networkChangeRunsNetworkScriptsWithTheNetworkInEnvironment() throws Exception {
        script("onnet", "echo $SM_NET_TYPE $SM_NET_CONNECTED", 2);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A connectivity change without network info still starts the service, with only
        // SM_LAUNCHER=ONNETWORK in its env extra. Reading it here takes it off the queue, so
        // runQueuedJobs below runs only the job of the second broadcast.
        assertArrayEquals(new String[] { "SM_LAUNCHER=ONNETWORK" },
                shadowOf(app).getNextStartedService().getStringArrayExtra("env"));
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set through reflection so $SM_NET_TYPE prints WIFI; the connected state
        // makes $SM_NET_CONNECTED print 1.
        ReflectionHelpers.setField(ni, "mTypeName", "WIFI");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedJobs();
        // Network runs are read from the folder of type -2 with widget id -1.
        assertEquals("WIFI 1\n", log(-2, -1, "onnet"));
    }

    @Test
    public void bluetoothEventRunsEventScriptsWithThePassedEnvironment() throws Exception {
        script("onbt", "echo $SM_BT", 256);
        // The strings in sm_env_vars become the script's environment, so SM_BT=on makes the script
        // print on; its log is under type -3.
        app.sendBroadcast(new Intent("os.devwom.smevents.ACTION_SMEVENT").putExtra("sm_event", "BLUETOOTH")
                .putExtra("sm_env_vars", new String[] { "SM_LAUNCHER=ONEVENT", "SM_BT=on" }));
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedJobs();
        assertEquals("on\n", log(-3, -1, "onbt"));
    }

    @Test
    public void shortcutBroadcastRunsTheScriptAndToastsItsResult() throws Exception {
        configScript s = script("short", "exit 3", 0);
        // Setting up the dummy activity with the shortcut action and a scriptid: uri holding the
        // script's id sends the broadcast that is taken from the app's shadow below.
        Robolectric.buildActivity(SMDummyActivity.class, new Intent(onBroadcastReceiver.ACTION_SHORTCUT_RUN,
                Uri.parse("scriptid://scriptid/id/" + s.getId()))).setup();
        // Robolectric's manifest receivers match actions only, not the scriptid: data
        new onBroadcastReceiver().onReceive(app, shadowOf(app).getBroadcastIntents().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedJobs();
        // The toast names the alias and the script's exit code, 3 from exit 3.
        assertEquals("short finished with exit code 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundWidgetRunsItsScriptAndShowsTheResult() throws Exception {
        configScript s = script("wid", "echo w", 0);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(SMWidgetProvider.class, R.layout.appwidget_provider);
        // The widget is stored with FLG_BACKGROUND, and updateAppWidget builds its views so that a
        // click on widgetlayout queues the batch service.
        SMWidgetDB.putWidget(app, id, s, SMWidgetDB.configScriptWidget.FLG_BACKGROUND);
        SMWidgetProvider.updateAppWidget(app, awm, id, false);
        shadowOf(awm).getViewFor(id).findViewById(R.id.widgetlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedJobs();
        // A second idle lets the toast posted by the finished job be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wid finished with exit code 0", ShadowToast.getTextOfLatestToast());
        // Widget runs log under type -10 and the widget's own id.
        assertEquals("w\n", log(-10, id, "wid"));
    }

    @Test
    public void thirdBootWithinTenMinutesAsksForAQuickRebootAndEarlierOnesFireMissedSchedules() throws Exception {
        script("atboot", "true", 8);
        File out = new File(app.getFilesDir(), "missed.out");
        configScript s = script("missed", "echo $SM_LAUNCHER >> " + out, 0);
        // Id -1 opens the editor on a new schedule. Adding a script goes through an activity
        // started for result, answered here with the script's id and alias.
        schedulerNewActivity editor = Robolectric.buildActivity(schedulerNewActivity.class,
                new Intent(app, schedulerNewActivity.class).putExtra("id", -1L)).setup().get();
        editor.findViewById(R.id.addscript).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", s.getId()).putExtra("alias", "missed"));
        editor.findViewById(R.id.save).performClick();
        // Saving stores the only schedule; its id keys both its entry in the alarms preferences
        // and the action of the alarm intent checked at the end.
        long id = schedulerDB.getSchedules(app).get(0).getId();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm(); // a reboot clears the alarms
        long now = System.currentTimeMillis();
        // A last alarm one hour ago, with checkmissingschedules on, makes this schedule count as
        // missed at boot.
        app.getSharedPreferences("alarms", 0).edit().putLong("alarm" + id, now - 3600000L).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkmissingschedules", true).commit();
        // A last boot one minute ago and a count of 0 make the three boots below consecutive boots
        // within ten minutes.
        Preferences.forceLastBoot(now - 60000L);
        Preferences.setConsecutiveBoots(0);
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The third boot starts the quick reboot activity, and exactly two services were started
        // before it.
        assertEquals("os.devwom.smanager.QUICK_REBOOT", shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());

        // Every alarm scheduled during the boots that is already due is fired, which queues the
        // service run below.
        for (ShadowAlarmManager.ScheduledAlarm due : shadowOf(am).getScheduledAlarms())
            if (due.triggerAtTime <= System.currentTimeMillis())
                shadowOf(am).fireAlarm(due);
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedJobs();
        // The script appends one line per run, so a single SCHEDULER line means the missed
        // schedule ran exactly once.
        assertEquals("SCHEDULER\n", new String(Files.readAllBytes(out.toPath())));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
        // After running, the schedule has a new alarm in the future whose intent action is the
        // schedule id.
        assertTrue(next.triggerAtTime > now);
        assertEquals("" + id, shadowOf(next.operation).getSavedIntent().getAction());
    }

    /** Robolectric registers the manifest's receivers by action only, so the package: data is matched here */
    private void packageChange(String action, String pkg) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match each action; it is then built by class name and
        // called directly.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void packageChangesRefreshTheAppsOfMimeTypesAndTheAddOnPlugins() throws Exception {
        LibraryWiring.initFileroot(app);
        // No app opens this extension yet, and plugin slot 3 still holds the DummyPlugin.
        SMBFileroot odd = new FilerootFile(new File(app.getFilesDir(), "b.qqq").getPath());
        assertFalse(MimeType.hasDefaultApp(app, odd));
        assertTrue(PluginManager.getPlugins().get(3) instanceof DummyPlugin);
        PackageManager pm = app.getPackageManager();
        Signature[] signed = { new Signature("0102") };
        // The app and both installed packages carry the same signature.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
        for (String pkg : new String[] { "com.example.viewer", "os.devwom.smanager.ftp" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The add-ons' code path is the app's own, so a class loaded for the ftp package is
            // the test Plugin class.
            info.applicationInfo.sourceDir = app.getPackageCodePath();
            info.signatures = signed;
            shadowOf(pm).installPackage(info);
        }
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        viewer.activityInfo.applicationInfo = pm.getApplicationInfo("com.example.viewer", 0);
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("file:///b.qqq")), viewer);

        // Adding the ftp package refreshes what MimeType knows of default apps, and it replaces
        // slot 3 with the plugin built by the test Plugin class, which answers with this package
        // name.
        packageChange(Intent.ACTION_PACKAGE_ADDED, "os.devwom.smanager.ftp");
        assertTrue(MimeType.hasDefaultApp(app, odd));
        assertEquals("os.devwom.smanager.ftp", ((PluginInterface) PluginManager.getPlugins().get(3)).getPackageName());
        assertFalse(PluginManager.getPlugins().get(3) instanceof DummyPlugin);
        shadowOf(pm).deletePackage("os.devwom.smanager.ftp");
        // The package is deleted before the removal broadcast, and slot 3 then goes back to a
        // DummyPlugin.
        packageChange(Intent.ACTION_PACKAGE_REMOVED, "os.devwom.smanager.ftp");
        assertTrue(PluginManager.getPlugins().get(3) instanceof DummyPlugin);
    }
}
