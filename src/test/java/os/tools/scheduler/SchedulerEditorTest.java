/*
 * Covers a schedule's life from the editor to its alarm. The first test saves a new schedule
 * holding one script and checks that an alarm is armed. It then fires that alarm and runs the
 * queued jobs, and checks from the log that the script ran as launched by the scheduler. Finally
 * it turns the schedule off from the list screen, which must both deactivate it and cancel the
 * alarm. The second test checks that a monthly schedule whose day has passed this month is armed
 * for the same month next year.
 */
package os.tools.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;
import java.util.Vector;

import os.tools.batch.BatchJobs;
import os.tools.filterscript.configScript;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class SchedulerEditorTest {
    @Test
    public void savedScheduleArmsAnAlarmWhoseFiringRunsItsScriptsUntilTurnedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        configScript s = BatchJobs.script(app, "s", "echo $SM_LAUNCHER", 0);

        // An id of -1 opens the editor on a new schedule rather than an existing one.
        schedulerNewActivity editor = Robolectric.buildActivity(schedulerNewActivity.class,
                new Intent(app, schedulerNewActivity.class).putExtra("id", -1L)).setup().get();
        editor.findViewById(R.id.addscript).performClick();
        // addscript starts a picker for a result; the test answers it with the script's id and
        // alias as a picker would.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("id", s.getId()).putExtra("alias", "s"));
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());

        // get(0) relies on the fresh database holding only the schedule just saved.
        schedule saved = schedulerDB.getSchedules(app).get(0);
        assertEquals(s.getId(), ((schedule.scriptIdPair) saved.getScripts().get(0)).id);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Sending the alarm's PendingIntent and idling delivers it; running the queued jobs then
        // executes the script, whose log line "SCHEDULER" shows SM_LAUNCHER was set by the
        // scheduler.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        BatchJobs.runQueuedJobs(app);
        assertEquals("SCHEDULER\n", BatchJobs.log(app, saved.getId(), -1, "s"));

        schedulerActivity screen = Robolectric.buildActivity(schedulerActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.events);
        // The row is built straight from the adapter, since the list is never laid out here.
        View row = list.getAdapter().getView(0, null, list);
        ((ToggleButton) row.findViewById(R.id.enabled)).setChecked(false);
        assertFalse(schedulerDB.getSchedule(app, saved.getId()).isActivated());
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void aMonthlyScheduleOfOnlyThisMonthWhoseDayPassedIsArmedForNextYear() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        schFrequency f = new schFrequency();
        f.setFreq(true);
        f.setEnabledDayMonth(now.get(Calendar.MONTH), true);
        // the 1st at 00:00, so this month's run has passed
        schedule s = new schedule(-1, f.getValue(), "monthly", new Vector());
        s.setActivated(true);
        // The schedule is saved before scheduleBatch so it has an id for the alarm.
        s.save(app);
        s.scheduleBatch(app, false);

        Calendar next = Calendar.getInstance();
        // clear() zeroes the time fields, so the expected trigger is exactly midnight on the 1st;
        // for example, a run from the 15th of month M expects the 1st of M in the next year.
        next.clear();
        next.set(now.get(Calendar.YEAR) + 1, now.get(Calendar.MONTH), 1);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(next.getTimeInMillis(), shadowOf(am).getNextScheduledAlarm().triggerAtTime);
    }
}
