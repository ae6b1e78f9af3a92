package os.tools.utils;

import android.content.Context;
import android.os.PowerManager;

import os.tools.manager.Preferences;

public class SMWakeLock {
	/** Wake lock for the CPU */
	final PowerManager.WakeLock wl;

	public SMWakeLock (Context ctx, boolean cpuWakeLock) {
		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
		// Only hold a partial wake lock when requested and enabled in the preferences
		if(cpuWakeLock && Preferences.getWakeLockEnabled(ctx)) {
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		}
		else {
			wl = null;
		}
	}

	public void acquire () {
		if(wl!=null) wl.acquire();
	}

	public void release () {
		// Not reference-counted here; callers must pair each release with an earlier acquire.
		if(wl!=null) wl.release();
	}

	public boolean isWakeLocker () {
		return wl!=null;
	}
}
