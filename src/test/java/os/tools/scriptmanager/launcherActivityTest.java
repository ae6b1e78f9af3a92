/*
 * Checks how the launcher chooses and changes its page. The choice can come from the launch
 * intent, an intent naming a page, the favorites setting, a switch intent sent to a running
 * activity, or the arrow buttons. start sets up an activity and idles the looper, and page reads
 * the active page from the "main" fragment. pageAfterMove polls for the result of smooth moves,
 * which post their steps from another thread.
 */
package os.tools.scriptmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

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
		// Idling after setup lets posted page selection run before any test reads the page.
		ActivityController<launcherActivity> controller = Robolectric.buildActivity(launcherActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static TypeFragment page(launcherActivity activity) {
		return ((LauncherActivityMainFragment) activity.getSupportFragmentManager().findFragmentByTag("main"))
				.getActiveTypeFragment();
	}

	// A smooth move posts its steps from a thread.
	private static TypeFragment pageAfterMove(launcherActivity activity, TypeFragment expected) throws InterruptedException {
		// Polls up to 100 times at 10 ms, idling the looper each round, and returns whatever page
		// is active at the end so the caller's assertion reports it.
		for (int i = 0; i < 100 && page(activity) != expected; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page(activity);
	}

	@Test
	public void launcherIntentOpensDefaultPageUnlicensed() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launcherActivity activity = start(launch).get();
		assertEquals(TypeFragment.SCRIPT_MANAGER, page(activity));
		// isInited is false for this activity and also when given null.
		assertFalse(launcherActivity.isInited(activity));
		assertFalse(launcherActivity.isInited(null));
	}

	@Test
	public void intentOfAPageOpensThatPage() {
		// The shell: URI is the console page's own, so a VIEW intent with it opens the console.
		launcherActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("shell:"))).get();
		assertEquals(TypeFragment.CONSOLE, page(activity));
		// An explicit intent without an action is no page's own: the default page opens.
		assertEquals(TypeFragment.SCRIPT_MANAGER, page(start(new Intent(context, launcherActivity.class)).get()));
	}

	@Test
	public void favoritesSettingAndSwitchIntentsChooseThePage() throws Exception {
		// With viewfavorites set, a plain MAIN intent opens favorites instead of the script
		// manager.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("viewfavorites", true).commit();
		ActivityController<launcherActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		launcherActivity activity = controller.get();
		assertEquals(TypeFragment.FAVORITES, page(activity));

		// newIntent delivers the switch intent to the running activity, which moves to the
		// console.
		controller.newIntent(launcherActivity.getSwitchToIntent(context, TypeFragment.CONSOLE, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TypeFragment.CONSOLE, page(activity));
		// Leaving the console returns true and moves back to favorites; a second call, made off
		// the console, returns false.
		assertTrue(activity.exitConsole());
		assertEquals(TypeFragment.FAVORITES, pageAfterMove(activity, TypeFragment.FAVORITES));
		assertFalse(activity.exitConsole());
	}

	@Test
	public void arrowsStepThroughThePagesAndHideWithTheirSetting() throws Exception {
		launcherActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		// Each click of the right arrow steps one page: script manager to favorites, then
		// favorites to console.
		activity.findViewById(R.id.toolbar_rigth_btn).performClick();
		assertEquals(TypeFragment.FAVORITES, pageAfterMove(activity, TypeFragment.FAVORITES));
		activity.findViewById(R.id.toolbar_rigth_btn).performClick();
		assertEquals(TypeFragment.CONSOLE, pageAfterMove(activity, TypeFragment.CONSOLE));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_left).getVisibility());
		// The preference change takes effect after the looper is idled, hiding both arrows without
		// restarting the activity.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hidenavigationbuttons", true).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_left).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_rigth).getVisibility());
	}
}
