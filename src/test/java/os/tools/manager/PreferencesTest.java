/*
 * Opens the settings screen the way a user does, from the launcher's browser menu, and checks that
 * a setting changed there reaches its static getter or its effect on a page. Fields initialise in
 * order: the launcher is set up first and open then uses it, so each test starts on a fresh screen
 * built from the real intent. click finds a preference's row in the root adapter by identity, taps
 * it, and drains the main looper so dialogs and listeners run.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final launcherActivity launcher = Robolectric.buildActivity(launcherActivity.class,
			context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
	private final Preferences activity = open();

	/** Opens the screen as the user does, with the launcher running: menu, Advanced, Configuration. */
	private Preferences open() {
		((scriptManagerActivity) launcher.getFragment(TypeFragment.SCRIPT_MANAGER)).onMenuItemClick(new RoboMenuItem(R.id.advanced));
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the Advanced dialog is Configuration; clicking it starts the Preferences
		// activity, whose intent is taken from the launcher's shadow.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		return Robolectric.buildActivity(Preferences.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	private void click(Preference preference) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		int position = 0;
		// Stops at the first row holding the same object. A preference that is not on the screen
		// runs past the adapter's end and throws.
		while (adapter.getItem(position) != preference)
			position++;
		activity.getListView().performItemClick(null, position, adapter.getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingChangedOnTheScreenReachesItsGetter() {
		assertFalse(Preferences.getGridMode());
		// gridlist is a toggle, so one tap flips grid mode from false to true.
		click(activity.findPreference("gridlist"));
		assertTrue(Preferences.getGridMode());
		// showkey_Tab starts as true, and one tap turns it off.
		assertTrue(Preferences.getShowKey(activity, "Tab"));
		click(activity.findPreference("showkey_Tab"));
		assertFalse(Preferences.getShowKey(activity, "Tab"));
	}

	@Test
	public void aliasAddedOnTheScreenIsListed() {
		PreferenceCategory aliases = (PreferenceCategory) activity.findPreference("aliaskeys");
		// The aliases category starts with one entry, which opens the dialog where a new alias is
		// typed.
		assertEquals(1, aliases.getPreferenceCount());
		click(aliases.getPreference(0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Children 1 and 3 of the dialog's layout are the two text fields filled below.
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(1)).setText("ll");
		((EditText) fields.getChildAt(3)).setText("ls -l");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, aliases.getPreferenceCount());
		assertEquals("ll", aliases.getPreference(1).getTitle());
		// The summary shows the stored command followed by a newline.
		assertEquals("ls -l\n", aliases.getPreference(1).getSummary());
	}

	@Test
	public void keySizeTypedOnTheScreenResizesTheConsoleKeys() {
		EditTextPreference size = (EditTextPreference) activity.findPreference("con_keysize");
		click(size);
		// The size is typed as text; the positive button stores it.
		size.getEditText().setText("60");
		((AlertDialog) size.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The console fragment of the same launcher is read after the change, so the new size
		// reaches views that were already built.
		SMFragment console = (SMFragment) launcher.getFragment(TypeFragment.CONSOLE);
		LinearLayout row = (LinearLayout) ((LinearLayout) console.findViewById(R.id.left_keys)).getChildAt(0);
		// The typed 60 becomes the layout width of the first key in the first left row.
		assertEquals(60, row.getChildAt(0).getLayoutParams().width);
	}
}
