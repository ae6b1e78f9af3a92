/*
 * Runs the widget configure activity with a new widget id, picks the only script from its list,
 * and checks the result it returns along with the stored widget and its views. Without a licence,
 * since the stub LicenseChecker always refuses, the widget is a foreground one. It shows "# wid",
 * and a click on it starts the console's launch action. Once the script is deleted and the widget
 * updated, the label reads "REMOVED".
 */
package os.tools.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.tools.batch.BatchJobs;
import os.tools.console.ConsoleActivity;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {
    @Test
    public void withoutLicenceAPickedScriptMakesAForegroundWidgetUntilTheScriptIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The script must exist before the activity loads its list, since the click below takes
        // position 0.
        configScript s = BatchJobs.script(app, "wid", "true", 1);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(SMWidgetProvider.class, R.layout.appwidget_provider);

        SMWidgetConfigure conf = Robolectric.buildActivity(SMWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        // Runs the work posted while the activity started, so the list is filled before the click.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) conf.findViewById(R.id.scripts);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertFalse(SMWidgetDB.getWidget(app, id).isBackground());
        TextView text = (TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.appwidget_text);
        assertEquals("# wid", text.getText().toString());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        shadowOf(awm).getViewFor(id).findViewById(R.id.widgetlayout).performClick();
        // Only the intent action is compared, not its extras.
        assertEquals(ConsoleActivity.getLaunchIntent(app, s).getAction(), shadowOf(app).getNextStartedActivity().getAction());

        configScriptDB.delete(app, s);
        // The widget is redrawn only on this explicit update; deleting the script alone does not
        // change the view read below.
        SMWidgetProvider.updateAppWidget(app, awm, id, false);
        text = (TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.appwidget_text);
        assertEquals("REMOVED", text.getText().toString());
    }
}
