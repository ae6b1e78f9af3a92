/*
 * Besides routing intents to pages, offers static helpers that switch pages from any context,
 * check the licence and show warnings. The main fragment is added once under a tag and is found
 * again after recreation. openPage picks a page from an intent. show keeps the field shown in step
 * with the page that last got onSMShow, so each shown page is hidden before the next one is shown.
 */
package os.tools.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScriptDB;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.scriptmanager.LicenseChecker;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Hosts LauncherActivityMainFragment. It opens on the default page for MAIN, on the page asked by
 * a switch intent, or on the page whose parser takes the intent; back, keys and new intents go to
 * the active page, which is told when it is shown or hidden.
 */
public class launcherActivityReal extends FragmentActivity {
	private static final String ACTION_SWITCH_TO = "os.tools.main.SWITCH_TO";
	private static final String EXTRA_PAGE = "page";
	private static final String EXTRA_SMOOTH = "smooth";
	private static final String MAIN_TAG = "main";

	private LauncherActivityMainFragment mainFragment;
	private TypeFragment shown = null;

	public static Intent getSwitchToIntent(Context context, TypeFragment type, boolean smooth) {
		// Aimed at launcherActivity; SINGLE_TOP with CLEAR_TOP brings an existing instance to the
		// top and hands it the intent through onNewIntent instead of stacking a new one.
		Intent i = new Intent(context, launcherActivity.class);
		i.setAction(ACTION_SWITCH_TO);
		// The page travels as the enum name and is turned back by TypeFragment.valueOf in
		// openPage.
		i.putExtra(EXTRA_PAGE, type.name());
		i.putExtra(EXTRA_SMOOTH, smooth);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	public static void switchTo(Context context, TypeFragment type, boolean smooth) {
		// Inside this activity the page is set directly, with no intent.
		if (context instanceof launcherActivityReal) {
			((launcherActivityReal) context).mainFragment.setCurrentItem(type, smooth);
		} else {
			Intent i = getSwitchToIntent(context, type, smooth);
			// Starting an activity from a context that is not an Activity needs a new task.
			if (!(context instanceof Activity))
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	// The paid features are on only with a valid licence.
	public static boolean isInited(Activity activity) {
		return LicenseChecker.isLicensed(activity != null ? activity : SManagerApp.getContext());
	}

	public static void installLicenseFile(Context context) {
		if (!LicenseChecker.installLicense(context))
			Toast.makeText(context, R.string.licensenotinstalled, Toast.LENGTH_LONG).show();
	}

	public static void showExternalStorageDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(R.string.externalstoragewarning)
				.setPositiveButton(R.string.ok, null).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages parse the intent when created (SMFragment.onCreate); OPEN_URI needs the plugins then.
		FilerootFile.initFilerrot(this, true);
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager has already restored the fragment under this tag,
		// so no second one is added.
		mainFragment = (LauncherActivityMainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_TAG);
		if (mainFragment == null) {
			mainFragment = new LauncherActivityMainFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment, MAIN_TAG).commit();
		}
		configScriptDB.checkMigrateDB(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mainFragment.setOnPageChangeListener(new LauncherActivityMainFragment.OnPageChangeListener() {
			@Override
			public void onPageSelected(TypeFragment type) {
				show(type);
			}

			@Override
			public void onPageScrolled(TypeFragment type, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Only on a fresh start; a restored activity keeps the page it had.
		if (savedInstanceState == null)
			openPage(getIntent(), false);
		// Tells the active page it is shown even when no page change fires, as at start or after
		// recreation.
		show(mainFragment.getActiveTypeFragment());
	}

	private void show(TypeFragment type) {
		// Selecting the same page again sends no second onSMShow.
		if (type == shown)
			return;
		if (shown != null)
			((SMFragment) mainFragment.get(shown)).onSMHide();
		shown = type;
		((SMFragment) mainFragment.get(type)).onSMShow();
	}

	private void openPage(Intent intent, boolean isNew) {
		TypeFragment type = null;
		if (ACTION_SWITCH_TO.equals(intent.getAction())) {
			// The name must match a TypeFragment constant, since valueOf throws otherwise.
			type = TypeFragment.valueOf(intent.getStringExtra(EXTRA_PAGE));
		} else if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
			type = mainFragment.getParser(intent);
			// Only an intent that arrives later is passed to the page, because at creation the
			// page reads the intent itself.
			if (type != null && isNew)
				((SMFragment) mainFragment.get(type)).onNewIntent(intent);
		}
		if (type == null)
			type = LauncherActivityMainFragment.getDefaulFragment();
		// The smooth extra is only in switch intents, so other intents move without animation.
		mainFragment.setCurrentItem(type, intent.getBooleanExtra(EXTRA_SMOOTH, false));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current, so later reads see this intent and not the one that started the
		// activity.
		setIntent(intent);
		openPage(intent, true);
	}

	@Override
	public void onBackPressed() {
		// The page goes first; only when it returns false does the activity do its default back
		// handling.
		if (!((SMFragment) mainFragment.getActiveFragment()).onBackPressed())
			super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A key the page consumes never reaches the activity.
		return ((SMFragment) mainFragment.getActiveFragment()).dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	// Leaves the console for the default page; false when the console is not the active page. The
	// console stays active until the smooth move ends, so a call during that move starts no other.
	public boolean exitConsole() {
		if (mainFragment.getActiveTypeFragment() != TypeFragment.CONSOLE)
			return false;
		if (!((ViewPager) findViewById(R.id.infinite_view_pager)).isFakeDragging())
			mainFragment.setCurrentItem(LauncherActivityMainFragment.getDefaulFragment(), true);
		return true;
	}

	public Fragment getFragment(TypeFragment type) {
		return mainFragment.get(type);
	}
}
