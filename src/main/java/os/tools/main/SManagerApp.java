/*
 * Sets up process-wide state when the app starts and keeps manifest components in step with stored
 * data. onCreate stores the application context and a Handler created on the main thread in static
 * fields. It optionally starts crash reporting, detects a fresh install by checking whether the
 * default shared-preferences file exists, and forces English when the preference asks for it. The
 * static helpers getContext, post and checkHttpZip depend on onCreate having run first, because
 * context and mHandler stay null until then. Other static helpers enable or disable receivers and
 * activity aliases to match the script and schedule databases, and send broadcasts to wake
 * companion apps.
 */
package os.tools.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;

import com.a.a.b;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.broadcasts.OnExternalAppsAvailableReceiver;
import os.tools.broadcasts.OnNetworkChangeReceiver;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.Preferences;
import os.tools.manager.Preferences$ConfirmationFlag;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;

/**
 * Crash reports go to the user through a dialog built from these string resources, and only the
 * listed fields are included in a report.
 */
@ReportsCrashes(resToastText = R.string.acra_crash_toast_text, 
    customReportContent = {
        ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,                                                                              
        ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,                                                           
        ReportField.STACK_TRACE, ReportField.LOGCAT
    },
    formKey = "", 
    includeDropBoxSystemTags = true, 
    mailTo = "crashreports@mail.example",
    mode = ReportingInteractionMode.DIALOG, 
    resDialogCommentPrompt = R.string.acra_crash_dialog_comment_prompt, 
    resDialogIcon = android.R.drawable.ic_dialog_info,
    resDialogOkToast = R.string.acra_crash_dialog_ok_toast,
    resDialogText = R.string.acra_crash_dialog_text, 
    resDialogTitle = R.string.acra_crash_dialog_title
)
@TargetApi(8)
public class SManagerApp extends Application {
	// Package names and action of the companion apps that activateSMEvents, activateSMEXTERNAL and
	// showInstallSMEvents address.
	public static final String SMEVENTS_APP_PKG		= "os.devwom.smanager.smevents";
	public static final String SMEXTERNALSD_APP_PKG			= "os.sdexternalapps";
	public static final String SMEVENTS_ACTIVATE_ACTION		= "os.devwom.smevents.ACTIVATE_APP";
	// Assigned in onCreate and null before it, so every static helper that calls getContext needs
	// the Application to have been created.
	private static Context context;
	private static Handler mHandler;
	// The static initializer sets this to true, onCreate recomputes it from the preferences file,
	// and setUnfreshInstalation clears it.
	private static boolean isFresInstalation;
	// Set only when onCreate has to switch the language to English; checkLanguaje reapplies it
	// only while it is non-null.
	private Locale locale = null;
	String EN_LANG = "en";
	// Started in onCreate only when crash reporting is enabled.
	public b watchDog = new b();
	
	static {
		SMBLibraryInterface.init();
		isFresInstalation = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change can bring the device language back, so the forced English locale
		// is applied again before the framework handles the change.
		checkLanguaje();
		super.onConfigurationChanged(newConfig);
	}
	
	public static Context getContext() {
		return context;
	}

	public static boolean isFreshInstalation() {
		return isFresInstalation;
	}
	
	public static void setUnfreshInstalation() {
		isFresInstalation = false;
	}
	
	public static void post(Runnable runnable) {
		// Needs onCreate to have assigned mHandler; the runnable then runs on the main thread's
		// looper.
		mHandler.post(runnable);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		mHandler = new Handler();
		// Crash reporting and the watchdog are both gated by the same preference.
		if (Preferences.enableACRA()) {
			ACRA.init(this);
			watchDog.start();
		}
	    // Fresh install means no "<data dir>/shared_prefs/<package>_preferences.xml" file exists,
	    // with the data dir taken as the parent of getFilesDir().
	    final File parentFile = context.getFilesDir().getParentFile();
	    final File sharedPrefsFile = new File(parentFile, "shared_prefs");
	    isFresInstalation = !new File(sharedPrefsFile, context.getPackageName()+"_preferences.xml").exists();
	    // A stored version below 97 clears the HTTP confirmation flag, so the user is asked again;
	    // for example, a stored 96 clears it and a stored 97 keeps it.
	    if (Preferences.getSMOldVersion(context)< 97) {
	    	Preferences.unsetConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
	    }
	    Preferences.setSMVersion(context);
		// Runs on every process start, so component states follow the databases even if they
		// changed while the app was not running.
		checkComponents();
		if (Preferences.getUseEnglish(this))
		{

		    Configuration config = getBaseContext().getResources().getConfiguration();

		    // If the language is already English, locale stays null, and checkLanguaje will later
		    // do nothing.
		    if (!config.locale.getLanguage().equals(EN_LANG))
		    {
		        locale = new Locale(EN_LANG);
		        Locale.setDefault(locale);
		        config.locale = locale;
		        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    }
		}

	}
	
	private void checkComponents() {
		notifyUpdatedShedules(this);
		notifyUpdatedBootUpScripts(this);
		notifyUpdatedNetworkChangeScripts(this);
		checkHttpZip();
	}
	
	// The SMBrowser alias is enabled unless the API level is below 9 or the preference opts out.
	// The state is written only when it differs from the current one, and DONT_KILL_APP keeps the
	// running process alive.
	public static void checkHttpZip() {
		ComponentName componentName = new ComponentName(getContext().getPackageName(), 
					getContext().getPackageName()+".launcherActivityAliasSMBrowser");
		int newState  = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		if (Build.VERSION.SDK_INT< 9 || Preferences.getDontCatchHttpZip()) {
			newState  = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		if (getContext().getPackageManager().getComponentEnabledSetting(componentName) != newState) {
			getContext().getPackageManager().setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
		}
	}
	
	// Same as checkHttpZip for the open-file alias, but with no API-level condition.
	public static void checkOpenFiles() {
		ComponentName componentName = new ComponentName(getContext().getPackageName(), 
					getContext().getPackageName()+".launcherActivityOpenFile");
		int newState  = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		if (Preferences.getDontCatchOpenFiles()) {
			newState  = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		if (getContext().getPackageManager().getComponentEnabledSetting(componentName) != newState) {
			getContext().getPackageManager().setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
		}
	}

	// Toggles a component of ctx's package. It compares against the current setting first, so
	// repeated calls with the same value do not touch PackageManager.
	private static void enableComponent(Context ctx, Class clazz, boolean enabled) {
		int flag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		if (!enabled) flag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName comp = new ComponentName(ctx, clazz);
		if (ctx.getPackageManager().getComponentEnabledSetting(comp) != flag) {
			ctx.getPackageManager().setComponentEnabledSetting(
	                comp,
	                flag,
	                PackageManager.DONT_KILL_APP);
		}
	}
	
	// OnExternalAppsAvailableReceiver follows active schedules alone. The boot receiver is needed
	// when there are schedules or bootable scripts, the same rule notifyUpdatedBootUpScripts uses,
	// so either call leaves it consistent.
	public static void notifyUpdatedShedules(Context context) {
		boolean schedulesEnabled = schedulerDB.hasActiveSchedule(context);
		Class onShedule = OnExternalAppsAvailableReceiver.class;
		enableComponent(context, onShedule, schedulesEnabled);
		boolean enabled = schedulesEnabled || configScriptDB.getAllBootable(context, false).size() > 0;
		enableComponent(context, OnBootUpReceiver.class, enabled);
	}
	
	public static void notifyUpdatedBootUpScripts(Context context) {
		boolean enabled = configScriptDB.getAllBootable(context, false).size() > 0|| schedulerDB.hasActiveSchedule(context);
		enableComponent(context, OnBootUpReceiver.class, enabled);
	}
	
	public static void notifyUpdatedNetworkChangeScripts(Context context) {
		// The network-change receiver is enabled only while getAll with type 2 returns at least
		// one script.
		boolean enabled = configScriptDB.getAll(context, 2, false).size() > 0;
		enableComponent(context, OnNetworkChangeReceiver.class, enabled);
	}
	
	// Only activates the events app when events scripts exist; nothing is disabled when there are
	// none.
	public static void notifyUpdatedEventsScripts(Context context) {
		boolean enabled = configScriptDB.hasSMEvents(context);
		if (enabled) {
			activateSMEvents(context);
		}
	}
	
	// Reuses the locale chosen in onCreate instead of building a new one.
	private void checkLanguaje() {
		if (Preferences.getUseEnglish(this))
		{
		    Configuration config = getBaseContext().getResources().getConfiguration();
		    if (!config.locale.getLanguage().equals(EN_LANG)) {
		    	if (locale != null) {
			        config.locale = locale;
			        Locale.setDefault(locale);
			        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		    	}
		    }
		}

	}
	
	@SuppressLint("InlinedApi")
	public static void activateSMEXTERNAL(Context context) {
		// Below API 12 nothing is sent. The receiver query lists only packages that are not
		// stopped, so a companion app missing from it is either stopped or not installed.
		if (Build.VERSION.SDK_INT >= 12) {
			Intent activateEvents = new Intent("android.intent.action.BOOT_COMPLETED");
			// stopped packages are left out, so a stopped app gets an explicit activation broadcast
			activateEvents.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(activateEvents, 0);
			boolean found = false;
			for (ResolveInfo ri : receivers) {
				if (ri.activityInfo != null && SMEXTERNALSD_APP_PKG.equals(ri.activityInfo.packageName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				Intent intent = new Intent("sdexternalapps.ACTIVATE_APP");
				ComponentName name = 
			               new ComponentName(SMEXTERNALSD_APP_PKG, SMEXTERNALSD_APP_PKG+".OnBroadcastReceiver");
				intent.setComponent(name); 
				context.sendBroadcast(intent);
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	public static void activateSMEvents(Context context) {
		if (Build.VERSION.SDK_INT >= 12) {
			// Unlike activateSMEXTERNAL, this returns early when the companion app is not
			// installed, so no broadcast goes to an absent package.
			boolean sdEventsInstalled = Misc.isInstalled(context, SMEVENTS_APP_PKG);
			if (!sdEventsInstalled) return;
			Intent activateEvents = new Intent(SMEVENTS_ACTIVATE_ACTION);
			activateEvents.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(activateEvents, 0);
			boolean found = false;
			for (ResolveInfo ri : receivers) {
				if (ri.activityInfo != null && SMEVENTS_APP_PKG.equals(ri.activityInfo.packageName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// The broadcast names the companion's OnEvents receiver explicitly, so it is
				// delivered to that component directly.
				Intent intent = new Intent(SManagerApp.SMEVENTS_ACTIVATE_ACTION);
				ComponentName name = 
			               new ComponentName(SMEVENTS_APP_PKG, SMEVENTS_APP_PKG+".OnEvents");
				intent.setComponent(name); 
				context.sendBroadcast(intent);
			}
		}
	}
	
	// An interruption is caught and printed, and the method then returns before the full delay has
	// passed.
	public static void sleep(long milis) {
		try {
			Thread.sleep(milis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// The positive button opens the market page for the events app; the negative button has no
	// listener and only closes the dialog.
	public static void showInstallSMEvents(final Context context) {
		FloatingDialogBuilder builder = new FloatingDialogBuilder(context);
		builder.setTitle(R.string.smeventsinstall);
		builder.setMessage(R.string.smeventsinstalledneeded);
		builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				os.devwom.smbrowserlibrary.utils.Misc.launchMarket(context, SManagerApp.SMEVENTS_APP_PKG);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
