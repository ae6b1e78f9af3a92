/*
 * Works over the default shared preferences in two ways. As an activity it shows the settings
 * screen, adding one show switch per extra console key and a rebuilt list of alias keys. As a set
 * of static accessors it reads and writes every stored value. Most static calls take the app
 * context from SManagerApp and others the context given, and both reach the same default file.
 * Switches are stored as booleans, numbers typed on the screen as strings parsed by getInt, and
 * bookkeeping values as longs and ints, always written with commit.
 */
package os.tools.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.SeekBar;

import os.tools.console.consoleExtraButtons;
import os.tools.console.consoleExtraButtons$PreferencesAliasKeys;
import os.tools.console.consoleExtraButtons$extraButton;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;

/**
 * The settings screen (res/xml/preferences.xml over the default shared preferences) and the
 * static reads and writes of every setting and stored state the app keeps there.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * Key prefixes to which a flag or key name is appended, as in confirmed_HTTP.
	 */
	private static final String CONFIRMED = "confirmed_";
	private static final String SHOWKEY = "showkey_";

	private PreferenceCategory aliasKeys;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// One switch per fixed key of the console's extra bar, keyed by its label.
		PreferenceCategory keys = (PreferenceCategory) findPreference("extrakeys");
		for (consoleExtraButtons$extraButton button : consoleExtraButtons.getExtraButtons(this)) {
			CheckBoxPreference show = new CheckBoxPreference(this);
			// The key is built from the label text as resolved now, so getShowKey must be asked
			// with that same text; the default true matches getShowKey's default.
			show.setKey(SHOWKEY + getString(button.resNameId));
			show.setTitle(button.resNameId);
			show.setDefaultValue(true);
			keys.addPreference(show);
		}
		aliasKeys = (PreferenceCategory) findPreference("aliaskeys");
		updateAliasKeys();
	}

	// The console rebuilds its extra keys from the settings changed here.
	@Override
	protected void onPause() {
		super.onPause();
		consoleExtraButtons.updateButtons();
	}

	// Lists the user's alias keys, each opening its edit dialog, after an entry that adds one.
	@SuppressWarnings("deprecation")
	public void updateAliasKeys() {
		// Emptied first so that every call rebuilds the list from the stored buttons and leaves no
		// duplicates.
		aliasKeys.removeAll();
		Preference add = new Preference(this);
		add.setTitle(R.string.addkey);
		add.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				consoleExtraButtons$PreferencesAliasKeys.addAliasDialog(Preferences.this);
				return true;
			}
		});
		aliasKeys.addPreference(add);
		// button is final so each click listener opens the dialog of its own alias.
		for (final consoleExtraButtons$extraButton button : consoleExtraButtons$PreferencesAliasKeys.getButtons(this)) {
			Preference alias = new Preference(this);
			alias.setTitle(button.getAlias());
			alias.setSummary(button.pressCommand);
			alias.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					consoleExtraButtons$PreferencesAliasKeys.editAliasDialog(Preferences.this, button.getAlias());
					return true;
				}
			});
			aliasKeys.addPreference(alias);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Uses the app context, so callers need no activity at hand.
	 */
	private static SharedPreferences prefs() {
		return prefs(SManagerApp.getContext());
	}

	private static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		// commit writes before returning, so a read that follows sees the new value.
		prefs().edit().putBoolean(key, value).commit();
	}

	// Numbers typed on the settings screen are stored as text.
	private static int getInt(Context context, String key, int def) {
		try {
			// A missing key parses the default's text; blanks around the number are trimmed, and
			// text that is not a number gives def, so " 40 " gives 40 and "abc" gives the default.
			return Integer.parseInt(prefs(context).getString(key, String.valueOf(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static void addPreferencesChangeListener(OnSharedPreferenceChangeListener listener) {
		prefs().registerOnSharedPreferenceChangeListener(listener);
	}

	public static void removePreferencesChangeListener(OnSharedPreferenceChangeListener listener) {
		prefs().unregisterOnSharedPreferenceChangeListener(listener);
	}

	// Confirmations and version

	public static boolean getConfirmedFlag(Preferences$ConfirmationFlag flag) {
		// Unset flags read as false, meaning the question has not been confirmed.
		return getBoolean(CONFIRMED + flag.name(), false);
	}

	public static void setConfirmedFlag(Preferences$ConfirmationFlag flag) {
		putBoolean(CONFIRMED + flag.name(), true);
	}

	public static void unsetConfirmedFlag(Preferences$ConfirmationFlag flag) {
		putBoolean(CONFIRMED + flag.name(), false);
	}

	// Stores when the confirmation may be asked again: now plus amount of the Calendar field.
	public static void setDontAskConfirm(int calendarField, int amount) {
		java.util.Calendar until = java.util.Calendar.getInstance();
		// DAY_OF_MONTH with 7, for example, stores the moment seven days from now, in
		// milliseconds.
		until.add(calendarField, amount);
		prefs().edit().putLong("dontaskconfirmuntil", until.getTimeInMillis()).commit();
	}

	public static int getSMOldVersion(Context context) {
		// Gives 0 when no version has been stored yet.
		return prefs(context).getInt("smversion", 0);
	}

	public static void setSMVersion(Context context) {
		try {
			// Reads the versionCode of this package; when the lookup fails, the stored version is
			// left as it was.
			int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			prefs(context).edit().putInt("smversion", version).commit();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean enableACRA() {
		return getBoolean("enableacra", false);
	}

	public static boolean getUseEnglish(Context context) {
		return prefs(context).getBoolean("useenglish", false);
	}

	public static boolean getViewFavorites(Context context) {
		return prefs(context).getBoolean("viewfavorites", false);
	}

	public static boolean hideNavigationButtons() {
		return getBoolean("hidenavigationbuttons", false);
	}

	public static boolean getDontCatchHttpZip() {
		return getBoolean("dontcatchhttpzip", false);
	}

	// The user declined to open http zip files here: stop catching them.
	public static void setNOHandleHttp() {
		putBoolean("dontcatchhttpzip", true);
	}

	public static boolean getDontCatchOpenFiles() {
		return getBoolean("dontcatchopenfiles", false);
	}

	// Boots

	public static long getLastBoot() {
		// Gives 0 when no boot has been recorded.
		return prefs().getLong("lastboot", 0);
	}

	/**
	 * Stores whatever time is given, while updateLastBoot stores the current time.
	 */
	public static void forceLastBoot(long time) {
		prefs().edit().putLong("lastboot", time).commit();
	}

	public static void updateLastBoot() {
		forceLastBoot(System.currentTimeMillis());
	}

	public static int getConsecutiveBoots() {
		return prefs().getInt("consecutiveboots", 0);
	}

	public static void setConsecutiveBoots(int boots) {
		prefs().edit().putInt("consecutiveboots", boots).commit();
	}

	public static boolean checkMissingSchedules() {
		return getBoolean("checkmissingschedules", true);
	}

	// Browser

	public static String getBaseDir() {
		// Defaults to the external storage path when the user has set none.
		return prefs().getString("basedir", Environment.getExternalStorageDirectory().getPath());
	}

	public static boolean getBrowseAsRoot() {
		return getBoolean("browseasroot", false);
	}

	public static String getDefaultEditor(Context context) {
		return prefs(context).getString("defaulteditor", "");
	}

	public static int getBrowserZoom() {
		// Stored as text under browser_zoom2 and parsed by getInt; gives 0 when unset or not a
		// number.
		return getInt(SManagerApp.getContext(), "browser_zoom2", 0);
	}

	public static boolean getShowToolBar() {
		return getBoolean("showtoolbar", true);
	}

	public static void setShowToolBar(boolean shown) {
		putBoolean("showtoolbar", shown);
	}

	public static boolean getShowUseBar() {
		return getBoolean("showusebar", true);
	}

	public static boolean getShowClose() {
		return getBoolean("showclose", true);
	}

	public static boolean getGridMode() {
		return getBoolean("gridlist", false);
	}

	public static void toggleGridMode() {
		// Flips the stored value in two steps: a read, then a write of its inverse.
		putBoolean("gridlist", !getGridMode());
	}

	public static boolean getHideLsInfo() {
		return getBoolean("hidelsinfo", false);
	}

	public static boolean getShowthumbnail() {
		return getBoolean("showthumbnail", true);
	}

	public static boolean getCaseSensitiveOrder() {
		return getBoolean("casesensitiveorder", false);
	}

	public static boolean getBookmarksOnNewBrowse() {
		return getBoolean("bookmarksonnewbrowse", false);
	}

	public static void setBookmarksOnNewBrowse(boolean value) {
		putBoolean("bookmarksonnewbrowse", value);
	}

	public static boolean getShowSeInfo() {
		return getBoolean("showseinfo", false);
	}

	public static boolean getNeverAskForWifi() {
		return getBoolean("neveraskforwifi", false);
	}

	public static void setNeverAskForWifi(boolean never) {
		putBoolean("neveraskforwifi", never);
	}

	public static boolean getModSingleTouchFavListViewFavorites(Context context) {
		return prefs(context).getBoolean("singletouchfavorites", false);
	}

	// Scripts

	public static boolean getHideScriptOptions(Context context) {
		return prefs(context).getBoolean("hidescriptoptions", false);
	}

	public static boolean getWakeLockEnabled(Context context) {
		return prefs(context).getBoolean("wakelock", false);
	}

	// A sh interpreter is replaced by the shell set by the user, if any.
	public static String getExecShellLine(String shell) {
		String exec = prefs().getString("execshell", "").trim();
		// Replaces only an interpreter named sh, bare or as the last path part: with the setting
		// "bash", "/system/bin/sh" becomes "bash" while "/system/bin/ksh" is kept, and a blank
		// setting keeps every shell.
		if (exec.length() > 0 && (shell.equals("sh") || shell.endsWith("/sh")))
			return exec;
		return shell;
	}

	public static boolean getExportHome(Context context) {
		return prefs(context).getBoolean("exporthome", false);
	}

	public static boolean getOveridePath(Context context) {
		return prefs(context).getBoolean("overridepath", false);
	}

	public static String getPathVar(Context context) {
		return prefs(context).getString("pathvar", "/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin");
	}

	public static boolean enableRunningBgNotification() {
		return getBoolean("runningbgnotification", true);
	}

	public static boolean getShowOnBootLog(Context context) {
		return prefs(context).getBoolean("showonbootlog", false);
	}

	public static boolean getShowOnNetworkLog(Context context) {
		return prefs(context).getBoolean("showonnetworklog", false);
	}

	public static boolean getVibrateOnBgShortcut(Context context) {
		return prefs(context).getBoolean("vibrateonbgshortcut", true);
	}

	// Console

	public static String getShellCommand() {
		return prefs().getString("shellcommand", "sh");
	}

	public static boolean getShSuExec() {
		return getBoolean("shsuexec", false);
	}

	public static boolean getShShowIssuesTooltip() {
		return getBoolean("shshowissuestooltip", true);
	}

	public static void disableShShowIssuesTooltip() {
		putBoolean("shshowissuestooltip", false);
	}

	public static boolean getConsoleUtf8() {
		return getBoolean("con_utf8", true);
	}

	public static int getConMaxLines(Context context) {
		// Gives 1000 lines when unset or not a number.
		return getInt(context, "con_maxlines", 1000);
	}

	public static int getFontSize(Context context) {
		return getInt(context, "fontsize", 12);
	}

	public static int getFontSizeCustom(Context context) {
		return getInt(context, "fontsizecustom", 0);
	}

	public static boolean getExtraGestures(Context context) {
		return prefs(context).getBoolean("extragestures", true);
	}

	public static boolean getVibrateOnKeyboardKeyPress(Context context) {
		return prefs(context).getBoolean("vibrateonkeypress", false);
	}

	public static boolean dontShowLandscapeExtraKeys(Context context) {
		return prefs(context).getBoolean("con_hidelandkeyboard", false);
	}

	public static void switchDontShowLandscapeExtraKeys(Context context) {
		// Stores the inverse of the current value.
		prefs(context).edit().putBoolean("con_hidelandkeyboard", !dontShowLandscapeExtraKeys(context)).commit();
	}

	// Key size in dp, returned in pixels.
	public static int getConsoleKeyWidth(Context context) {
		// Converts the stored dp value to pixels and truncates: 40 dp at density 2.0 gives 80 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getInt(context, "con_keysize", 40),
				context.getResources().getDisplayMetrics());
	}

	public static int getConsoleKeyHeigth(Context context) {
		// Keys are square, so the height is the width.
		return getConsoleKeyWidth(context);
	}

	public static int getConsoleKeyTextSizeSp(Context context) {
		return getInt(context, "consoletextkeysize", 14);
	}

	// Asks for the key size (20..100 dp); on OK it is stored and onChanged runs.
	public static void updateConsoleKeySize(final Context context, final Runnable onChanged) {
		final SeekBar size = new SeekBar(context);
		size.setMax(80);
		// Progress is the stored size minus 20, so 40 dp starts the bar at 20.
		size.setProgress(getInt(context, "con_keysize", 40) - 20);
		new AlertDialog.Builder(context).setTitle(R.string.keysize).setView(size)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored as text, like values typed on the settings screen, so getInt
						// reads it back; onChanged is run without a check, so it must not be null.
						prefs(context).edit().putString("con_keysize", String.valueOf(size.getProgress() + 20)).commit();
						onChanged.run();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public static boolean getShowPushPin() {
		return getBoolean("showpushpin", true);
	}

	public static boolean getShowExtraKeys(Context context) {
		return prefs(context).getBoolean("showextrakeys", true);
	}

	public static boolean getShowKey(Context context, String keyName) {
		// Uses the same key as the switches built in onCreate, so a key with no stored choice is
		// shown.
		return prefs(context).getBoolean(SHOWKEY + keyName, true);
	}

	public static boolean getShowAliasKeys() {
		return getBoolean("showaliaskeys", true);
	}
}
