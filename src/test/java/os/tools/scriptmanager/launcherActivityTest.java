package os.tools.scriptmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import os.tools.main.LauncherActivityMainFragment;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;

@RunWith(RobolectricTestRunner.class)
public class launcherActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private ActivityController<launcherActivity> start(Intent intent) {
		ActivityController<launcherActivity> controller = Robolectric.buildActivity(launcherActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static TypeFragment page(launcherActivity activity) {
		return ((LauncherActivityMainFragment) activity.getSupportFragmentManager().findFragmentByTag("main"))
				.getActiveTypeFragment();
	}

	@Test
	public void launcherIntentOpensDefaultPageUnlicensed() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launcherActivity activity = start(launch).get();
		assertEquals(TypeFragment.SCRIPT_MANAGER, page(activity));
		assertFalse(launcherActivity.isInited(activity));
		assertFalse(launcherActivity.isInited(null));
	}

	@Test
	public void favoritesSettingAndSwitchIntentsChooseThePage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("viewfavorites", true).commit();
		ActivityController<launcherActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		launcherActivity activity = controller.get();
		assertEquals(TypeFragment.FAVORITES, page(activity));

		controller.newIntent(launcherActivity.getSwitchToIntent(context, TypeFragment.CONSOLE, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TypeFragment.CONSOLE, page(activity));
		assertTrue(activity.exitConsole());
		// The smooth move posts its steps from a thread.
		for (int i = 0; i < 100 && page(activity) != TypeFragment.FAVORITES; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(TypeFragment.FAVORITES, page(activity));
		assertFalse(activity.exitConsole());
	}
}
