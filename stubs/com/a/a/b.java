/*
 * Stand-in for the ANR watchdog thread that SManagerApp starts (obfuscated name com.a.a.b; the
 * watchdog library, com.github.anrwatchdog, is not served). It posts a tick to the main thread
 * every 5 seconds; a tick still pending after that time is an "application not responding":
 * it throws an Error carrying the main thread's stack, which ends the process like a crash.
 */
package com.a.a;

import android.os.Handler;
import android.os.Looper;

public class b extends Thread {
	private static final int TIMEOUT = 5000;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private volatile int tick = 0;
	private final Runnable ticker = new Runnable() {
		public void run() {
			tick = (tick + 1) % Integer.MAX_VALUE;
		}
	};

	public b() {
		super("|ANR-WatchDog|");
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			int lastTick = tick;
			uiHandler.post(ticker);
			try {
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException e) {
				return;
			}
			if (tick == lastTick) {
				Error anr = new Error("Application Not Responding");
				anr.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
				throw anr;
			}
		}
	}
}
