/*
 * Runs script jobs for widgets, shortcuts, flag filters and schedules one at a time inside an
 * Android service. Callers go through addEvent or addWidgetEvent to requestJob, which counts the
 * request, takes a wake lock and starts the service. onStartCommand turns each intent into a
 * multiScriptsLauncherThread and queues it in addJobReal. A single manager thread takes queued
 * jobs in order, runs each to completion, then stops the service for that start id. The queue,
 * running widget list, request count, wake lock and manager reference are static and changed only
 * while holding the Threads monitor.
 */
package os.tools.batch;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import os.tools.main.LauncherActivityMainFragment;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Misc;
import os.tools.utils.SMWakeLock;

public class multiScriptsLauncher extends Service {
	/**
	 * Shared id used both to post and to cancel the background-run notification.
	 */
	private static final int RUNNING_NOTIFICATION_ID = 2;

	/**
	 * Scripts counted toward the background notification; guarded by the class lock of the
	 * synchronized static methods.
	 */
	private static List<androidShellPty.dataEjecutando> notifications = new ArrayList<androidShellPty.dataEjecutando>();
	/**
	 * The first add posts the notification, and the remove that empties the list cancels it.
	 * Long-running scripts are never tracked. Adds are skipped while the preference is off, but
	 * removes still run, so a cancel can happen with nothing shown.
	 */
	public static synchronized void notifyNewBgScript(
			final Context context,
			final androidShellPty.dataEjecutando ejecutando,
			boolean add,
			final boolean isLongRunning) {
		if(isLongRunning)
			return;
		if(add){
			if(Preferences.enableRunningBgNotification()){
				// Only the first entry posts the notification; later adds just grow the list.
				if(notifications.size()==0){
					Intent it = launcherActivity.getSwitchToIntent(context,
							LauncherActivityMainFragment.TypeFragment.CONSOLE,
							false);
					// Required because the activity may be started from outside an activity
					// context.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					PendingIntent pending = PendingIntent.getActivity(context,
							0, it, PendingIntent.FLAG_ONE_SHOT);

					Misc.addNotification(context, R.drawable.sb_terminal,R.drawable.icon,R.string.runninginbg, R.string.runninginbg,
							false,
							System.currentTimeMillis(),
							pending,
							RUNNING_NOTIFICATION_ID,
							false);
				}
				notifications.add(ejecutando);
			}
		}else{
			notifications.remove(ejecutando);
			if(notifications.size()==0){
				Misc.cancelNotification(context, RUNNING_NOTIFICATION_ID);
			}
		}
	}
	/**
	 * Forgets every tracked script and removes the notification, whatever the count.
	 */
	public static synchronized void clearNotifyNewBgScript(Context context){
		notifications.clear();
		Misc.cancelNotification(context, RUNNING_NOTIFICATION_ID);
	}

	/**
	 * Held from the first requestJob until the manager finds nothing queued and no request
	 * pending.
	 */
	static SMWakeLock wakeLock;
	
	/**
	 * Null when no manager runs, which tells addJobReal to start one.
	 */
	static Thread manager = null;
	/**
	 * FIFO queue of waiting jobs; also the monitor for all static job state and the wait/notify
	 * signal for the manager.
	 */
	static Vector Threads = new Vector();
	/**
	 * (scriptId, widgetId) pairs of widget and shortcut runs whose result is still pending; the
	 * manager will not exit while any remain.
	 */
	static Vector runningWidgets = new Vector();
	/**
	 * Requests sent with startService but not yet queued. Example: two requests make it 2, and
	 * each first delivery brings it down by one, ending at 0.
	 */
	static int jobsRequested = 0;

	/**
	 * Drops every matching pair, stepping the index back after each removal so the shifted element
	 * is not skipped. When the list empties, it wakes the manager so it can exit.
	 */
	static void removeRunningScriptId(long scriptId,long widgetId){
		synchronized (Threads) {
			for(int i=0;i<runningWidgets.size();i++){
				if(((Pair<Long,Long>)runningWidgets.get(i)).first==scriptId
						&&((Pair<Long,Long>)runningWidgets.get(i)).second==widgetId){
					runningWidgets.remove(i);
					i--;
				}
			}
			if(runningWidgets.size()==0){
				Threads.notify();
			}
		}
	}

	private void addJobReal(multiScriptsLauncherThread myTask, boolean hasFlags) {
		synchronized (Threads) {
			// A first delivery pays back requestJob's count; a redelivered intent (any flag
			// besides retry) is not counted and only ensures a wake lock is held.
			if (!hasFlags) {
				jobsRequested--;
			} else {
				if (wakeLock == null) {
					wakeLock = new SMWakeLock(this, true);
					wakeLock.acquire();
				}
			}
			if (jobsRequested < 0) {
				throw (new RuntimeException("jobsRequested<0"));
			}
			Threads.add(myTask);
			// Wakes a manager waiting on widget results now that work is queued.
			if(Threads.size()==1){
				Threads.notify();
			}
			if (manager == null) {
				manager = new Thread() {
					public void run() {
						while (true) {
							multiScriptsLauncherThread thread = null;
							synchronized (Threads) {
								// Waits only while widget results are outstanding; with both lists
								// empty it falls through to shut down.
								while(true){
									if (Threads.size() > 0) {
										break;
									}
									if(runningWidgets.size()>0){
										try {
											Threads.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}else{
										break;
									}
								}
								if(Threads.size()>0){
									thread = (multiScriptsLauncherThread) Threads.get(0);
									Threads.remove(0);
									// Only widget and shortcut runs report a result that removes
									// their entry; others would keep the manager waiting.
									if (thread.mType == -10 || thread.mType == -11)
										runningWidgets
										.add(new Pair<Long, Long>(thread.mScriptId,thread.mWidgetId));
								}else{
									// Cleared under the lock so the next addJobReal starts a fresh
									// manager.
									manager = null;
									// No hay mas que hacer
									if (jobsRequested <= 0) {
										wakeLock.release();
										wakeLock = null;
									}
									return;
								}
							}
							// Started outside the lock so new jobs can be queued meanwhile; jobs
							// still run one after another.
							thread.start();
							while(true){
								try {
									// Retries the join after an interrupt; stopSelfResult stops
									// the service only if this was its latest start id.
									thread.join();
									if (!thread.isAlive()) {
										stopSelfResult(thread.getStartId());
										break;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				manager.setName("multiScripts waiter");
				manager.start();
			}
		}
	}

	/**
	 * For -11 runs, a script already running (matched by scriptId when widgetId is negative, else
	 * by both ids) or queued is not started again. The caller instead gets a toast or a "running"
	 * broadcast.
	 */
	private static void requestJob(Context context, int byFlags, boolean waitMounted,
			String[] env, long type,boolean showLogActivity,
			long widgetId,long scriptId,Intent intent) {
		// Mirar si es un script de widget y esta corriendo
		if(type == -11){
			synchronized (Threads) {
				if(manager!=null){
					boolean found = false;
					if(widgetId<0){
						for(int i=0;i<runningWidgets.size();i++){
							if(((Pair<Long,Long>)runningWidgets.get(i)).first==scriptId){
								found = true;
								break;
							}
						}
					}else{
						for(int i=0;i<runningWidgets.size();i++){
							if(((Pair<Long,Long>)runningWidgets.get(i)).first==scriptId
									&&
									((Pair<Long,Long>)runningWidgets.get(i)).second==widgetId){
								found = true;
								break;
							}
						}
					}
					if(found){
						if(widgetId<0){
							Toast.makeText(context, R.string.widgetalreadyrunning, Toast.LENGTH_SHORT).show();
						}else{
							Intent it = new Intent();
							it.setAction("os.devwom.smwidgets.ACTION_WIDGET_EXECUTED");
							it.putExtra("widgetId", widgetId);
							it.putExtra("result", "running");
							context.sendBroadcast(it);
						}
						return;
					}
				}
				// The queue is checked even without a manager; here a queued job matches by
				// scriptId or by widgetId alone.
				for(int i=0;i<Threads.size();i++){
					multiScriptsLauncherThread thread = (multiScriptsLauncherThread)Threads.get(i);
					if(widgetId<0){
						if(thread.mScriptId==scriptId){
							Toast.makeText(context, R.string.widgetalreadyrunning, Toast.LENGTH_SHORT).show();
							return;
						}
					}else{
						if(thread.mWidgetId==widgetId){
							Intent it = new Intent();
							it.setAction("os.devwom.smwidgets.ACTION_WIDGET_EXECUTED");
							it.putExtra("widgetId", widgetId);
							it.putExtra("result", "running");
							context.sendBroadcast(it);
							return;
						}
					}
				}
			}
		}

		Intent i = new Intent(context, multiScriptsLauncher.class);
		i.putExtra("filterFlags", byFlags);
		i.putExtra("waitMounted", waitMounted);
		i.putExtra("env", env);
		i.putExtra("type", type);
		i.putExtra("showLogActivity", showLogActivity);
		i.putExtra("widgetId", widgetId);
		i.putExtra("scriptId", scriptId);
		if(intent!=null){
			i.putExtra("hideOutput", intent.getBooleanExtra("hideOutput", false));
		}
		// Counted and locked before startService so the device stays awake until onStartCommand
		// queues the job.
		synchronized (Threads) {
			jobsRequested++;
			if (wakeLock == null) {
				wakeLock = new SMWakeLock(context, true);
				wakeLock.acquire();
			}
		}
		context.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Type -10 runs the script attached to the given widget, with no script id.
	 */
	public static void addWidgetEvent(Context context, boolean waitMounted,
			String[] env, long widgetId) {
		requestJob(context, -1, waitMounted, env, -10, false,widgetId,-1,null);
	}
	/**
	 * Type -11 runs a script by id and copies hideOutput from the caller's intent.
	 */
	public static void addWidgetEvent(Context context, boolean waitMounted,
			String[] env, long widgetId,long scriptId,Intent intent) {
		requestJob(context, -1, waitMounted, env, -11, false,widgetId,scriptId,intent);
	}
	/**
	 * A negative scheduleType runs all scripts matching byFlags; a non-negative one runs that
	 * schedule's scripts.
	 */
	public static void addEvent(Context context, int byFlags, boolean waitMounted,
			String[] env, long scheduleType, boolean showLogActivity) {
		requestJob(context, byFlags, waitMounted, env, scheduleType, showLogActivity,-1,-1,null);
	}
	public static void addEvent(Context context, boolean waitMounted,
			String[] env, long scheduleType, boolean showLogActivity) {
		requestJob(context, -1, waitMounted, env, scheduleType, showLogActivity,-1,-1,null);
	}

	Handler mHandler;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_NOT_STICKY;
		// Without an intent there is no job to build, so the service stops and reports the lost
		// start id.
		if (intent == null) {
			stopSelf();
			Toast.makeText(this, "Lost job " + startId, Toast.LENGTH_LONG).show();
			ret = START_NOT_STICKY;
		} else {
			if(mHandler==null){
				// Created on the thread calling onStartCommand, so worker threads can post toasts
				// back to it.
				mHandler = new Handler();
			}
			int filterFlags = intent.getIntExtra("filterFlags", -2);
			boolean waitMounted = intent.getBooleanExtra("waitMounted", true);
			String[] env = intent.getStringArrayExtra("env");
			long type = intent.getLongExtra("type", -9999);
			long widgetId = intent.getLongExtra("widgetId", -1);
			long scriptId = intent.getLongExtra("scriptId", -1);
			// hideOutput is honoured only when scriptManagerActivity.isInited(null) is true.
			boolean hideOutput = scriptManagerActivity.isInited(null)?intent.getBooleanExtra("hideOutput", false):false;
			boolean showLogActivity = intent.getBooleanExtra("showLogActivity", false);
			multiScriptsLauncherThread myTask = new multiScriptsLauncherThread(this,
					filterFlags, waitMounted, env, type, showLogActivity,hideOutput,
					startId,widgetId,scriptId,mHandler);
			// Masks out START_FLAG_RETRY, so only redelivery counts as having flags.
			boolean hasFlags = (flags & ~Service.START_FLAG_RETRY) != 0;
			addJobReal(myTask, hasFlags);
			// Asks the system to redeliver the intent if the process dies before stopSelfResult.
			ret = START_REDELIVER_INTENT;
		}
		return ret;
	}
	

	
}
