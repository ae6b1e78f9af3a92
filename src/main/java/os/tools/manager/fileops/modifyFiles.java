/*
 * Runs copy, move, symlink, delete and copy-with-restore operations over a list of SMBFileroot
 * entries on a background thread, while a progress dialog shows what is happening. The caller sets
 * the parent, picks an operation with one of the set methods, then calls show(), which opens
 * either the read-only remount alert or the progress dialog; the dialog comes from onCreate(), and
 * start() launches MyProgressThread. That thread walks a TStatus state machine: each selected file
 * is taken from the queue, its destination is resolved and tested, and the command runs, with a
 * name prompt on the UI thread when the destination already exists. Entries inside packed archives
 * are queued and copied together before the finish step reports failures and clears the shared
 * state. copyTo reports progress back through the ProgressStatus methods at the end of the class.
 */
package os.tools.manager.fileops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map.Entry;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$Alert;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;
import os.devwom.smbrowserlibrary.base.ExternalROModifierIface;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.tools.filterscript.configScriptDB;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;
import os.tools.utils.SMDaemon;

/** Class to copy, move or remove files
 *
 */
public class modifyFiles implements ProgressStatus
{
	/**
	 * Index into options[]; setRecursive writes this slot and the command-line directory checks
	 * read it.
	 */
	static int  RECURSIVE  = 0;
	
	static final String LOG_TAG = modifyFiles.class.getName();
	
	/**
	 * COPY_RESTORE copies like COPY but also makes the copies writable and hands them to
	 * onReadableFile when done.
	 */
	enum Action {NONE, COPY, MOVE, DELETE, LINK, COPY_RESTORE};

	/**
	 * States of MyProgressThread's loop: GET_FILE takes the next source, TEST_DEST checks for a
	 * clash, EXEC_COMMAND(_OVERWRITE) runs the action, ASK_NEWNAME waits for the user, DOPACKED
	 * copies queued archive entries, DOFINISH reports and then sets FINISHED to end the loop.
	 */
	enum TStatus {GET_FILE, FINISHED, TEST_DEST, EXEC_COMMAND, EXEC_COMMAND_OVERWRITE, ASK_NEWNAME, DOPACKED, DOFINISH};


	/** Progress dialog
	 *
	 */
	class ProgressDialogCopy extends ProgressDialog
	{
		/**
		 * Last title and message handed to the dialog; updateDialogContent compares against these
		 * to skip redraws with unchanged text.
		 */
		private CharSequence title;
		private CharSequence message;
		private String BaseTitle;
		/**
		 * Size of the file being copied and bytes copied so far; fileSize stays -1 or 0 when the
		 * size is unknown, which hides the percentage.
		 */
		long fileSize = 0;
		long fileSizeCopied = 0;
		/**
		 * prevTime marks the start of the current rate window and t counts the bytes copied in it.
		 */
		long prevTime = System.currentTimeMillis();
		long t=0;
		/**
		 * Last computed transfer rate in bytes per second; -1 until the first window of more than
		 * 5 seconds closes.
		 */
		int  prevAncho = -1;
		/**
		 * Progress carried over from an earlier dialog, applied in onStart; -1 means none.
		 */
		private int copyProgress = -1;
		/**
		 * Last per-thousand value sent to the parent; -1 means none yet.
		 */
		int acValue = -1;
		/**
		 * Pending values handed from updateDialogContent to inParentUpdater; both sides read and
		 * write them under the dialog's lock.
		 */
		CharSequence titleF = null;
		CharSequence messageF = null;
		int acValueF = -1;
		/**
		 * True when no redraw is pending; updateDialogContent clears it when it posts
		 * inParentUpdater, and the updater sets it again.
		 */
		boolean needDraw = true;

		/**
		 * File whose progress is being shown; incDataCopied reads it to get archive read progress
		 * when it is a FilerootPacked.
		 */
		SMBFileroot processingFile;

		final String directoryText;
		final String sizeText;

		private final Handler mHandler;

		/**
		 * When initValues is the dialog that existed before, its title, counters, file and
		 * progress are copied over, so a rebuilt dialog keeps the running operation's state;
		 * otherwise placeholder text is shown.
		 */
		public ProgressDialogCopy(ProgressDialogCopy initValues)
		{
			super(parent.getActivity());
			
			directoryText = parent.getString(R.string.directory);
			sizeText = parent.getString(R.string.size) + ": ";

			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			mHandler = new Handler();

			if (initValues != null)
			{
				setTitle(initValues.title);
				setMessage(initValues.message);
				this.BaseTitle=initValues.BaseTitle;
				this.fileSize = initValues.fileSize;
				this.fileSizeCopied = initValues.fileSizeCopied;
				this.processingFile = initValues.processingFile;
				this.prevTime = initValues.prevTime;
				this.t = initValues.t;
				this.prevAncho = initValues.prevAncho;
				// setMaxFiles resets the bar to 0, so the old progress is saved in copyProgress
				// and put back in onStart.
				setMaxFiles(initValues.getMax());
				this.copyProgress = initValues.getProgress();
			}
			else
			{
				setTitle("Action");
				setMessage("Loading...");
			}

			// Cancel marks the worker thread as canceled and then blocks until it has ended; this
			// runs on the main thread, which MyProgressThread.cancel requires.
			setButton(BUTTON_NEGATIVE, parent.getString(R.string.cancel),new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					progressThread.cancel();
					
					while (progressThread.isAlive())
					{
						try
						{
							progressThread.join();
						}
						catch (InterruptedException e)
						{
						}
					}
				}
			});
			// Cancelling is only possible through the button, so the worker thread is always told
			// to stop.
			setCancelable(false);		
		}

		@Override
		public void onStart()
		{
			super.onStart();

			// Restores the progress saved by the constructor once the dialog is shown.
			if (copyProgress >= 0)
			{
				setProgress(copyProgress);
			}
		}

		/**
		 * Writes the outer maxFiles field as well, because getMax reads it from there.
		 */
		public void setMaxFiles(int max)
		{

			maxFiles=max;
			setMax(max);
			setProgress(0);

		}

		/**
		 * Reports the outer maxFiles, so callers that grow the maximum as getMax() plus a count
		 * add to the shared total.
		 */
		@Override
		public int getMax()
		{
			return maxFiles;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Fixes the message area to three lines aligned at the bottom, so the name, path and
			// size lines do not make the dialog change height.
			TextView tv = (TextView)getWindow().findViewById(android.R.id.message);

			if (tv != null)
			{
				tv.setMaxLines(3);
				tv.setMinLines(3);
				tv.setGravity(Gravity.BOTTOM);
			}
		}


		/**
		 * Calls on the main thread run at once; from any other thread the work is posted to
		 * mHandler, which is bound to the looper of the thread that built the dialog.
		 */
		private void runOnUI(Runnable action)
		{
			if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
				action.run();
			else
				mHandler.post(action);
		}




		@Override
		public synchronized void setTitle(int resId)
		{
			final int __resId = resId;
			runOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					ProgressDialogCopy.super.setTitle(__resId);					
				}
			});

			// The resource title becomes the prefix that incDataCopied puts in front of the
			// percentage and rate.
			BaseTitle = this.getContext().getString(resId);
		}

		@Override
		public synchronized void setTitle(CharSequence title)
		{
			final CharSequence title_ = title;

			runOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					ProgressDialogCopy.super.setTitle(title_);					
				}
			});


			// Cached so updateDialogContent can tell whether a new title differs.
			this.title = title.toString();

		}

		@Override
		public synchronized void setMessage(CharSequence message)
		{
			final CharSequence _msg = message;

			runOnUI(new Runnable()
			{
				@Override
				public void run()
				{
					ProgressDialogCopy.super.setMessage(_msg);					
				}
			});


			this.message = message.toString();

		}

		/**
		 * Draws the most recent pending title, message and progress; several updates that arrive
		 * during the pause collapse into one draw.
		 */
		Runnable inParentUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The pause gives the worker time to post newer values before they are read.
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
				}

				CharSequence title_;
				CharSequence message_;
				int acValue_;


				// needDraw is set inside the lock so the next updateDialogContent call may post
				// again.
				synchronized (ProgressDialogCopy.this)
				{
					title_ = titleF;
					message_ = messageF;
					acValue_ = acValueF;
					needDraw = true;
				}

				if (title_ != null)
					ProgressDialogCopy.super.setTitle(title_);

				if (message_ != null)
					ProgressDialogCopy.super.setMessage(message_);

				// Only values of 0 or more reach the parent; -1 means no archive progress is
				// known.
				if (acValue_ >= 0)
				{
					parent.setProgressValue(acValue_);
				}
			}
		};

		/**
		 * Called through ProgressStatus as data is written; builds a title such as "Copying 25 % 2
		 * MB/s" and passes it to updateDialogContent.
		 */
		final void incDataCopied(long delta)
		{			
			if (delta<=0)
				return;
			
			StringBuilder text = new StringBuilder(BaseTitle);
			
			text.append(' ');
			
			// Example: fileSize 2000 and copied bytes rising from 400 to 500 give (500*100)/2000 =
			// 25 %.
			if (fileSize>0)
			{

				/* Show percentage of file copied */
				fileSizeCopied += delta;
				
				text.append((int)((fileSizeCopied*100)/fileSize));
				text.append(" %");

				
			}

			/* Show Transfer Rate */
			t+=delta;

			long cTime = System.currentTimeMillis();

			long tInterval = cTime- prevTime;

			// The rate is recomputed only after more than 5 seconds: 12,000,000 bytes over 6200 ms
			// gives 6200/1000 = 6 s and 2,000,000 bytes/s; the window and byte count then restart.
			if (tInterval > 5000)
			{
				tInterval/=1000;

				prevAncho = (int)(t / tInterval);
				t=0;
				prevTime = cTime;
			}

			if (prevAncho>0)
			{
				text.append(' ');
				text.append(FileUtils.byteCountToDisplaySize(prevAncho));
				text.append("/s");
			}
			

			// For archive sources the bar follows how much of the archive has been read, in
			// thousandths; other files pass -1 and leave the bar alone.
			updateDialogContent(text, null, (processingFile instanceof FilerootPacked ?
					((FilerootPacked)processingFile).getMaxReadedPerThousand() : -1));
		}

		/**
		 * Stores new values and posts inParentUpdater only when something changed and no earlier
		 * redraw is still pending.
		 */
		private void updateDialogContent(CharSequence title_, CharSequence message_, int acValue_)
		{
			boolean needToUpdate = false;
			synchronized (ProgressDialogCopy.this)
			{
				if (title_ != null && !title_.equals(title))
				{
					title = title_;
					titleF = title_;
					needToUpdate = true;
				}

				if (message_ != null && !message_.equals(message))
				{
					messageF = message_;
					message = message_;
					needToUpdate = true;
				}

				if (acValue_!=-1 && acValue_ != acValue)
				{
					acValueF = acValue_;
					acValue = acValue_;
					needToUpdate = true;
				}
				
				
				// While a redraw is pending, changes are still kept in titleF/messageF/acValueF
				// but nothing more is posted, so the pending updater draws the latest values.
				if (needDraw)
				{
					if (needToUpdate)
						needDraw=false;
				}
				else
					needToUpdate = false;
			}

			
			if (needToUpdate)
			{

				parent.runOnUiThread(inParentUpdater);
			}
		}

		final void setProcessingFile(String name)
		{
			setProcessingFile(name, -1);
		}
		
		/**
		 * Shows the name of the file being processed and, when the name lies below it, the
		 * remaining path; size is used for the percentage in incDataCopied.
		 */
		final void setProcessingFile(String name, long size)
		{
			fileSize = size;
			fileSizeCopied = 0;

			StringBuilder sb  =  new StringBuilder(processingFile.getName());

			String fname = processingFile.getRealPath();

			if(!fname.equals(name))
			{
				sb.append("\n");

				// Example: real path "/sdcard/a" (9 chars) and name "/sdcard/a/b/c.txt" give
				// bStart 10 and the line "b/c.txt"; a shorter name is clamped to its last
				// character.
				int bStart = fname.length()+1;
				if(name.length()-1 < bStart)
					bStart = Math.min(name.length()-1, bStart);

				sb.append(name, bStart, name.length());
			}

			if (size>0)
			{

				sb.append("\n");
				sb.append(sizeText);
				sb.append(FileUtils.byteCountToDisplaySize(size));
			}

			updateDialogContent(null, sb, -1);
		}


		/**
		 * Called once per source or created directory; it sets the file that incDataCopied refers
		 * to and moves the bar one step.
		 */
		void processFile(SMBFileroot f)
		{

			processingFile=f;

			StringBuilder text = new StringBuilder(f.getName()).append("\n");

			if (f.isDirectory())
			{
				text.append(directoryText);
			}
			else
			{
				text.append(sizeText);
				text.append(f.getFormatedSize());
			}

			updateDialogContent(null, text, -1);

			// yield lets the UI thread run between files in busy loops.
			incrementProgressBy(1);
			Thread.yield();
		}
	}


	/** Interface with external objects
	 *
	 */
	public interface Parent
	{
		/**
		 * Callbacks the host screen provides; the worker uses them for strings, dialogs, UI-thread
		 * work and directory refreshes.
		 */
		Activity getActivity();
		modifyFiles getModifyFiles();
		String getString(int resId, Object... formatArgs);
		SMFragment getSMFragment();
		FileBrowserExecutor getCurrentExecutor();
		void showDialogProgress();
		void removeDialogProgress();
		void showDialogRO();
		void runOnUiThread(Runnable action);
		void readDirectory(SMBFileroot newDirFile, FileBrowserExecutor currentExecutor);
		void notifyUpdatedFile(SMBFileroot file);
		void setProgressValue(int value);
	}

	/**
	 * When true, destinations follow cp/mv command-line rules and errors are collected as failures
	 * instead of being shown as program errors.
	 */
	final boolean useCmdLineModel;

	/**
	 * Number of steps on the progress bar; starts as the selection size and grows as archive
	 * entries are counted.
	 */
	int       maxFiles  = 1;
	/**
	 * Non-null from onCreate until the finish step clears it; isModifing reports this.
	 */
	ProgressDialogCopy dialog = null;
	/**
	 * Set only when the targets must be remounted writable; the worker mounts at start and
	 * restores at the end.
	 */
	AutoRW_RO_Manager   restorableRODirs;

	SMBFileroot destDir;

	/**
	 * Queue of sources that GET_FILE takes from the front; it is null when idle, which setAction
	 * requires, and cancel empties it.
	 */
	ArrayList selectedFiles;

	boolean removeConfig = false;

	/**
	 * Flags indexed by RECURSIVE; setAction clears them, so setRecursive must be called after the
	 * set method.
	 */
	final boolean options[]= new boolean [1];

	Parent parent;

	/**
	 * -1 until the finish step sets 1 if any source failed, or 0 otherwise.
	 */
	int retCode  = -1;
	Action action=Action.NONE;

	/**
	 * Receives the restored copies when a COPY_RESTORE finishes; cleared on finish or on a
	 * cancelled alert.
	 */
	ExternalROModifierIface.onReadableFile onReadableFile;

	public modifyFiles(boolean forCmdLine)
	{
		useCmdLineModel = forCmdLine;
	}

	public void setParent(Parent p)
	{
		parent = p;
	}

	/**
	 * Passes the previous dialog so a recreated dialog keeps the running operation's state.
	 */
	public Dialog onCreate()
	{
		dialog = new ProgressDialogCopy(dialog);
		return dialog;
	}

	/**
	 * Alert shown by show() when a remount is needed; the answer decides whether the operation
	 * starts.
	 */
	public Dialog onCreateRoAlert()
	{
		return new AutoRW_RO_Manager$Alert (parent.getActivity())
		{
			@Override
			protected void onClick(AutoRW_RO_Manager$AlertResponse response)
			{
				switch (response)
				{
				// Keeps restorableRODirs, so the worker remounts the targets around the operation.
				case BRICK:
					parent.showDialogProgress();
					break;
				// Drops the remount manager, so the operation runs without remounting.
				case SAFE:
					restorableRODirs = null;
					parent.showDialogProgress();
					break;
				// Clears the pending operation so the next setAction call passes its checks.
				case CANCEL:                            	
					selectedFiles = null;
					restorableRODirs = null;
					onReadableFile = null;
					break;
				}
			}

		}.create();
	}

	/**
	 * Prepares an operation: checks that none is pending, copies the selection and resets result,
	 * options and flags.
	 */
	private void setAction(ArrayList selDirFiles, SMBFileroot dstDir, Action act)
	{
		retCode=-1;

		// A null thread makes start() build a fresh one and makes getRetCode wait for it.
		progressThread = null;

		// A non-null selection or remount manager means an earlier operation has not finished or
		// been cancelled.
		if (selectedFiles != null)
			throw new RuntimeException("Unexpected");

		if (restorableRODirs != null)
			throw new RuntimeException("Unexpected");

		if (selDirFiles==null)
			throw new RuntimeException("Unexpected");

		if (dstDir == null)
			throw new RuntimeException("Unexpected");

		for (int i=0 ; i<options.length ; i++)
			options[i]=false;

		if (selDirFiles != null)
		{
			// The list is copied because the worker removes items as it goes and cancel clears it;
			// the caller's list is left as it was.
			selectedFiles = new ArrayList();
			selectedFiles.addAll(selDirFiles);
		}

		this.destDir        = dstDir;

		// One progress step per selected item to begin with.
		maxFiles            = selDirFiles.size();

		action              = act;

		removeConfig    = false;
	}

	/**
	 * Only affects the command-line checks on directory sources.
	 */
	public void setRecursive(boolean nv)
	{
		options[RECURSIVE] = nv;
	}

	public void setCopy(ArrayList selDirFiles, SMBFileroot dstDir)
	{
		setAction(selDirFiles, dstDir, Action.COPY);
	}

	/**
	 * The callback is required because the finish step always calls it for this action.
	 */
	public void setCopyRestore(ArrayList selDirFiles, SMBFileroot dstDir, ExternalROModifierIface.onReadableFile oRF)
	{
		if (oRF == null)
			throw new RuntimeException("null param");

		onReadableFile = oRF;

		setAction(selDirFiles, dstDir, Action.COPY_RESTORE);
	}

	public void setMove(ArrayList selDirFiles, SMBFileroot dstDir)
	{
		setAction(selDirFiles, dstDir, Action.MOVE);
	}

	public void setLink(ArrayList selDirFiles, SMBFileroot dstDir)
	{
		setAction(selDirFiles, dstDir, Action.LINK);
	}

	/**
	 * For a delete, the current directory takes the destination slot; it is refreshed at the end
	 * and replaced by its parent if it is itself deleted.
	 */
	public void setDelete(ArrayList selDirFiles, SMBFileroot currentDir, boolean removeConfig)
	{
		setAction(selDirFiles, currentDir, Action.DELETE);

		this.removeConfig = removeConfig;
	}


	/**
	 * In root mode it works out which paths may need remounting; the remount alert is shown if one
	 * is needed, otherwise the progress dialog.
	 */
	public void show()
	{
		if (SMDaemon.getRootMode())
		{
			switch (action)
			{
			// Copy and link only write into the destination, so only it is checked.
			case LINK:
			case COPY:
				restorableRODirs = new AutoRW_RO_Manager(null, destDir, null);
				break;

			// A restore must never need a remount; if it does, this throws.
			case COPY_RESTORE:
				restorableRODirs = new AutoRW_RO_Manager(null, destDir, null);
				if (restorableRODirs.needsRemounting())
					throw new RuntimeException("Unexpected");
				break;

			// A move changes both the sources' directories and the destination.
			case MOVE:
				restorableRODirs = new AutoRW_RO_Manager(selectedFiles, destDir, null);
				break;

			// A delete only changes the sources' directories.
			case DELETE:
				restorableRODirs = new AutoRW_RO_Manager(selectedFiles,  null, null);
				break;

			default:
				throw new RuntimeException("Unexpected "+action);
			}

			// Keeping the manager only when needed lets the worker and show() treat null as no
			// remount.
			if (!restorableRODirs.needsRemounting())
				restorableRODirs = null;
		}

		if (restorableRODirs != null)
			parent.showDialogRO();
		else
			parent.showDialogProgress();
	}


	/**
	 * Does two jobs: while the worker is alive and waiting in ASK_NEWNAME it is woken up;
	 * otherwise a new worker starts from the state the previous one left.
	 */
	public void start()
	{
		if (progressThread !=null && progressThread.isAlive())
			synchronized (progressThread)
		{
			// A live worker in any other state is left alone.
			if (progressThread.status == TStatus.ASK_NEWNAME)
				progressThread.notify();
		}
		else
		{
			dialog.setMaxFiles(maxFiles);

			synchronized (this)
			{
				// Built under this object's lock, which getRetCode also takes when polling for the
				// thread.
				progressThread = new MyProgressThread(progressThread);
				progressThread.start();					
			}
		}
	}

	/**
	 * Blocks until an operation has run to the end and returns its result: 0 if every source
	 * succeeded, 1 if any failed.
	 */
	public int getRetCode()
	{
		MyProgressThread tmp = progressThread;

		// Before start() has built a thread there is nothing to join, so it polls every 100 ms.
		while (tmp == null)
		{
			SManagerApp.sleep(100);

			synchronized (this)
			{
				tmp = progressThread;
			}
		}

		// hasFinished stays false until the thread has both started and ended, so a thread that
		// has not yet run is not taken as done.
		while (!tmp.hasFinished())
		{
			try
			{
				tmp.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return retCode;
	}


	/**
	 * volatile because the UI thread, the caller of getRetCode and the dialog's cancel button all
	 * read it.
	 */
	volatile MyProgressThread progressThread;

	/**
	 * Worker that runs the whole operation as a state machine over TStatus, then refreshes the
	 * host on the UI thread.
	 */
	class MyProgressThread extends Thread
	{
		private boolean hasStarted = false;

		TStatus status;
		String  destName;
		SMBFileroot     org;
		SMBFileroot     dest;

		ArrayList failActionFiles;

		boolean canceled = false;

		ArrayList destFiles;

		ArrayList packedFiles;

		/**
		 * When the previous worker stopped before FINISHED, its state, current source, destination
		 * and failure list are taken over so work resumes where it stopped.
		 */
		public MyProgressThread(MyProgressThread mPt)
		{
			this.setName("MyProgressThread");
			status = TStatus.GET_FILE;

			if ((mPt !=null) && (mPt.status != TStatus.FINISHED))
			{
				status = mPt.status;
				destName = mPt.destName;
				org = mPt.org;
				dest = mPt.dest;
				failActionFiles = mPt.failActionFiles;
				packedFiles = mPt.packedFiles;
			}
			else
			{
				failActionFiles = new ArrayList();
				packedFiles = new ArrayList();
			}


		}

		/**
		 * isAlive is also false before run() begins, so hasStarted is needed to tell not-started
		 * from finished.
		 */
		public boolean hasFinished()
		{
			synchronized (this)
			{
				return hasStarted && !isAlive();
			}
		}


		/**
		 * Stops the operation from the main thread: pending I/O is cancelled, the queue is emptied
		 * so GET_FILE goes on to DOPACKED, and the archive loops see the canceled flag.
		 */
		final void cancel()
		{			
			synchronized (modifyFiles.this)
			{
				if (canceled)
					SMsg.w(LOG_TAG, "Already cancelled");
				else
				{
					// Before any destination is known, the destination directory's I/O is
					// cancelled instead.
					if (dest != null)
						dest.cancelIOEvents();
					else
						destDir.cancelIOEvents();

					// Any other thread calling this gets an exception.
					if (!Looper.getMainLooper().getThread().equals(Thread.currentThread()))
						throw new RuntimeException("Unexpected");

					// Emptied under the same lock that GET_FILE holds, so no new source is taken
					// after this.
					if (selectedFiles != null)
						selectedFiles.clear();

					canceled = true;					
				}
			}
		}

		/**
		 * Sets the title, mounts if needed, runs the state loop until FINISHED and then restores
		 * the mount.
		 */
		@Override
		public void run()
		{
			synchronized (MyProgressThread.this)
			{
				hasStarted = true;				
			}

			/* Set operation name */
			int title=-1;

			switch (action)
			{
			// A restore needs a list to collect the copies and then shares the copy title.
			case COPY_RESTORE:
				if (destFiles != null)
					throw new RuntimeException("unexpected");

				destFiles = new ArrayList();
				// falls through: restoring uses the copy title

			case COPY:
				title = R.string.copying;
				break;

			case LINK:
				title = R.string.linking;
				break;

			case MOVE:
				title =  R.string.moving;
				break;

			case DELETE:
				title = R.string.deleting;
				break;

			default:
				throw new RuntimeException("No action");
			}

			dialog.setTitle(title);


			int numSelSize = selectedFiles.size();

			// Remounts writable before any file is touched; the matching mount(false) comes after
			// the loop.
			if (restorableRODirs != null)
				restorableRODirs.mount(true, parent.getActivity());

			/* Check if copy/move in command line when element to copy > 1 and destination not directory */
			if (useCmdLineModel)
			{
				// Like cp and mv, several sources need a directory as destination; otherwise every
				// source fails and the loop jumps straight to DOFINISH.
				if ((action ==Action.COPY) || (action==Action.MOVE))
				{
					if ((numSelSize>1) && (!destDir.isDirectory()))
					{
						for(SMBFileroot f : (ArrayList<SMBFileroot>)selectedFiles)
							failActionFiles.add(f.getRealPath());

						toast(parent.getString(R.string.errorisnotdirectory,destDir.getRealPath()), Toast.LENGTH_SHORT);

						status = TStatus.DOFINISH;
					}
				}
			}

			/* Process loop */
			while (status != TStatus.FINISHED)
			{                
				// Each pass handles one state; the cases set the next state, and continue restarts
				// the loop at once.
				switch (status)
				{
				/* Get file in selectedFiles list */
				case GET_FILE:

					//invoked externally
					synchronized (modifyFiles.this)
					{
						// An empty queue, including one cleared by cancel, moves on to the queued
						// archive entries.
						if (selectedFiles.size() <=0)
						{
							status = TStatus.DOPACKED;
						}
						else
						{
							SMBFileroot newOrg = (SMBFileroot)selectedFiles.remove(0);

							// Copying, moving or linking a directory onto itself is refused and
							// counted as a failure.
							if ((action!=Action.DELETE) && (newOrg.equals(destDir)))
							{
								toast(parent.getString(R.string.aresamefile, newOrg.getRealPath(), destDir.getRealPath()), Toast.LENGTH_LONG);
								failActionFiles.add(newOrg.getRealPath());
							}
							else
							{
								org = newOrg;

								if (org.exists())
								{

									if (action == Action.DELETE) /* Processing directly delete action */
									{
										// Command-line deletes refuse directories unless recursive
										// is set.
										if (useCmdLineModel && org.isDirectory() &&
												(!options[modifyFiles.RECURSIVE]))
										{
											failActionFiles.add(newOrg.getRealPath());
											toast(parent.getString(R.string.errorisdirectory, org.getRealPath()), Toast.LENGTH_SHORT);
											status = TStatus.GET_FILE;
											// break leaves the switch, so processFile is not
											// called and this source does not move the bar.
											break;
										}
										else
										{
											destName = null;
											dest = null;
											status = TStatus.EXEC_COMMAND;
										}
									}
									else
									{
										/* Set destination name */
										if (useCmdLineModel)
										{
											if (action == Action.COPY)
											{
												// Single copy follows cp: an existing directory
												// receives the source under its own name, while a
												// missing target is a new name for the source.
												if (numSelSize ==1) /* Single file copy */
												{
													if (org.isDirectory())
													{
														if (!options[modifyFiles.RECURSIVE])
														{
															failActionFiles.add(newOrg.getRealPath());
															toast(parent.getString(R.string.errorisdirectory, org.getRealPath()), Toast.LENGTH_LONG);
															status = TStatus.GET_FILE;
															break;
														}

														// cp -r src/dir dest -> if exists dir, dest/dir ; if not exists, dest = dir
														if (!destDir.exists()) /* is a rename of org */
														{
															destName = destDir.getName();
															destDir = destDir.getParentFile();
														}
														else
														{
															destName = org.getName();
														}
													}
													else /* if file */
													{
														// Example: copying /a/f.txt to an existing directory
														// /b gives /b/f.txt; copying it to /b/g.txt gives
														// destDir /b and destName "g.txt".
														if (destDir.isDirectory())
														{
															// cp -r src/dir dest -> if exists dir, dest/org_name ; if not exists, dest = orgname
															destName = org.getName();
														}
														else /* not exists, is a rename of org */
														{
															destName = destDir.getName();
															destDir = destDir.getParentFile();
														}
													}
												}
												else /* Multiple file copy */
												{
													// With several sources, each lands under its own
													// name inside destDir.
													if (org.isDirectory() && (!options[modifyFiles.RECURSIVE]))
													{
														failActionFiles.add(newOrg.getRealPath());
														toast(parent.getString(R.string.errorisdirectory,org.getRealPath()), Toast.LENGTH_LONG);
														status = TStatus.GET_FILE;
														break;
													}

													// cp -r src/dir dest -> if exists dir, dest/org_name ; if not exists, dest = orgname
													destName = org.getName();
												}
											}
											else
											{
												// Move follows the same rules as a copy but without
												// the recursive check.
												if (action == Action.MOVE)
												{
													if (numSelSize == 1) /* Single file move */
													{
														if (destDir.isDirectory())
														{
															// mv -r src/dir dest -> if exists dir, dest/org_name ; if not exists, dest = orgname
															destName = org.getName();
														}
														else // not exists, is a rename of org
														{
															destName = destDir.getName();
															destDir = destDir.getParentFile();
														}                                                	
													}
													else /* Multiple file move */
													{
														// Several sources are moved into destDir under their
														// own names.
														destName = org.getName();
													}
												}
												else
													throw new RuntimeException("UX action "+action);
											}

											/* If not is packed, move or copy */
											if (!actionOrQueue(org, action))
												status = TStatus.TEST_DEST;
										}
										else
										{
											// Without the command-line model the source always
											// keeps its name inside destDir; archive entries are
											// queued and the state stays GET_FILE.
											destName = org.getName();

											/* If not is packed, move or copy */
											if (!actionOrQueue(org, action))
												status = TStatus.TEST_DEST;
										}
									}
								}
								else /* if (!org.exists()) */
								{
									// A missing source is only a failure in command-line use; in
									// the browser it is shown as a program error.
									if (useCmdLineModel)
									{
										failActionFiles.add(newOrg.getRealPath());
									}
									else
										toast(parent.getString(R.string.programerror)+":4O", Toast.LENGTH_LONG);

									status = TStatus.GET_FILE;
								}

								// org still holds the last source when the new one was missing, so
								// that entry is what is shown.
								dialog.processFile(org);
							}
						}
					}

					break;

				// Builds the destination from destName; a clash leads to the prompt, otherwise the
				// command runs.
				case TEST_DEST:
					synchronized (modifyFiles.this)
					{
						dest = destDir.newChild(destName);

						if (dest.exists()) /* Dialog message destName */
							status = TStatus.ASK_NEWNAME;
						else /* Process directly command */
							status = TStatus.EXEC_COMMAND;
					}
					break;
				case EXEC_COMMAND_OVERWRITE:
				case EXEC_COMMAND:
					
					Action act=action;
					
					/* Check if copiable */
					switch (act)
					{
					// Copy asks the destination whether it can take this source with the current
					// executor; if not, the source fails and the next is taken.
					case COPY:

						if (!dest.isCopiable(org, parent.getCurrentExecutor()))
						{
							status = TStatus.GET_FILE;
							failActionFiles.add(org.getRealPath());
							continue;
						}
						break;
						
					case LINK:
					case MOVE:
					case COPY_RESTORE:
						
						break;
					// Deletes finish here without the path check or copy logic below.
					case DELETE:
						/* Process directly delete action */
						if (org.delete())
						{
							// If the directory being shown was deleted, its parent is refreshed at
							// the end.
							if (org.equals(destDir))
								destDir = org.getParentFile();

							// Script settings tied to the path are removed on the UI thread.
							if (removeConfig)
							{
								// Remove associated scripts
								final String currentFileName  = org.getRealPath();
								
								parent.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										configScriptDB.delete(parent.getActivity(), currentFileName);
									}
								});
							}
						}
						else
							failActionFiles.add(org.getRealPath());

						parent.notifyUpdatedFile(org);
						
						status = TStatus.GET_FILE;
						continue;

					default:
						throw new RuntimeException("No action");
					}
					
					/* If not is packed, move or copy */

					if (org.getEncodedPath().equals(dest.getEncodedPath()))
					{
						// Source and destination are the same file, so the user is asked for
						// another name.
						status = TStatus.ASK_NEWNAME;
						toast(parent.getString(R.string.aresamefile,org.getRealPath(), dest.getRealPath()), Toast.LENGTH_LONG);
					}
					else
					{
						try
						{

							switch (act)
							{
							case COPY:
							case COPY_RESTORE:
																								
								// The overwrite flag is true only when the user chose Overwrite in
								// the prompt.
								if (!org.copyTo(dest, status == TStatus.EXEC_COMMAND_OVERWRITE, modifyFiles.this))
									failActionFiles.add(org.getRealPath());
								else if (action == Action.COPY_RESTORE)
								{
									// reload reads the new file's attributes before its
									// permissions are checked.
									dest.reload();
									
									int perm = dest.getPermisions();
									   
									// Only if some bit of 0x92 is missing is it added with chmod,
									// and the attributes are read again before the file is stored
									// for the callback.
									if ((perm & 0x92) != 0x92)
									{
										dest.chmod(perm | 0x92);
										dest.reload();
									}
																		
									destFiles.add(dest);
								}
								break;
							
							case LINK:
								
								if (!org.linkTo(dest, status == TStatus.EXEC_COMMAND_OVERWRITE))
									failActionFiles.add(org.getRealPath());
								break;
								
							case MOVE:
								// The host is told about the source before it disappears from its
								// path.
								parent.notifyUpdatedFile(org);

								if (!org.renameTo(dest))
									failActionFiles.add(org.getRealPath());
								else 
								{
									// Rename associated scripts
									final boolean isDirectory = org.isDirectory();

									final String currentFileName = org.getRealPath();
									final String destFileName = dest.getRealPath();

									// Script settings follow the moved file or directory; the
									// paths are kept in final locals for the UI-thread task.
									parent.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											if (!isDirectory)
												configScriptDB.rename(parent.getActivity(), currentFileName, destFileName);
											else
												configScriptDB.renameDirectory(parent.getActivity(), currentFileName, destFileName);												
										}
									});
								}
								break;
							
							default:
								throw new RuntimeException("Unexpected");
							}

						}
						catch (final SMBFilerootException e) 
						{
							e.printStackTrace();

							// A library error counts as a failure and its message is shown on the
							// UI thread; the loop goes on with the next source.
							failActionFiles.add(org.getRealPath());							

							parent.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									e.printStackTrace();
									Toast.makeText(parent.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							});

						}

						// Whatever the outcome, the next source follows and the host refreshes the
						// destination.
						status = TStatus.GET_FILE;
						
						parent.notifyUpdatedFile(dest);
					}

					break;

				// Shows the rename prompt on the UI thread and blocks this thread until the dialog
				// is dismissed; the buttons set the next state.
				case ASK_NEWNAME:

					parent.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							InputDialog _in;

							_in = new InputDialog(parent.getSMFragment(), R.string.destinationfileexists, R.string.enternewname, destName)
							{
									@Override                               
									protected boolean OnOKAction(String answer)
									{
										boolean ok=false;

										// A non-empty new name leads back to TEST_DEST, so the new
										// name is checked for a clash too.
										if ( (answer != null) && (answer.length() > 0))
										{    
											destName = answer;      										
											status = TStatus.TEST_DEST;
											ok = true;
										}
										else
											Toast.makeText(parent.getActivity(), R.string.fillallfields , Toast.LENGTH_SHORT).show();

										return ok;
									}
							};    
							
							DialogInterface.OnClickListener dlisn = new DialogInterface.OnClickListener() 
							{// Dialog: Question about overwrite
								
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									switch (which)
									{
										// A directory cannot be overwritten: the failure is
										// recorded but the state stays ASK_NEWNAME, so the prompt
										// is shown again.
										case DialogInterface.BUTTON_NEUTRAL:
											
											if (dest.isDirectory())
											{
												failActionFiles.add(org.getRealPath());
												Toast.makeText(parent.getActivity(), R.string.unableoverwritedirectories, Toast.LENGTH_SHORT).show();
											}
											else
											{
												status= TStatus.EXEC_COMMAND_OVERWRITE;
											}
											break;
											
										// Skipping the file counts as a failure.
										case DialogInterface.BUTTON_NEGATIVE:	   
											
											failActionFiles.add(org.getRealPath());
											status = TStatus.GET_FILE;
											break;
											
										default:
											throw new RuntimeException("Unexpected");
									}
									
								}
							};
							
							_in.setNegativeButton(R.string.cancel, dlisn);

							_in.setNeutralButton(R.string.overwrite, dlisn);

							// Dismissal is the only signal that wakes the waiting worker; start()
							// can also wake it while in this state.
							_in.setOnDismissListenerCompat(new OnDismissListener() 
							{
								@Override
								public void onDismiss(DialogInterface dialog) 
								{
									synchronized (MyProgressThread.this)
									{
										MyProgressThread.this.notify();
									}
								}
							});

							_in.show();                                        	
						}
					});

					// The worker waits on its own monitor, the one the dismiss listener notifies.
					synchronized(MyProgressThread.this)
					{
						try
						{
							MyProgressThread.this.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
					
					break;
				
				// Archive entries run only after every plain source has been handled.
				case DOPACKED:
					
					processPackedFiles();
					status = TStatus.DOFINISH;
					break;
					
				case DOFINISH:

					// The result is set on this thread before the UI work, so getRetCode sees it
					// once the thread ends.
					retCode = failActionFiles.size() > 0 ? 1 : 0;

					// Kept in a local because the UI task clears destFiles at its end.
					final ArrayList __destFiles = destFiles;

					parent.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							// Clearing the selection and dialog lets setAction accept the next
							// operation and makes isModifing false.
							selectedFiles = null;

							parent.removeDialogProgress();

							if (dialog!=null)
								dialog.processingFile = null;

							dialog = null;

							switch (action)
							{
							case COPY:
							case LINK:
							case MOVE:
							case DELETE:
								
								// Failures are listed by path in one alert; "done" appears only
								// with no failures and no cancel.
								if (failActionFiles.size()>0)
								{
									String txt = "";

									for (String str: (ArrayList<String>)failActionFiles)
										txt += "\n"+str;

									AlertDialog.Builder alert = new AlertDialog.Builder(parent.getActivity())
									.setTitle(R.string.error)
									.setMessage(parent.getString(R.string.unableprocess)+txt)
									.setPositiveButton(R.string.ok, null);
									alert.show();

								}
								else
								{
									if (!canceled)
										Toast.makeText(parent.getActivity(), R.string.done, Toast.LENGTH_SHORT).show();
								}

								if (canceled)
									Toast.makeText(parent.getActivity(), R.string.canceled, Toast.LENGTH_SHORT).show();

								/* Always repeat reading*/
								parent.readDirectory(destDir, parent.getCurrentExecutor());
								break;
							
							case COPY_RESTORE:
								
								// A cancelled restore hands null to the callback instead of the
								// partial list.
								ArrayList __destFiles_b = __destFiles;
								
								if (failActionFiles.size()>0)
								{
									String txt = "";

									for (String str: (ArrayList<String>)failActionFiles)
										txt += "\n"+str;

									AlertDialog.Builder alert = new AlertDialog.Builder(parent.getActivity())
									.setTitle(R.string.error)
									.setMessage(parent.getString(R.string.unableprocess)+txt)
									.setPositiveButton(R.string.ok, null);
									alert.show();
								}
								
								if (canceled)
								{
									Toast.makeText(parent.getActivity(), R.string.canceled, Toast.LENGTH_SHORT).show();									
									__destFiles_b = null;
								}
																
								onReadableFile.onReadableFileDone(__destFiles_b);
								break;

							default:
								throw new RuntimeException("Unexpected");
							}

							// Drops the references to the finished operation's files and lists.
							onReadableFile = null;
							destFiles = null;
							failActionFiles = null;
							org = null;
							packedFiles = null;
							dest = null;
							destDir =null;
						}
					});

					status = TStatus.FINISHED;
					break;

				case FINISHED:
					break;

				default:
					throw new RuntimeException("Unexpected");
				};
			}

			// Puts the remounted targets back the way they were, after the loop ends, even if it
			// was cancelled.
			if (restorableRODirs != null)
				restorableRODirs.mount(false, parent.getActivity());

			restorableRODirs = null;
		}


		/**
		 * Toasts must be shown on the UI thread, so they are posted there.
		 */
		private void toast(final String str, final int toastLenght)
		{
			parent.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Toast.makeText(parent.getActivity(), str, toastLenght).show();
				}
			});
		}

		private void toast(int resId, final int toastLenght)
		{
			toast ( parent.getString(resId), toastLenght);
		}

		/**
		 * Collects the entries to copy for the specified File/Dir entry in source
		 * file system.
		 *
		 * @param source file as FilerootPacked
		 * @param elist ArrayList of Pair (MyEntry, destination path) used to collect entry files.
		 * @param dlist ArrayList of String used to collect destination paths.
		 * @param dirs ArrayList of String used to collect destination directories.
		 * @return int the number of entries found below a directory source, 0 otherwise
		 */
		private int addFinalPackedFiles(FilerootPacked source, ArrayList elist, ArrayList dlist, ArrayList dirs)
		{
			// count returns only the entries not yet added to the dialog's maximum; larger batches
			// are added here.
			int count = 0;


			// Each source lands directly inside destDir under its own name, and that path goes
			// into dlist.
			String dest = destDir.getRealPath()+"/"+source.getName();

			dlist.add(dest);

			if (source.isDirectory())
			{
				dirs.add(dest);

				/* Avoid the normalization process on the string... */
				StringBuilder rb = new StringBuilder(source.getRealPath());

				// The first character of the real path is dropped and a slash added to form the
				// entry-name prefix: "/x/dir" becomes "x/dir/" with rStart 6.
				rb.deleteCharAt(0);

				if (rb.charAt(rb.length()-1) == '/')
					throw new RuntimeException("unexpected");

				rb.append('/');

				// Entry names start with the prefix, so the part from rStart is the path below the
				// source directory.
				final int rStart = rb.length();

				final int MAX_FILES     = 7500;

				int maxFiles = -1;

				for (MyEntry me : source.getEntries(rb.toString()) )
				{

					if (canceled)
						break;

					// Every 7500 entries the batch is added to the dialog's maximum and the
					// counter restarts, so the bar grows as large archives are read.
					if (maxFiles >= MAX_FILES)
					{
						dialog.setMaxFiles(maxFiles + dialog.getMax());
						maxFiles = 0;
					}

					maxFiles++;

					// Example: prefix "x/dir/" and entry "x/dir/sub/f.txt" give relName
					// "sub/f.txt" and destination destDir/dir/sub/f.txt.
					String relName = me.getName().substring(rStart);

					// Names with a ".." segment would reach outside the destination; they are
					// counted as failures and skipped.
					if (hasParentSegment(relName))
					{
						failActionFiles.add(me.getName());
						continue;
					}

					String dstf=dest+"/"+relName;

					// Files go to elist with their destination; directory entry names end in a
					// slash, which is removed before they join the directory list.
					if (!me.isDirectory())
						elist.add(new Pair(me, dstf));
					else
						dirs.add(dstf.substring(0, dstf.length()-1));
				}

				count  = maxFiles<=0 ? 0 : maxFiles;

			}
			else
			{
				elist.add(new Pair(source.getEntry(), dest));
			}

			return count;
		}

		/**
		 * Splits on "/" and checks whole segments: "a/../b" matches, "a..b" does not.
		 */
		private boolean hasParentSegment(String relPath)
		{
			for (String part : relPath.split("/"))
			{
				if (part.equals(".."))
					return true;
			}

			return false;
		}


		/**
		 * Copies one archive entry to dest and takes it off the head of elist; only the copy
		 * actions are allowed.
		 */
		private void processPackedFilesExecAction(FilerootPacked org, SMBFileroot dest, boolean forceOverwrite, Action action,
				ArrayList elist, ArrayList outdlist)
		{
			if (action == Action.COPY || action == Action.COPY_RESTORE)
			{
				try
				{
					/* Copy File with FilerootPacked */
					dialog.processFile(org);
					// Removed before copying, so the entry is dropped from the queue even if the
					// copy fails or throws.
					elist.remove(0);

					if (!org.copyTo(dest, forceOverwrite, modifyFiles.this))
					{
						failActionFiles.add(org.getRealPath());

						// A failed restore copy is taken out of the list that becomes the restored
						// files.
						if (action == Action.COPY_RESTORE)
							outdlist.remove(dest.getRealPath());
					}

				}
				catch (SMBFilerootException e)
				{
					e.printStackTrace();
					failActionFiles.add(org.getRealPath());
					if (action == Action.COPY_RESTORE)
						outdlist.remove(dest.getRealPath());
				}
			}
			else
				throw new RuntimeException("Unexpected action");
		}


		/**
		 * Copies all queued archive entries, one archive at a time; for a restore it then turns
		 * the top-level destination paths into files for the callback.
		 */
		private void processPackedFiles()
		{
			if (packedFiles.size() > 0)
			{
				// The bar restarts with one step per queued source and grows as entries are
				// counted.
				dialog.setProgress(0);
				dialog.setMaxFiles(packedFiles.size());

				ArrayList dirList = new ArrayList();

				/* First, group files by root */
				HashMap<String, FilerootPacked> rlist = new HashMap<String, FilerootPacked>();

				// The map keeps one queued file per archive root; the per-root pass then collects
				// every queued file from that archive.
				for (FilerootPacked _org: (ArrayList<FilerootPacked>)packedFiles)
					rlist.put(_org.getRootEncodedPath() , _org);

				/* And process all files by root */
				for (Entry e : rlist.entrySet())
					processPackedFiles((FilerootPacked)e.getValue(), dirList);

				// dirList holds each top-level destination, minus failed copies, so a restore
				// reports exactly those.
				if (!canceled && action == Action.COPY_RESTORE)
				{
					for (String dl : (ArrayList<String>)dirList)
					{

						try
						{
							destFiles.add(destDir.newObject(dl));
						}
						catch (IOException e)
						{
							throw new RuntimeException("Unexpected", e);
						}
					}
				}
			}
		}



		/**
		 * For one archive: collects the entries, creates the needed directories, then copies the
		 * files in archive order, prompting on name clashes.
		 */
		private void processPackedFiles(final FilerootPacked rootPk, ArrayList outdlist)
		{
			ArrayList elist = new ArrayList();

			ArrayList dlist = new ArrayList();

			int maxFiles = 0;

			/* Calculate final files count, files to copy and final directories */
			for (FilerootPacked _org: (ArrayList<FilerootPacked>)packedFiles)
			{

				if (canceled)
					break;

				// Only queued files from this archive are handled in this pass.
				if (_org.getRootEncodedPath().equals(rootPk.getRootEncodedPath()))
				{
					maxFiles += addFinalPackedFiles(_org, elist, outdlist, dlist);

					// Same batching as addFinalPackedFiles, so the maximum never waits on a huge
					// count.
					if (maxFiles >= 7500)
					{
						dialog.setMaxFiles(maxFiles + dialog.getMax());
						maxFiles = 0;
					}                    	                    	
				}
			}

			// Adds what is left of the count after the last batch.
			dialog.setMaxFiles(maxFiles + dialog.getMax());

			/* Calculate directories to create */
			boolean destIsNetwork = destDir.isNetworkFile();
			boolean forMkDirs = false;

			ArrayList destDirs = null;

			if (!canceled)
			{
				// For network destinations the created directories are remembered, and the sort
				// puts each parent before its children, "/d/x" before "/d/x/y".
				if (destIsNetwork)
				{// Save a list of already created directories

					destDirs = new ArrayList();

					destDirs.add(destDir);



					Collections.sort(dlist);

				}

				for (String dl : (ArrayList<String>)dlist)
				{

					if (canceled)
						break;

					SMBFileroot diffs = null;

					try
					{
						if (destIsNetwork)
						{
							String cdir;
							String bdir;

							forMkDirs = false;

							// Splits a path into parent and last name: "/d/x/y" gives "/d/x" and
							// "y"; "/y" gives "/" and "y".
							int index = dl.lastIndexOf('/');

							if (index == 0)
								cdir = "/";
							else
								cdir = dl.substring(0, index);

							bdir = dl.substring(index+1);

							// A known parent lets the child be built with newChild and created
							// with a single mkdir instead of resolving the full path again.
							for (SMBFileroot _df : (ArrayList<SMBFileroot>)destDirs)
							{
								if (_df.getRealPath().equals(cdir))
								{
									forMkDirs = true;
									diffs = _df.newChild(bdir);
									break;
								}
							}

							// Without a known parent the full path is resolved from destDir, and
							// mkdirs creates every missing level.
							if (diffs == null)
								diffs = destDir.newObject(dl);
						}
						else
							diffs = destDir.newObject(dl);
					}
					catch (IOException e)
					{
						throw new RuntimeException("Unexpected", e);
					}

					dialog.processFile(diffs);

					// Existing directories are not created again but are still remembered as
					// parents.
					if (!diffs.isDirectory())
					{
						try
						{
							// A failed mkdir is only printed; copies into it may then fail and be
							// recorded.
							if (forMkDirs)
								diffs.mkdir();
							else
								diffs.mkdirs();

							if (destIsNetwork)
								destDirs.add(diffs);

						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						if (destIsNetwork)
							destDirs.add(diffs);
					}
				}
			}

			dlist.clear();

			/* Copy files in archive offset order */

			Collections.sort(elist, new Comparator<Pair>()
			{
				// Sorts by offset inside the archive so the entries are read front to back.
				public int compare(Pair o1, Pair o2)
				{
					long r = ((MyEntry)o1.first).getOffset()-((MyEntry)o2.first).getOffset();

					return r>0 ? 1 : (r<0 ? -1 : 0);
				}
			});

			// Each pass ends with the head entry removed, either here or in the methods called
			// below, so the loop moves forward.
			while (elist.size() > 0)
			{
				if (canceled)
					break;

				// The shared dest field is set for each entry so the prompt and the copy use it.
				Pair p = (Pair)elist.get(0);

				FilerootPacked  _org  = rootPk.newObject((MyEntry)p.first);

				try
				{
					if (destIsNetwork)
					{
						String cdir;
						String bdir;

						int index = ((String)p.second).lastIndexOf('/');

						if (index == 0)
							cdir = "/";
						else
							cdir = ((String)p.second).substring(0, index);

						bdir = ((String)p.second).substring(index+1);

						dest = null;

						for (SMBFileroot _df : (ArrayList<SMBFileroot>)destDirs)
						{
							if (_df.getRealPath().equals(cdir))
							{
								dest = _df.newChild(bdir);
								break;
							}
						}

						// dest is reset before the lookup, so it is null here when no created
						// parent directory matched.
						if (dest == null)
							dest = destDir.newObject((String)p.second);

					}
					else
						dest = destDir.newObject((String)p.second);
				}
				catch (IOException e)
				{
					throw new RuntimeException("Unexpected", e);
				}

				// Only existing file entries are queued, so anything else throws.
				if (!_org.exists() || _org.isDirectory())
					throw new RuntimeException("Unexpected "+_org.exists()+ " "+ _org.isDirectory());

				// An entry the destination cannot take is counted as failed and dropped.
				if (!dest.isCopiable(_org, parent.getCurrentExecutor()))
				{
					failActionFiles.add(_org.getRealPath());

					elist.remove(0);
					continue;
				}

				processPackedFilesOrAskNewName(_org, false, elist, outdlist);
			}
		}

		/* Queues packed files to be processed at the end; returns true if queued */
		private boolean actionOrQueue(SMBFileroot org, modifyFiles.Action action)
		{
			boolean ret;

			// Archive sources go to packedFiles for DOPACKED; returning true keeps GET_FILE from
			// testing a destination now.
			if (ret=org instanceof FilerootPacked)
				packedFiles.add((FilerootPacked)org);

			return ret;
		}

		/**
		 * Copies the entry if dest is free or overwriting is forced; otherwise it prompts and
		 * calls itself again with the user's answer until the entry is copied or skipped.
		 */
		void processPackedFilesOrAskNewName(final FilerootPacked _org, boolean forceOverwrite,
				final ArrayList elist, final ArrayList outdlist)
		{

			// status serves here as a flag: ASK_NEWNAME while the prompt is open,
			// EXEC_COMMAND_OVERWRITE when Overwrite is chosen.
			if (dest.exists() && !forceOverwrite)
			{
				status = TStatus.ASK_NEWNAME;

				parent.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						InputDialog _in;

						_in = new InputDialog(parent.getSMFragment(), R.string.destinationfileexists, R.string.enternewname, dest.getName())
						{
								@Override                               
								protected boolean OnOKAction(String answer)
								{
									boolean ok=false;

									if ( (answer != null) && (answer.length() > 0))
									{
										try
										{
											// The new name replaces dest with a sibling in the
											// same directory, which the next call checks again.
											dest = dest.newObject(dest.getDirName() + "/"+answer);
											ok=true;
										}
										catch (IOException e)
										{
											throw new RuntimeException("Unexpected", e);
										}
									}
									else
										Toast.makeText(parent.getActivity(), R.string.fillallfields , Toast.LENGTH_SHORT).show();

									return ok;
								}
						};                            
						DialogInterface.OnClickListener dlisn = new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{

								switch (which)
								{
								// Overwriting a directory is refused; dest stays set, so the next
								// call asks again.
								case DialogInterface.BUTTON_NEUTRAL:


									if (dest.isDirectory())
									{
										Toast.makeText(parent.getActivity(), R.string.unableoverwritedirectories, Toast.LENGTH_SHORT).show();
									}
									else
										status= TStatus.EXEC_COMMAND_OVERWRITE;

									break;

								// Skipping drops the entry and clears dest, which ends the retry.
								case DialogInterface.BUTTON_NEGATIVE:


									elist.remove(0);
									dest = null;

									break;

								default:
									throw new RuntimeException("Unexpected");
								}

							}
						};

						_in.setNegativeButton(R.string.cancel, dlisn);

						_in.setNeutralButton(R.string.overwrite, dlisn);

						_in.setOnDismissListenerCompat(new OnDismissListener() 
						{
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								synchronized (MyProgressThread.this)
								{
									MyProgressThread.this.notify();
								}
							}
						});

						_in.show();
					}
				});

				// Blocks until the dismiss listener notifies this thread.
				synchronized (MyProgressThread.this)
				{
					try
					{
						MyProgressThread.this.wait();
					}
					catch (InterruptedException e)
					{
					}
				}

				if (dest != null)
				{
					// Writing an entry onto itself is refused; setting DOPACKED clears the
					// overwrite flag, so the next call asks again.
					if (_org.getEncodedPath().equals(dest.getEncodedPath()))
					{
						status = TStatus.DOPACKED;
						toast(parent.getString(R.string.aresamefile,_org.getRealPath(), dest.getRealPath()), Toast.LENGTH_LONG);
					}

					// Forced only when Overwrite was chosen.
					processPackedFilesOrAskNewName(_org, status == TStatus.EXEC_COMMAND_OVERWRITE , elist, outdlist);
				}
			}
			else
			{
				// status goes back to DOPACKED so an overwrite choice does not carry over to the
				// next entry.
				status = TStatus.DOPACKED;
				processPackedFilesExecAction(_org, dest, forceOverwrite, action, elist, outdlist);
			}

		}

	};




	/**
	 * ProgressStatus callbacks from copyTo are passed on to the current dialog.
	 */
	@Override
	public void setProcessingFile(String name)
	{
		dialog.setProcessingFile(name);		
	}

	@Override
	public void setProcessingFile(String name, long size)
	{
		dialog.setProcessingFile(name, size);
	}

	@Override
	public void incDataCopied(long delta)
	{
		dialog.incDataCopied(delta);
	}

	/**
	 * True while an operation's dialog exists, from onCreate until the finish step clears it.
	 */
	public boolean isModifing()
	{
		return dialog !=null;
	}

}
