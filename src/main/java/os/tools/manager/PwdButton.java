/*
 * Tab-like view for one browsed location: either a directory fileroot (dir) or, while dir is null,
 * an intent whose data URI is parsed into a container fileroot. Loading runs on a ReaderThread of
 * type READ for directories and PARSE for intents. The button starts it, waits up to 500 ms, and
 * shows the activity's waiting state while it is unfinished, and getChildren and getException read
 * results back from it. A MyFileObserver watches dir and forwards changes to
 * parentActivity.notifyUpdatedPwdButton. Where locks nest they are taken in the order
 * parentActivity, this, readingThread, and most FileBrowserExecutor methods delegate to
 * parentActivity.
 */
package os.tools.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBSorter;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.MyFileObserver;
import os.devwom.smbrowserlibrary.utils.RootInfo;
import os.devwom.smbrowserlibrary.utils.ViewedDirs;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.fileroottypes.PluginInterfacePacked;
import os.tools.scriptmanager.R;

class PwdButton extends LinearLayout implements View.OnClickListener, FileBrowserExecutor
{
	private static final String LOG_TAG = PwdButton.class.getName();
	private final TextView txt;
	private final ImageButton close;
	/**
	 * Package-visible; the copy constructor overwrites the source button's parentActivity with the
	 * new one's.
	 */
	scriptManagerActivity parentActivity;
	private MyFileObserver fileObserverr = null;
	private ReaderThread readingThread;
	/**
	 * Null while an intent is being parsed, and getters then fall back to intent.getData().
	 */
	SMBFileroot dir;
	/**
	 * Set by setNeedReload or resumeFileWatcher, consumed by restoreContent and cleared by
	 * readDirectoryBG and the failed-read path of readDirectory.
	 */
	private boolean needReload;
	/**
	 * Shared by reference with buttons built by the copy constructor, so saved scroll positions
	 * survive the copy.
	 */
	private final ViewedDirs lastDirs;
	private int color_text;
	private SMBSorter.Sort sortMode= SMBSorter.Sort.NAME_ASC;
	Intent intent;
	/**
	 * Makes the first resumeFileWatcher call never request a reload.
	 */
	private boolean firsResume=true;


	/**
	 * Three modes. With a reader thread it is a copy that takes directory as is and rejects an
	 * intent. Otherwise a non-null intent is parsed, or directory is read. Null directory with
	 * null intent throws.
	 */
	private PwdButton(final scriptManagerActivity activity, final SMBFileroot directory, final ReaderThread rt, ViewedDirs viewedDirs, final Intent intent)
	{
		super(activity.getBaseContext());
		inflate(getContext(),R.layout.pwdbutton,this);
		setBackgroundResource(R.drawable.button_tab);
		// 100 dp in pixels, for example 200 px at display density 2.0.
		final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		setOrientation(HORIZONTAL);
		setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));

		txt = (TextView) findViewById(R.id.pwd);
		close = (ImageButton) findViewById(R.id.close);
		parentActivity=activity;
		color_text = txt.getCurrentTextColor();
		setOnClickListener(this);
		close.setOnClickListener(this);
		readingThread=rt;
		setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
		if(viewedDirs==null)
		{
			lastDirs=new ViewedDirs();
		} else
		{
			lastDirs=viewedDirs;
		}

		fileObserverr=new MyFileObserver()
		{
			@Override
			public void onEvent(final String path, String dir)
			{
				// Runs on the observer's calling thread, whereas onMultiEvent posts its
				// notification to the UI thread.
				parentActivity.notifyUpdatedPwdButton(PwdButton.this, dir);
			}
			@Override
			public void onMultiEvent(final String path)
			{
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						parentActivity.notifyUpdatedPwdButton(PwdButton.this,null);
					}
				});
			}
		};

		if(readingThread!=null)
		{
			dir=directory;
			if(intent!=null)throw new RuntimeException("Unexpected");
		} else
		{
			if(directory==null && intent==null)throw new RuntimeException("Unexpected");
			if(intent!=null)
			{
				parseIntent(intent);
			}else
			{
				readDirectory(directory, (AbsListView) null);
			}
		}
	}

	public PwdButton(scriptManagerActivity activity,Intent i)
	{
		this(activity, null, null, null, i);
	}
	
	private void setText(final Intent intent)
	{
		// Shows the URI's last path segment, for example "b.zip" for ".../a/b.zip".
		setText(intent.getData().getLastPathSegment());
	}
	
	private void parseIntent(final Intent intent)
	{
		synchronized (parentActivity)
		{
			synchronized (this)
			{
				if(readingThread!=null)
				{
					synchronized (readingThread)
					{
						// If the intent's URI equals the current dir's encoded path, the running
						// reader is kept and nothing restarts. Otherwise an unfinished reader is
						// stopped and dropped.
						if(dir==null || !dir.getEncodedPath().equals(intent.getData().toString()))
						{
							if(!readingThread.hasFinish())
								try
								{
									stopReading();
								} catch (IOException e)
								{
									e.printStackTrace();
								}
							readingThread=null;
						}else
							return;
					}
				}

				this.intent=intent;
				// Clearing dir makes the getters fall back to intent data; the observer is started
				// with this null dir.
				dir = null;
				final ReaderThread rtl=readingThread=new ReaderThread(this, ReaderThread.Type.PARSE);
				rtl.parsingIntent=true;
				fileObserverr.startWatching(dir);
			}
		}
		// The waiting state is shown outside the locks. waitObj is held before start(), so the
		// thread cannot notify it until wait releases the monitor, and no notify is lost.
		// wait(500) returns on notify or after 500 ms.
		showWaiting();
		final Object waitObj=new Object();
		synchronized (waitObj)
		{
			readingThread.setWaiter(waitObj);
			readingThread.start();
			try
			{
				waitObj.wait(500);
			} catch (InterruptedException e)
			{
				throw new RuntimeException("Unexpected",e);
			}
		}
	}

	public PwdButton(final scriptManagerActivity activity, final SMBFileroot directory)
	{
		this(activity, directory, null,null,null);
	}

	void setTextColor(final int color)
	{
		txt.setTextColor(color);
	}

	private int getCurrentTextColor()
	{
		return txt.getCurrentTextColor();
	}

	private CharSequence getText()
	{
		return txt.getText();
	}

	private void setText(CharSequence text)
	{
		txt.setText(text);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The close button is visible only while the button is disabled.
		close.setVisibility(enabled ? View.GONE:View.VISIBLE);
	}


	public PwdButton(final scriptManagerActivity activity, final PwdButton dirButton)
	{
		// Copy constructor: it shares dir, the reader thread and lastDirs with dirButton, then
		// redirects the running reader to report to the new button, all under dirButton's lock.
		this(activity, dirButton.dir, dirButton.readingThread, dirButton.lastDirs, null);
		synchronized (dirButton)
		{
			setEnabled(dirButton.isEnabled());
			if (readingThread != null)
			{
				readingThread.updateParent(this); // Update the reading object
			}
			setTextColor(dirButton.getCurrentTextColor());
			setText(dirButton.getText());
			dirButton.parentActivity = parentActivity;
			intent = dirButton.intent;
		}
	}

	public final void onClick(View view)
	{
		// The listener is registered only on this view and its close button, so any other id means
		// this PwdButton was clicked and its text colour is reset.
		if(view.getId()==R.id.close)
		{
			parentActivity.closeCurrentPwd();
		}else
		{
			((PwdButton)view).setTextColor(color_text);
			parentActivity.onSelected((PwdButton)view);
		}
	}

	protected synchronized void resumeFileWatcher(final boolean reloadContent)
	{
		// For example, a first call with true still gives false and only clears firsResume; later
		// calls with true set needReload.
		needReload = reloadContent && !firsResume;

		this.firsResume=false;
		fileObserverr.resumeFileWatcher(dir);
	}

	protected void pauseFileWatcher()
	{
		if(fileObserverr !=null)
		{
			fileObserverr.pauseFileWatcher();
		}
	}


	public synchronized SMBFileroot[] getChildren()
	{
		// With no reader, the shared empty NULL_CHILDS array is returned rather than null.
		return (readingThread==null) ? ReaderThread.NULL_CHILDS : readingThread.getChildren();
	}

	public synchronized SMBFilerootException getException()
	{
		return (readingThread==null) ? null : readingThread.getException();
	}
	
	public synchronized void setNeedReload()
	{
		needReload=true;
	}
	
	public void restoreContent()
	{
		boolean reloadNeeded;
		synchronized (parentActivity)
		{
			synchronized (this)
			{
				if (readingThread != null)
				{
					synchronized (readingThread)
					{
						if (!readingThread.hasFinish())
						{
							if (dir != null)
								setText(dir.getName());
							else
								setText(intent);
							showWaiting(dir);
							return;
						}
					}
				}
				reloadNeeded = needReload;
			}
		}
		if(reloadNeeded)
			readDirectory(dir,(AbsListView)null);
		else
			parentActivity.onUpdateContent(this);
	}
	
	public void readDirectory(final AbsListView lv)
	{
		readDirectory(dir, lv);
	}
	
	public void readDirectory(final Intent dir, final AbsListView lv)
	{
		synchronized(this)
		{
			lastDirs.addDir(this.dir, lv);
		}
		parseIntent(dir);
	}

	void readDirectory(SMBFileroot dir, final AbsListView lv)
	{
		// A non-directory is first offered to the plugins as a container. A directory result
		// replaces it; otherwise a file that is not a link is replaced by its parent. An
		// IOException is printed and treated as no container.
		if(dir!=null && !dir.isDirectory())
		{
			SMBFileroot container=null;
			try
			{
				container = PluginInterfacePacked.parseFile(this, dir);
			}catch(IOException e)
			{
				e.printStackTrace();
			}
			if(container!=null && container.isDirectory())dir=container;else
				if(!dir.isLink())dir=dir.getParentFile();
		}
		// If the last read failed and the target is null or the same path, for example "/a" again
		// while showing "/a", no new read starts and restoreContent runs instead.
		if(getException()!=null)
		{// Dir unaccessible
			boolean done_reload;
			synchronized(this)
			{
				final String pwd = getEncodedPath();
				final String dpwd = (dir == null) ? null : dir.getEncodedPath();
				done_reload = (dpwd == null || dpwd.equals(pwd));
				if (done_reload)
				{
					needReload = false;
					if (this.dir != null)
						setText(this.dir.getName());
					else
						setText(intent);
				}
			}
			if(done_reload)
			{
				restoreContent();
				return;
			}
		}
		synchronized (parentActivity)
		{
			synchronized (this)
			{
				if (readingThread != null)
				{
					synchronized (readingThread)
					{
						if (!readingThread.hasFinish())
						{
							// While a reader is busy the new request is dropped; only the waiting
							// state is shown for the pending item.
							if (readingThread.parsingIntent)
							{
								setText(intent);
								showWaiting();
							} else
							{
								setText(dir.getName());
								showWaiting(dir);
							}
							return;
						}
					}
				}
				// Saves the list position under the old directory before this.dir is replaced.
				if(lv!=null)lastDirs.addDir(this.dir, lv);
				// Sort mode resets only when both directories are known and their paths differ.
				if(this.dir != null && dir != null
						&& !this.dir.getEncodedPath().equals(dir.getEncodedPath()))
				{
					sortMode = SMBSorter.Sort.NAME_ASC; // Reset the sort mode to 'name' on directory change
				}
				this.dir = dir;
			}
		}
		setText(dir.getName());
		readDirectoryBG();
		// If the reader finished within the 500 ms wait, the waiting state is skipped.
		if(!readingThread.hasFinish())
			showWaiting(this.dir);
		return;
	}
	public void reload()
	{
		synchronized (parentActivity)
		{
			synchronized (this)
			{
				if (readingThread != null)
				{
					synchronized (readingThread)
					{
						if (!readingThread.hasFinish())
						{
							if(Thread.currentThread().equals(Looper.getMainLooper().getThread()))
							{
								Toast.makeText(parentActivity.getBaseContext(),"Already reading",Toast.LENGTH_SHORT).show();
							}else {
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(parentActivity.getBaseContext(), "Already reading", Toast.LENGTH_SHORT).show();
									}
								});
							}
							return;
						}
					}
				}
				// A packed fileroot is turned back into an intent with its encoded path, so the
				// reload below goes through parseIntent.
				if(dir instanceof FilerootPacked)
				{// Force to re-parse the file
					this.intent= new Intent().setData(Uri.parse(dir.getEncodedPath()));
					dir=null;
				}
				// Text changes must happen on the UI thread, so from other threads they are posted
				// through runOnUiThread.
				if(Thread.currentThread().equals(Looper.getMainLooper().getThread()))
				{
					if (dir != null)
						setText(dir.getName());
					else
						setText(intent);
				}else
				{
					this.parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (PwdButton.this.dir != null)
								setText(PwdButton.this.dir.getName());
							else
								setText(intent);
						}
					});
				}
			}
		}

		if(dir==null)parseIntent(intent);
		else
		{
			readDirectoryBG();
			if(!readingThread.hasFinish())
				showWaiting(dir);
		}
	}
	
	private void readDirectoryBG()
	{
		synchronized (parentActivity)
		{
			synchronized (this)
			{
				needReload=false;
				// The new reader reports to the previous reader's parent button when there is one,
				// which after a copy is the newest button, else to this.
				readingThread = new ReaderThread(readingThread!=null?readingThread.getParentButton():this, ReaderThread.Type.READ);
				fileObserverr.startWatching(dir);
			}
		}
		final Object waitObj=new Object();
		synchronized (waitObj)
		{
			readingThread.setWaiter(waitObj);
			readingThread.start();
			try
			{
				waitObj.wait(500);
			} catch (InterruptedException e)
			{
				throw new RuntimeException("Unexpected",e);
			}
		}
	}

	public void saveFilesPosition(final AbsListView lv)
	{
		if(dir!=null)
			lastDirs.addDir(dir,lv);
		
	}

	public void saveFilesPosition(final int filesPosition)
	{
		if(dir!=null)
			lastDirs.addDir(dir,filesPosition);
	}

	public void restoreFilesPosition(final AbsListView lv)
	{
		if(dir!=null)
			lastDirs.restoreDir(dir,lv);
	}

	public void stopReading() throws IOException
	{
		// The directory is closed and the observer stopped before the lock; the reader is stopped
		// and cleared under it.
		if(dir !=null)
		{
			dir.close();
		}
		fileObserverr.stopWatching();
		synchronized (this)
		{
			if (readingThread != null)
				readingThread.stopReading();
			readingThread = null;
		}
	}

	@Override
	public void readDirectory(SMBFileroot dir)
	{
		// Routed through the activity rather than reading in place.
		parentActivity.readDirectory(dir,this);
	}

	@Override
	public void readDirectory(Uri uri)
	{
		parseIntent(new Intent().setData(uri));
	}

	@Override
	public Activity getActivity()
	{
		return parentActivity.getActivity();
	}

	@Override
	public void showDialog(SMFragment$FloatingDialogCancelableDismissableBuilder fdb)
	{
		parentActivity.showDialog(fdb);
	}

	@Override
	public SMBFileroot getCurrentSMBFileroot()
	{
		return dir;
	}

	@Override
	public void startActivityForResult(Intent intent, FileBrowserExecutor.onActivityResultListener onResult)
	{
		parentActivity.startActivityForResult(intent,onResult);
	}

	@Override
	public void showWaiting(SMBFileroot dir)
	{
		parentActivity.showWaiting(dir, this);
	}

	private void showWaiting()
	{
		parentActivity.showWaiting(this);
	}

	public RootInfo getMountInfo()
	{
		// With no dir, a RootInfo reports "RO " plus the URI text after the last '/', for example
		// "RO f.zip", with sizes -1 and usage 0.
		return dir!=null? dir.getMountInfo():new RootInfo()
		{
			@Override
			public String getInfo()
			{
				return "RO " + intent.getData().toString().substring(intent.getData().toString().lastIndexOf('/')+1);
			}
			@Override
			public int getUsedPerThousand()
			{
				return 0;
			}
			@Override
			public long getSize()
			{
				return -1;
			}
			@Override
			public long getUsed()
			{
				return -1;
			}
			@Override
			public long getAvailable()
			{
				return -1;
			}
		};
	}

	@Override
	public Bitmap getRootFolderIcon()
	{
		return dir!=null? dir.getRootFolderIcon() : PluginManager.getFolderIcon(intent.getData());
	}

	@Override
	public String getProcesingDir()
	{
		// A packed fileroot gives its encoded path, another fileroot its real path, and with no
		// dir the intent URI string.
		return dir!=null?(dir instanceof  FilerootPacked?dir.getEncodedPath():dir.getRealPath()):intent.getData().toString();
	}

	public String getEncodedPath()
	{
		return dir!=null?dir.getEncodedPath():intent.getData().toString();
	}

	@Override
	public void setSortOrder(SMBSorter.Sort order)
	{
		sortMode=order;
	}

	@Override
	public SMBSorter.Sort getShortOrder()
	{
		return sortMode;
	}

	@Override
	public void close()
	{
		parentActivity.close(this);
	}

	@Override
	public void bookmarkCurrent()
	{
		PluginInterface plugin;
		Uri uri;
		synchronized (this)
		{
			// Locks readingThread; with no reader or no directory there is nothing to bookmark.
			if (readingThread == null || dir == null)
				return;
			synchronized (readingThread)
			{
				plugin = dir.getPluginInstance();
				uri = Uri.parse(dir.getEncodedPath());
			}
		}
		// editConnection runs outside the locks, using the plugin and URI captured under them.
		plugin.editConnection(this, uri, null);
	}

	/**
	 * These two callbacks have the same signatures as the onUpdateContent and onSelected calls
	 * made on parentActivity.
	 */
	interface pwdButtonListener
	{
		void onUpdateContent(PwdButton pwdButton);
		void onSelected(PwdButton pwdButton);
	}
}
