/*
 * Watches one local directory with an Android FileObserver and merges the events that arrive
 * within GATHER_TIME into a single callback, chosen by whether one or several entries changed.
 * startWatching replaces the watched directory, stopping the old watch and cancelling any pending
 * report. received gathers events under the instance lock, and a TimerTask on the shared daemon
 * timer reports them later. All fields are guarded by that lock, and the callbacks run on the
 * timer thread after the lock is released.
 */
package os.devwom.smbrowserlibrary.utils;

import android.os.FileObserver;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;

/**
 * Watches the directory a browser shows. Changes are gathered for a short time: a single changed
 * entry is reported with onEvent, several with onMultiEvent. Both are called on a background
 * thread.
 */
public abstract class MyFileObserver {
	private static final int MASK = FileObserver.CREATE | FileObserver.DELETE | FileObserver.MODIFY
			| FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.ATTRIB
			| FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;
	/** Time in ms that events are gathered before they are reported */
	private static final long GATHER_TIME = 300;

	/**
	 * A single daemon thread serves every instance, so a slow callback delays the reports of all
	 * observers.
	 */
	private static final Timer timer = new Timer("MyFileObserver", true);
	private FileObserver observer;
	private boolean watching;
	private String watchedPath;
	private TimerTask pending;
	private String pendingName;
	private boolean multi;

	/**
	 * @param path the watched directory
	 * @param name the changed entry in it
	 */
	public abstract void onEvent(String path, String name);

	/** Several entries of the watched directory changed */
	public abstract void onMultiEvent(String path);

	public synchronized void startWatching(SMBFileroot dir) {
		// Stopping first also cancels any report still pending for the previous directory.
		stopWatching();
		// only local folders: a folder inside an archive has no local path of its own
		if (!(dir instanceof SMBFilerootFile))
			return;
		final String path = dir.getRealPath();
		// a folder watched before is watched again with the same observer
		if (observer == null || !path.equals(watchedPath)) {
			watchedPath = path;
			observer = new FileObserver(new File(path), MASK) {
				@Override
				public void onEvent(int event, String name) {
					if ((event & MASK) != 0)
						received(path, name);
				}
			};
		}
		observer.startWatching();
		watching = true;
	}

	public synchronized void stopWatching() {
		if (watching) {
			observer.stopWatching();
			watching = false;
		}
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}

	/** Stops watching until resumeFileWatcher */
	public void pauseFileWatcher() {
		stopWatching();
	}

	/** Watches the given directory again */
	public synchronized void resumeFileWatcher(SMBFileroot dir) {
		if (dir != null)
			startWatching(dir);
	}

	private synchronized void received(final String path, String name) {
		// Events reaching an observer for another directory, or after stopWatching, are dropped.
		if (!watching || !path.equals(watchedPath))
			return;
		if (pending != null) {
			// A repeated event on the same name keeps the single-entry report, while another or a
			// null name makes it onMultiEvent: changes to a.txt then b.txt within 300 ms give one
			// onMultiEvent.
			if (name == null || !name.equals(pendingName))
				multi = true;
			return;
		}
		pendingName = name;
		multi = name == null;
		pending = new TimerTask() {
			@Override
			public void run() {
				String n;
				boolean m;
				synchronized (MyFileObserver.this) {
					// A cancelled or replaced task no longer matches pending, so it reports
					// nothing.
					if (pending != this)
						return;
					pending = null;
					n = pendingName;
					m = multi;
				}
				// The values were copied inside the lock, so the callback runs without holding it.
				if (m)
					onMultiEvent(path);
				else
					onEvent(path, n);
			}
		};
		timer.schedule(pending, GATHER_TIME);
	}
}
