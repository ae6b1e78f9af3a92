package os.tools.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.tools.manager.Preferences;
import os.tools.manager.Preferences$ConfirmationFlag;

@RunWith(RobolectricTestRunner.class)
public class SManagerAppTest {
	private final SManagerApp app = (SManagerApp) RuntimeEnvironment.getApplication();

	/** A confirmation given once stays given when the app starts again (only versions before 97 drop it). */
	@Test
	public void confirmationSurvivesARestart() {
		Preferences.setConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
		app.onCreate();
		assertTrue(Preferences.getConfirmedFlag(Preferences$ConfirmationFlag.HTTP));
	}

	@Test
	public void httpZipAliasFollowsItsSetting() {
		PackageManager pm = app.getPackageManager();
		ComponentName alias = new ComponentName(app, "os.tools.scriptmanager.launcherActivityAliasSMBrowser");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
		Preferences.setNOHandleHttp();
		SManagerApp.checkHttpZip();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
	}
}
