/*
 * Runs a script, either started here or adopted from a zombie, under the superclass's control. The
 * script holds a wake lock and can have a GUI data thread. Each constructor acquires the lock,
 * then startWaiter optionally posts a "running" notification and starts a ScriptEndWaiter thread.
 * That thread calls getRetCode and then releases the lock. The first getRetCode call clears the
 * GUI thread and posts or cancels notifications according to the script's flags, and the notifSent
 * flag makes this happen only once. The GUI accessors share the object's lock with getRetCode.
 */
package os.tools.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import os.tools.filterscript.configScriptFlags;
import os.tools.main.LauncherActivityMainFragment;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class termProcess extends SMDaemon$ScriptCtl {

	private final String notifiScriptName;
	private final Context mContext;
	private final configScriptFlags flags;
	private volatile GuiThread guiDataThread;
	private boolean notifSent = false;

	/**
	 * Acquired in both constructors and released by ScriptEndWaiter after it has fetched the
	 * return code.
	 */
	final SMWakeLock wakeLock;

	public termProcess(termProcess$GUIHandlerControler guiHandlerControler,
					   int ptyRows, int ptyCols, 
					   boolean createPty,
					   boolean redirOut,
					   String[] script_argv,
					   boolean wakeLock,
					   String notifiScriptName,
					   configScriptFlags flags,
					   long tInactivity,String launcherPath,String stdInputFile,String [] environment,final String noreneableFile)
	throws SMDaemon$ScriptCtl$ScriptCtlException {

		// The pty size and UTF-8 mode can be set only after the superclass has been constructed.
		super(guiHandlerControler.getContext(), createPty, redirOut, script_argv, tInactivity, launcherPath,stdInputFile,environment,noreneableFile);
		
		this.notifiScriptName = notifiScriptName;
		this.flags = flags;
		mContext = guiHandlerControler.getContext();

		setPtyWindowSize(ptyRows, ptyCols);
		setPtyUTF8Mode(Preferences.getConsoleUtf8());

		this.wakeLock = new SMWakeLock(mContext, wakeLock);
		// The lock is acquired before startWaiter runs, so the waiter's release always pairs with
		// this acquire.
		this.wakeLock.acquire();

		// gui comes from the superclass. When it is null, no GUI data thread is created.
		if (gui!=null) {
			guiDataThread = GuiThread.getNewRunningThread(guiHandlerControler,gui,launcherPath);
		} else { guiDataThread = null; }

		startWaiter();
	}

	public termProcess(termProcess$GUIHandlerControler guiHandlerControler,
					   SMDaemon$ZombieProcess zombie, boolean wakeLock,
					   String notifiScriptName, final configScriptFlags flags) {
		// Adopts an already running zombie process instead of starting a new one, so no pty setup
		// is done here.
		super(zombie);
		this.notifiScriptName = notifiScriptName;
		this.flags = flags;
		mContext = guiHandlerControler.getContext();

		this.wakeLock = new SMWakeLock(mContext, wakeLock);
		this.wakeLock.acquire();

		if (gui!=null) {
			guiDataThread = GuiThread.getNewRunningThread(guiHandlerControler,gui,zombie.launcher);
		}
		else guiDataThread = null;

		startWaiter();
	}

	private void startWaiter() {
		// Create a notification if is configured (flag 1024)
		if (flags.getFlag(1024) && notifiScriptName != null) {
			long timeNotif = System.currentTimeMillis();

			String scriptRunning = notifiScriptName + ": "+mContext.getString(R.string.running);

			// Open the Console when notification is raised
			Intent resultIntent = launcherActivity.getSwitchToIntent(
					mContext, LauncherActivityMainFragment.TypeFragment.CONSOLE, false);

			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_ONE_SHOT, so the pending intent can be used only once.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					mContext, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

			// The script's pid is passed as the notification key, the same value that
			// cancelNotification later receives.
			Misc.addNotification(mContext, R.drawable.sb_terminalrunning,
					R.drawable.icon, scriptRunning, scriptRunning, false, timeNotif,
					resultPendingIntent,getPid(),true);
		}

		// Create a thread to wait until end of script

		Thread t = new Thread(new ScriptEndWaiter(this),"Script end waiter");
		// Started last, after the notification, so the waiter sees fully set fields.
		t.start();
	}

	@Override
	public int getRetCode() {
		// The superclass result is fetched outside the lock. Only the one-time notification
		// handling below is synchronized.
		int ret = super.getRetCode();
		synchronized(this) {
			// Only the first call clears the GUI thread and handles the end notification
			if (!notifSent) {
				guiDataThread=null;
				notifSent=true;
				if (notifiScriptName != null) {
					// Flag 64 enables the end notification, flag 128 limits it to non-zero return codes
					if (flags.getFlag(64) && (ret != 0 || !flags.getFlag(128))) {
						long timeNotif = System.currentTimeMillis();
						String msg = notifiScriptName + ":" + ret;

						Intent resultIntent = new Intent(mContext, launcherActivity.class);
						resultIntent.setAction(Intent.ACTION_MAIN);
						resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent resultPendingIntent = PendingIntent.getActivity(
								mContext, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

						Misc.addNotification(mContext, R.drawable.sb_icon, R.drawable.icon,
								msg, msg, true, timeNotif, resultPendingIntent,getPid(),false);

					} else {
						// Removes the running notification for this pid when no end notification
						// is posted.
						if (flags.getFlag(1024))
							Misc.cancelNotification(mContext, getPid());
					}
				}
			}
		}
		return ret;
	}

	public boolean isWakeLocker() {
		return wakeLock.isWakeLocker();
	}

	/**
	 * Readers lock this object, so they never race with getRetCode setting guiDataThread to null.
	 */
	public boolean hasGuiData() {
		synchronized (this) {
			return guiDataThread!=null ? guiDataThread.hasGuiData() : false;					
		}
	}

	public void hideGui() {
		synchronized (this) {
			if (guiDataThread==null) return;
			guiDataThread.hideGUI();
		}
	}
}
