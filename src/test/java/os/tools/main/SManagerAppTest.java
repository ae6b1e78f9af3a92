/*
 * Runs the application object's onCreate again under Robolectric and checks what it leaves behind:
 * a stored confirmation flag, the enabled state of the http zip launcher alias, and crash
 * reporting with its watchdog thread. app is the Robolectric application cast to SManagerApp; the
 * application class configured for tests extends it.
 */
package os.tools.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.tools.manager.Preferences;
import os.tools.manager.Preferences$ConfirmationFlag;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class SManagerAppTest {
	private final SManagerApp app = (SManagerApp) RuntimeEnvironment.getApplication();

	/** A confirmation given once stays given when the app starts again (only versions before 97 drop it). */
	@Test
	public void confirmationSurvivesARestart() {
		Preferences.setConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
		// Calling onCreate again runs the start-up path a second time over the flag stored just
		// before.
		app.onCreate();
		assertTrue(Preferences.getConfirmedFlag(Preferences$ConfirmationFlag.HTTP));
	}

	@Test
	public void httpZipAliasFollowsItsSetting() {
		PackageManager pm = app.getPackageManager();
		ComponentName alias = new ComponentName(app, "os.tools.scriptmanager.launcherActivityAliasSMBrowser");
		// The alias is enabled by default, before the setting changes.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
		Preferences.setNOHandleHttp();
		// checkHttpZip reads the http setting and applies it to the alias component.
		SManagerApp.checkHttpZip();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
	}

	/** ACRA in dialog mode with the app's texts, and the watchdog, only when crash reports are enabled. */
	@Test
	public void crashReportingStartsOnlyWhenEnabled() {
		// The handler in place before onCreate is kept so it can be restored.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		assertFalse(before instanceof ErrorReporter);
		assertFalse(app.watchDog.isAlive());
		// commit stores enableacra synchronously, so onCreate reads it as true.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableacra", true).commit();
		try {
			app.onCreate();
			assertTrue(app.watchDog.isAlive());
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
			assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
			assertEquals(R.string.acra_crash_dialog_text, ACRA.getConfig().resDialogText());
		} finally {
			// a crash reported in dialog mode ends the process: the test JVM
			app.watchDog.interrupt();
			// Restoring the earlier handler stops the reporter from catching failures in later
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
