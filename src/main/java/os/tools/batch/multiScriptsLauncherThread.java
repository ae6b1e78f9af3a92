/*
 * Runs one queued job: waits for external storage, picks the job's scripts, resets its log
 * directory and runs each script with a log file there. Type -10 runs a widget's script and -11 a
 * script by id. Other negatives run every script matching the filter flags, and non-negative
 * values run a schedule's scripts. Each started script is registered as a background run and,
 * unless flag 512 is set, waited for before the next one. For widget and shortcut jobs the exit
 * code is then reported by broadcast or toast, and the pair is removed from the launcher's running
 * list so its manager can finish.
 */
package os.tools.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import os.tools.console.ConsoleActivity;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.androidShellPty;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.widget.SMWidgetDB;
import os.tools.widget.SMWidgetProvider;

class multiScriptsLauncherThread extends Thread {

	/**
	 * Leading byte of both the info file and each script log header.
	 */
	private final static byte LOG_VERSION = 3;

	public long getType() {
		return mType;
	}

	public int getStartId() {
		return mStartId;
	}

	protected final int mFilterFlags;
	protected final boolean mWaitMounted;
	private String[] mEnv;
	protected final long mType;
	protected final int mStartId;
	private boolean mShowLogActivity;
	Context mContext;
	protected final long mScriptId;
	protected final long mWidgetId;
	/**
	 * Only affects the toast for a successful shortcut run without a widget.
	 */
	protected final boolean mHideOutputToast;
	/**
	 * Handler of the service thread; this worker posts toasts through it.
	 */
	Handler mHandler;
	public multiScriptsLauncherThread(
			Context context,
			int byFlags,
			boolean waitMounted,
			String[] env,
			long type,
			boolean showLogActivity,
			boolean hideOutputToast,
			int startId,
			long widgetId,
			long scriptId,
			Handler handler) {
		mHideOutputToast = hideOutputToast;
		mContext = context;
		mWaitMounted = waitMounted;
		mType = type;
		mShowLogActivity = showLogActivity;
		mFilterFlags = byFlags;
		mEnv = env;
		mStartId = startId;
		mWidgetId = widgetId;
		mScriptId = scriptId;
		mHandler = handler;
	}

	public void run() {
		FilerootFile.initFilerrot(mContext);

		// Polls once a second until storage is mounted; an interrupt only shortens the sleep.
		while (true) {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				break;
			}
			// When not waiting for the mount, it only shows a toast on the main thread and ends
			// the job.
			if (!mWaitMounted) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, R.string.runningumounted,
								Toast.LENGTH_LONG).show();
					}
				});
				return;
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {

			}
		}
		ArrayList<configScript> scripts = null;

		// -10 and -11 yield at most one script, so a null pty afterwards means it was missing or
		// failed to start.
		if (mType == -10) {
			scripts = new ArrayList<configScript>();
			SMWidgetDB.configScriptWidget w = SMWidgetDB.getWidget(mContext,
					mWidgetId);
			if (w != null) {
				scripts.add(w.script);
			}
		} else if(mType == -11){
			scripts = new ArrayList<configScript>();
			configScript s = configScriptDB.getRecord(mContext,
					mScriptId);
			if (s != null) {
				scripts.add(s);
			}
		} else if (mType < 0) {
			scripts = configScriptDB.getAllScripts(mContext, mFilterFlags,
					false);
		} else {
			scripts = schedulerDB.getSchedule(mContext, mType)
					.getScripts(mContext);
		}
		// Log naming uses the script id for -11 and the widget id for every other type.
		long id = (mType == -11)?mScriptId:mWidgetId;
		File logDir = batchListActivity.getLogFile(mContext, mType, mWidgetId);
		String typeName = batchListActivity.getLogName(mContext, mType, id);
		// For type -1, a plain file left where the log directory belongs is removed first.
		if (-1 == mType && logDir.exists() && !logDir.isDirectory()) {
			logDir.delete();
		}
		// An existing directory is emptied, otherwise recreated. The info file holds a version
		// byte, type, start time and UTF name. If no directory results, logDir becomes null.
		if (logDir != null) {
			if (logDir.isDirectory()) {
				File files[] = logDir.listFiles();
				if (files != null)
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
			} else {
				if (logDir.exists()) {
					logDir.delete();
				}
				logDir.mkdirs();
			}
			if (logDir.isDirectory()) {
				File logDetail = new File(logDir, "info");
				if (logDetail.exists()) {
					logDetail.delete();
				}
				try {
					RandomAccessFile f = new RandomAccessFile(logDetail, "rw");
					f.write(LOG_VERSION);
					f.writeLong(mType);
					f.writeLong(System.currentTimeMillis());
					f.writeUTF(typeName);
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				logDir = null;
			}
		}
		androidShellPty pty = null;
		for (configScript script : scripts) {
			File logFile = new File(logDir,(script.getAlias() + ".log"));
			if(logFile.exists()) logFile.delete();
			try {
				// Header: version byte, int 0, byte 0xff, start time, then alias, args and real
				// path as UTF. On failure logFile is null and the script runs without a log path.
				RandomAccessFile f = new RandomAccessFile(logFile, "rw");
				f.writeByte(LOG_VERSION);
				f.writeInt(0);
				f.writeByte(0xff);
				f.writeLong(System.currentTimeMillis());
				f.writeUTF(script.getAlias());
				f.writeUTF(script.getArgs());
				f.writeUTF(script.getRealpath());
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
				logFile = null;
			}
			try {
				pty = script.runAsync(
						ConsoleActivity.staticGUIController,
						0,
						0,
						false,
						mEnv,
						(logFile != null) ? Misc.Environment
								.convertExternalStorageToShell(logFile
										.getAbsolutePath()) : null);
			} catch (SMDaemon$ScriptCtl$ScriptCtlException e) {
				// A start failure appends the error text to the log and skips to the next script,
				// leaving pty unchanged.
				if(logFile!=null){
					try {
						File f = new File(logFile.getAbsolutePath());
						RandomAccessFile raf = new RandomAccessFile(f, "rw");
						raf.seek(f.length());
						String out = e.getMessage();
						raf.writeBytes(out);
						raf.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				continue;
			}
			final androidShellPty.dataEjecutando descEjec = androidShellPty
					.addInBG(pty, typeName);
			// Flag 1024 marks long-running scripts, which notifyNewBgScript ignores.
			multiScriptsLauncher.notifyNewBgScript(
					mContext, 
					descEjec,
					true,
					script.getFlag(1024));

			// Without flag 512 the loop blocks on the exit code before the next script, then drops
			// the notification entry. With it, the script keeps running and its entry is not
			// removed here.
			if (!script.getFlag(512)) {
				// Esperamos a que acabe de ejecutarse
				pty.getRetCode();
				multiScriptsLauncher.notifyNewBgScript(
						mContext, 
						descEjec,
						false,
						script.getFlag(1024));
			}
		}
		// When the log list is shown, no result is reported here.
		if (mShowLogActivity) {
			batchListActivity.launch(mContext, mType, mWidgetId, true);
		}else{
			if(mType==-10){
				long scriptId = mScriptId;
				long widgetId = mWidgetId;
				if (pty != null) {
					configScript c = scripts.get(0);
					if(c==null){
						throw(new RuntimeException("unexpected null script"));
					}
					final androidShellPty shell = pty;
					// Flag 512 scripts are awaited on a separate thread so this job thread can end
					// and the manager can move on.
					if(c.getFlag(512)){
						// Terminar en segundo plano
						new Thread(){
							public void run(){
								SMWidgetProvider.notifyResult(
										mContext, 
										mWidgetId,
										(""+shell.getRetCode()));
								multiScriptsLauncher.removeRunningScriptId(scriptId,widgetId);
							}
						}.start();
					}else{
						SMWidgetProvider.notifyResult(
								mContext, 
								mWidgetId,
								(""+pty.getRetCode()));
						multiScriptsLauncher.removeRunningScriptId(scriptId,widgetId);
					}
				} else {
					// No script ran, so a null result is sent.
					SMWidgetProvider.notifyResult(
							mContext, 
							mWidgetId,
							null);
					multiScriptsLauncher.removeRunningScriptId(scriptId,widgetId);
				}
			}else if(mType==-11){
				returnScriptIdResult(mContext, pty, mWidgetId, mScriptId, mHideOutputToast, mHandler, scripts);
			}
		}
	}

	/**
	 * Same branching as the -10 case, but through notifyReturnScriptIdResult, which also removes
	 * the running entry.
	 */
	private static void returnScriptIdResult(final Context context,
			final androidShellPty pty,
			final long widgetId,
			final long scriptId,
			final boolean hideOutputToast,
			final Handler handler,
			final ArrayList<configScript> scripts) {
		if (pty != null) {
			configScript c = scripts.get(0);
			if(c==null){
				throw(new RuntimeException("unexpected null script"));
			}
			final androidShellPty shell = pty;
			final configScript script = c;
			if(c.getFlag(512)){
				// Terminar en segundo plano
				new Thread(){
					public void run(){
						notifyReturnScriptIdResult(
								context, script.getAlias(), 
								("" + shell.getRetCode()),
								widgetId,scriptId,hideOutputToast,
								handler
								);
					}
				}.start();
			}else{
				notifyReturnScriptIdResult(
						context, script.getAlias(), 
						("" + pty.getRetCode()),
						widgetId,scriptId,hideOutputToast,
						handler
						);
			}
		} else {
			notifyReturnScriptIdResult(
					context, null, null,
					widgetId,scriptId,hideOutputToast,
					handler
					);
		}
	}
	/**
	 * With a widget id of 0 or more, it broadcasts ACTION_WIDGET_EXECUTED, adding result only when
	 * there is a code. Otherwise it toasts either the alias and code or the failure text with the
	 * script id. Example: with hideOutputToast set, script 7 ending with code 0 shows nothing, but
	 * a failed start still shows its toast.
	 */
	static void notifyReturnScriptIdResult(final Context context,
			final String scriptName, String ret, long widgetId, final long scriptId,
			final boolean hideOutputToast, Handler handler) {
		Intent it = new Intent();
		it.setAction("os.devwom.smwidgets.ACTION_WIDGET_EXECUTED");
		it.putExtra("widgetId", widgetId);
		if (widgetId >= 0) {
			if (ret != null) {
				it.putExtra("result", ret);
			}
			context.sendBroadcast(it);
		} else {
			final String message;
			if (ret != null) {
				message = context.getString(R.string.widgetscriptend, scriptName, ret);
			} else {
				message = context.getString(R.string.widgetscriptofwidget, scriptId);
			}
			Runnable r = new Runnable(){
				public void run(){
					Toast.makeText(context,message,Toast.LENGTH_LONG).show();
				}
			};
			if (hideOutputToast && ret != null) {
			} else {
				// Posted through the service handler because this may run on a worker thread.
				handler.post(r);
			}
		}
		// Runs on every path so the manager is not left waiting for this pair.
		multiScriptsLauncher.removeRunningScriptId(scriptId,widgetId);
	}

}
