/*
 * Dispatches system and app broadcasts to Script Manager work by comparing the intent action
 * against a chain of known strings. Boot broadcasts first pass through a consecutive-boot counter
 * kept in Preferences, which can divert to a quick-reboot activity instead of starting scripts.
 * Otherwise, boot, network and Bluetooth events go to multiScriptsLauncher.addEvent with an
 * environment array built by the private helpers. Package changes re-register mime types and
 * add-ons, widget and shortcut actions parse their ids from the intent data URI, and GUI requests
 * initialise the file roots on a background thread.
 */
package os.tools.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.tools.console.ConsoleActivity;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.PluginInterfacePacked;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.plugins.PluginFileroot;
import os.tools.scheduler.schedule;
import os.tools.scheduler.scheduleBroadcastReceiver;
import os.tools.utils.Misc;

/**
 * Broadcast receiver class for Script Manager to run scripts on boot,
 * network changes, events, widgets and shortcuts.
 * 
 */
public class onBroadcastReceiver extends BroadcastReceiver {
  
  /**
   * Tag for the error logs written when an unknown action or event arrives.
   */
  private final static String LOG_TAG=onBroadcastReceiver.class.getName();
  
  public static final String ACTION_WIDGET_EXECUTED = "os.devwom.smwidgets.ACTION_WIDGET_EXECUTED";
  
  public static final String ACTION_SHORTCUT_RUN = "os.devwom.smwidgets.ACTION_SHORTCUT_RUN";

  /**
   * Widget and shortcut actions both carry their ids in the intent data URI, which onReceive
   * parses.
   */
  private static final String ACTION_WIDGET_RUN = "os.devwom.smwidgets.ACTION_WIDGET_RUN";
  
  private static final String ACTION_GUI_REQUEST = "os.devwom.smdgui.ACTION_GUI_REQUEST";

  private static final String ACTION_SMEVENT = "os.devwom.smevents.ACTION_SMEVENT";

  /* method onReceive
   * ================
   * 
   * This method is called when an Intent broadcast is received by Script Manager,
   * for example on BOOT_COMPLETED action 
   * 
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Each branch below matches one action; anything unmatched reaches the final branch, which
    // only logs an error, and equals is called on action so it must be non-null.
    String action=intent.getAction();
    if (action.equals("android.intent.action.BOOT_COMPLETED")
        || "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT".equals(action) ) 
   {
      long now=System.currentTimeMillis();
      // Boots within ten minutes of the last one count as consecutive
      if (now<Preferences.getLastBoot()+600000L 
          && Preferences.getLastBoot()<now)
      {
        // Only the else branch rewrites the last boot time, so a streak is measured from its first
        // boot: starting at 0, a boot 4 minutes later stores 1, the next stores 2, and one more
        // within ten minutes of that first boot reaches 3.
        int consecutive=Preferences.getConsecutiveBoots();
        consecutive++;
        if (consecutive>=3)
        {
          // Reaching 3 opens the quick-reboot activity and returns before schedules and boot
          // scripts start; the counter is not stored on this path.
          Intent i= new Intent("os.devwom.smanager.QUICK_REBOOT");
          // A receiver's context is not an Activity, so starting an activity from it needs
          // FLAG_ACTIVITY_NEW_TASK.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(i);
          return;
        } 
        else
        {
          Preferences.setConsecutiveBoots(consecutive);
        }
      }
      else if (Preferences.getLastBoot()<now)
      {
        // A boot outside the window resets the streak and starts a new one from now; if the stored
        // time lies in the future, neither branch runs and nothing changes.
        Preferences.setConsecutiveBoots(0);
        Preferences.updateLastBoot();
      }
      // When the external-apps package is installed, BOOT_COMPLETED stops here and the startup
      // work waits for its AFTER_BOOT broadcast; otherwise it runs on BOOT_COMPLETED itself.
      if ("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT".equals(action)
          || !Misc.isInstalled(context, "os.sdexternalapps"))
      {
        // File roots are initialised before schedules are relaunched and boot scripts are queued.
        FilerootFile.initFilerrot(context);
        schedule.launchMissingSchedules(context);
        scheduleBroadcastReceiver.scheduleTasks(context);
        multiScriptsLauncher.addEvent(context, 8, true, getEnviromentBoot(intent), -1, Preferences.getShowOnBootLog(context));
      }
    }
    else if("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE".equals(action))
    {
      FilerootFile.initFilerrot(context);
      // Tasks are rescheduled on this broadcast only when the app is installed on external
      // storage.
      if(FilerootFile.isInstalledOnExternalSDCARD())
        scheduleBroadcastReceiver.scheduleTasks(context);
    }
    else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
    {
      // Every connectivity change queues the network scripts, with the network state passed as
      // environment variables.
      multiScriptsLauncher.addEvent(context, 2, true, getEnviromentNetwork(intent), -2, Preferences.getShowOnNetworkLog(context));
    }
    else if (action.equals(ACTION_SMEVENT))
    {
      String smevent=intent.getStringExtra("sm_event");
      intent.setAction(action);
      String[] environmentVars=intent.getStringArrayExtra("sm_env_vars");
      // Only the BLUETOOTH event is handled; the sender's environment array is passed through
      // unchanged, and the log flag is always false here.
      if ("BLUETOOTH".equals(smevent)) {
        multiScriptsLauncher.addEvent(context, 256, true, environmentVars, -3, false);
      } else
      {
        SMsg.e(LOG_TAG, "unexpected "+smevent+" event received");
      }
    }    
    else if (action.equals("android.intent.action.PACKAGE_ADDED")
             || action.equals("android.intent.action.PACKAGE_CHANGED")
             || action.equals("android.intent.action.PACKAGE_REPLACED")
             || action.equals("android.intent.action.PACKAGE_REMOVED"))
    {
      MimeType.updateMimes();
      PluginManager.registerAddOns(context, true, PluginFileroot.getInstance(), PluginInterfacePacked.getInstance());
      // For package broadcasts the data URI's scheme-specific part is the package name, so the two
      // companion packages are activated whenever they change.
      if ("os.sdexternalapps".equals(intent.getData().getEncodedSchemeSpecificPart()))
        SManagerApp.activateSMEXTERNAL(context);
      else if ("os.devwom.smanager.smevents".equals(intent.getData().getEncodedSchemeSpecificPart()))
        SManagerApp.activateSMEvents(context);
    }
    else if (action.equals(ACTION_WIDGET_RUN)) 
    {
      String[] widgetExecutionEnvironmentArray={"SM_LAUNCHER=WIDGET"};
      String data=intent.getDataString().replace("scriptid://widget/id/", "");
      String[] ids=data.split("/");
      long taskid=Long.valueOf(ids[0]);
      long configid=Long.valueOf(ids[1]);
      multiScriptsLauncher.addWidgetEvent(context, true, widgetExecutionEnvironmentArray, taskid, configid, null);
    }
    else if (action.equals(ACTION_SHORTCUT_RUN))
    {
      String[] widgetExecutionEnvironmentArray={"SM_LAUNCHER=WIDGET"};
      String data=intent.getDataString().replace("scriptid://scriptid/id/", "");
      long configid=Long.valueOf(data);
      if (Preferences.getVibrateOnBgShortcut(context))
          ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
      multiScriptsLauncher.addWidgetEvent(context, true, widgetExecutionEnvironmentArray, -1, configid, intent);      
    }
    else if (action.equals(ACTION_GUI_REQUEST))
    {
      // onReceive runs on the main thread, so the file-root initialisation is moved to a new
      // thread and the receiver returns without waiting.
      Thread t= new Thread() {
        @Override
        public void run() {
          FilerootFile.initFilerrot(context);
          ConsoleActivity.staticGUIController.toString();
        }
      };
      t.start();
    }
    else {
      SMsg.e(LOG_TAG, "unexpected "+action+" action received");
    }
  }
  
  /* method getEnviromentBoot
   * ========================
   * 
   * This method fills the environment variables array to execute the scripts
   * with info about this BOOT event
   */
  private String [] getEnviromentBoot(Intent intent) {
    // Boot scripts get only the launcher variable; nothing is read from the intent.
    return new String [] {
        "SM_LAUNCHER=ONBOOT"
    };
  }
  
  /* method getEnviromentNetwork
   * ===========================
   * 
   * This method fills the environment variables array to execute the scripts
   * with info about this NETWORK status change event
   */  
  private String [] getEnviromentNetwork(Intent intent) {
    NetworkInfo ni=intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    // Without a NetworkInfo extra, only the launcher variable is set.
    if (ni==null)
      return new String [] { "SM_LAUNCHER=ONNETWORK" };
    String reason=ni.getReason();
    // Booleans become 1 or 0 and a null reason becomes an empty value, so a connected, non-roaming
    // link yields SM_NET_CONNECTED=1, SM_NET_ROAMING=0 and SM_NET_REASON= when no reason is given.
    return new String [] {
        "SM_LAUNCHER=ONNETWORK",
        "SM_NET_TYPE="+ni.getTypeName(),
        "SM_NET_SUBTYPE="+ni.getSubtypeName(),
        "SM_NET_REASON="+(reason==null?"":reason),
        "SM_NET_CONNECTED="+(ni.isConnected()?"1":"0"),
        "SM_NET_FAILOVER="+(ni.isFailover()?"1":"0"),
        "SM_NET_ROAMING="+(ni.isRoaming()?"1":"0"),
        "SM_NET_AVAILABLE="+(ni.isAvailable()?"1":"0"), };
  }
  
}
