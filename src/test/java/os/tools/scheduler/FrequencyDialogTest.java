/*
 * Opens frequencyDialog on a frequency running from 10:00 to 23:59 every 30 minutes. It picks
 * 08:15 as the end time through the time picker, and expects a toast naming both times plus an
 * unchanged until label, so an end earlier than the start is never accepted.
 */
package os.tools.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class FrequencyDialogTest {
    @Test
    public void endTimeBeforeStartTimeIsRejectedWithTheAppsMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        schFrequency f = new schFrequency();
        f.setHourMinuteStart(10, 0);
        f.setHourMinuteStop(23, 59);
        f.setRepeatMinutes(30);
        // onOkPressed gets an empty body because OK is never pressed here, so the test does not
        // depend on what it does.
        frequencyDialog dialog = new frequencyDialog(activity, f, "task") {
            @Override
            protected void onOkPressed(schFrequency frequency) {
            }
        };
        dialog.show();
        // Clicking the stop-time row opens a TimePickerDialog, fetched as the latest dialog shown.
        dialog.findViewById(R.id.LLayoutStopTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Invalid end time: 10:00 > 08:15", ShadowToast.getTextOfLatestToast());
        // The until label reads 00:00 afterwards, showing that the rejected 08:15 was not stored.
        assertEquals("00:00", dialog.untilText.getText().toString());
    }
}
