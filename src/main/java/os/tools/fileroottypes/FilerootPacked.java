/*
 * Presents a packed archive as a read-only file tree. The object built with an executor is the top
 * of the tree: its constructor starts a thread that holds this object's monitor while it may ask
 * the user to confirm a network stream. The thread then reads every entry through the root-file
 * interface into a shared entry mapper, builds the tree, and keeps any IOException for later calls
 * to rethrow. Each child object wraps one entry and shares the root file, scheme and mapper of the
 * object it came from. Listing, lookup and reading check the stored exception first; writing,
 * renaming, linking and deleting are refused.
 */
package os.tools.fileroottypes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import os.devwom.smbrowserlibrary.base.DownloadReceiver;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootPacked;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.devwom.smbrowserlibrary.utils.RootInfo;
import os.tools.fileroottypes.filerootpacked.MyEntryMapper;
import os.tools.fileroottypes.randominputstream.FilteredRandomInputStream;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

public abstract class FilerootPacked extends SMBFilerootAbst implements SMBFilerootPacked {
	
	/**
	 * One archive entry. For directories, the name carries one trailing character that getRealPath
	 * and getName strip before use.
	 */
	public interface MyEntry {
		public interface EntryGenerator {
			public MyEntry getNewEntry(Object compactO);

			public byte[] getQuickName(Object compactO);
			public int compareNames(Object a, Object b);
		}

    	boolean isDirectory();
    	String getName();
    	long getTime();
    	long getSize();
		long getOffset();
		Object getCompactObject();
		EntryGenerator getEntryGenerator();
    }
	
	/**
	 * The enum names are used as the scheme prefix in encoded paths and as the keys matched in
	 * getRootFolderIcon.
	 */
	public enum Schemes {
		zip,
		tgz,
		yaffs2,
		tar,
		tbz2,
	}
	
	/**
	 * Reports the archive as full and read-only: used equals size, which is the length of the root
	 * stream, and available is zero, so the per-thousand figure is fixed at 1000.
	 */
	public class RootInfoFilerootPacked implements RootInfo {

		protected RootInfoFilerootPacked() {
		}
		
		@Override
		public final String getInfo() {
			return "RO "+FilerootPacked.this.getScheme()+": "+FilerootPacked.this.rootFile.getRootStream().getName();
		}

		@Override
		public final int getUsedPerThousand() {
			return 1000;
		}

		@Override
		public long getSize() {
			return FilerootPacked.this.rootFile.getRootStream().length();
		}

		@Override
		public long getUsed() {
			return getSize();
		}

		@Override
		public long getAvailable() {
			return 0;
		}

		
	}
	
	/**
	 * Set only by the scanning thread of the top object when the scan ends in an IOException; it
	 * stays null while the scan is running and after it succeeds.
	 */
	IOException generatedExeption = null;
	/**
	 * Becomes true when the user presses the dialog's positive button, or directly when no
	 * confirmation is needed; while false the scan does not run.
	 */
	boolean canExecute = false;
	/**
	 * Both are null for the top object; isRoot, isDirectory and getName rely on a null entry to
	 * mean the archive root.
	 */
	protected final FilerootPacked parent;
    protected final MyEntry me;
    
    final FilerootPackedRootFileInterface rootFile;
	private final Schemes schema;
	final MyEntryMapper mEntries;
    
	/**
	 * Returns null for a null or unknown scheme.
	 */
	public static Bitmap getRootFolderIcon(String scheme) {
		Bitmap get=null;
		if (scheme!=null) {
			if (scheme.equals(Schemes.zip.toString())) get = FilerootZip.getRootFolderIconStatic();
			else if (scheme.equals(Schemes.tgz.toString())) get = FilerootTar.getRootFolderIconStatic(Schemes.tgz);
			else if (scheme.equals(Schemes.tar.toString())) get = FilerootTar.getRootFolderIconStatic(Schemes.tar);
			else if (scheme.equals(Schemes.tbz2.toString())) get = FilerootTar.getRootFolderIconStatic(Schemes.tbz2);
			else if (scheme.equals(Schemes.yaffs2.toString())) get = FilerootYaffs2.getRootFolderIconStatic();
		}
		return get;
	}    
    /**
     * The child reuses the parent's root file, scheme and mapper, so no archive is read again;
     * updateLsInfo runs only after these fields are set.
     */
    protected FilerootPacked(FilerootPacked copy, MyEntry entry) {
    	parent = copy;
    	this.me = entry;
    	
		rootFile = parent.rootFile;
		schema = parent.schema;
		mEntries = parent.mEntries;
		
    	updateLsInfo();
    }
	/**
	 * When this returns, the scan thread already holds this object's monitor, so synchronized
	 * calls such as listFiles wait until the scan, including any confirmation dialog, is over.
	 */
	protected FilerootPacked(final FileBrowserExecutor executor, FilerootPackedRootFileInterface requestedFile, Schemes schema) {
		this.parent= null;
		this.me = null;
		
		this.rootFile = requestedFile;
		this.schema = schema;
		this.mEntries=new MyEntryMapper();
		

		// Handshake so the constructor waits until the thread has taken this object's monitor.
		final Object lock = new Object();
        Thread thread = new Thread(getClass().getCanonicalName()) {
        	
			@Override
			public void run() {
				
				synchronized(FilerootPacked.this) {
					synchronized(lock) {
						lock.notify();
					}
					
					boolean networkStream = rootFile.getRootStream().isNetworkStream();
					NetworkInfo wifi = ((ConnectivityManager)executor.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean wifiConnected = wifi != null && wifi.isConnected();
					// network files are always confirmed, except over wifi when the user chose not to be asked
					boolean checkWifi = networkStream;
					if (networkStream && wifiConnected) {
						if (Preferences.getNeverAskForWifi()) checkWifi = false;
					}
					if (checkWifi) {
						// Here this is the thread itself: the dialog is posted while its monitor
						// is held and the dismiss handler needs that monitor, so the notify cannot
						// come before wait releases it.
						synchronized(this) {
							final Thread self = this;
							executor.getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									SMFragment$FloatingDialogCancelableDismissableBuilder builder = new SMFragment$FloatingDialogCancelableDismissableBuilder(executor.getActivity()) {

										@Override
										public void onDismissIface() {
											synchronized(self) {
												self.notify();
											}
										}
										
									};
									builder.setTitle(R.string.warnin_lcase);
									// Lower-cased only for the prefix test; the download button
									// uses the path unchanged.
									String request = getRootEncodedPath().toLowerCase();
									boolean isHttp=false;
									if (request.startsWith("http:")||request.startsWith("https:")) isHttp=true;
									String message = executor.getActivity().getString(R.string.requestedfileisnetwork_general)+(isHttp?"\n"+executor.getActivity().getString(R.string.requestedfileisnetwork_forhttp):"");
									builder.setMessage(message);
									builder.setCancelable(false);
									CheckBox donotAskAgain=new CheckBox(executor.getActivity());
									donotAskAgain.setChecked(Preferences.getNeverAskForWifi());
									donotAskAgain.setText(R.string.neveraskforwifi);
									donotAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											Preferences.setNeverAskForWifi(isChecked);
										}
									});
									builder.setView(donotAskAgain);
									DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// A positive click allows the scan. A negative click
											// leaves canExecute false, so the scan throws Retry.
											// The neutral button, shown only for http and https,
											// hands the URI to the download receiver and closes
											// the executor.
											switch(which) {
											case DialogInterface.BUTTON_POSITIVE:
												FilerootPacked.this.canExecute=true;
												break;
											case DialogInterface.BUTTON_NEUTRAL:
												DownloadReceiver.downloadUri(executor.getActivity(), Uri.parse(FilerootPacked.this.getRootEncodedPath()), false);
												executor.close();
												break;
											}
										}
									};
									builder.setPositiveButton(R.string.open, clickListener);
									builder.setNegativeButton(R.string.cancel, clickListener);
									if (isHttp)
										builder.setNeutralButton(R.string.download, clickListener);
									executor.showDialog(builder);
								}
								
							});
							try {
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
					} else canExecute=true;
										
					try {
						if (canExecute) {
							// Entries are read one at a time until null; closing this object stops
							// the loop with an IOException, which is then stored like any other.
							rootFile.initToFirstEntry();
							MyEntry entry;
							while((entry = rootFile.getSiguienteEntry())!=null) {
								mEntries.add(entry);
								if (isClosed()) throw new IOException("closed");
							}

							// The tree is built only after all entries have been added.
							mEntries.composeTree(rootFile);
						}
						else throw SMBFilerootException.Retry;
						
					} catch (IOException e) {
						generatedExeption = e;
					}
					
				}
			}
			
		};
		// The thread is started while the lock is held, so its notify cannot run before wait
		// starts.
		synchronized(lock) {
			thread.start();
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
			
		}
	}
	
	/**
	 * Makes a second object for the same entry; listFiles uses it as the only element when listing
	 * a file.
	 */
	protected FilerootPacked(FilerootPacked copy) {
		parent= copy.parent;
		me = copy.me;
		
		rootFile = copy.rootFile;
		schema = copy.schema;
		mEntries = parent.mEntries;
		
		updateLsInfo();
	}
	protected abstract FilerootPacked newObject(FilerootPacked from, MyEntry entry);
	protected abstract FilerootPacked newObject(FilerootPacked from);

	/**
	 * Creates a child of this object for the given entry.
	 */
	public final FilerootPacked newObject(MyEntry entry) {
		return newObject(this, entry);
	}

	@Override
	public final boolean canOthersR() {
		return false;
	}

	@Override
	public final boolean canOthersW() {
		return false;
	}

	@Override
	protected final boolean deleteReal() {
		return false;
	}
	
	@Override
	public final InputStream getInputStream() throws IOException {
		// Only file entries can be read; the root and directories are refused.
		if (me==null) throw SMBFilerootException.PermissionDenied;
		if (me.isDirectory()) throw SMBFilerootException.PermissionDenied;
		synchronized(this) {
			if (getGeneratedException()!=null) throw getGeneratedException();
			return rootFile.getInputStream(me);
		}
	}
	@Override
	public final void createWithTextImpl(String text) throws IOException {
		throw SMBFilerootException.PermissionDenied;
	}


	@Override
	public final void mkdir() throws IOException {
		throw SMBFilerootException.PermissionDenied;
	}


	@Override
	public final void mkdirs() throws IOException {
		throw SMBFilerootException.PermissionDenied;
	}
	
	/**
	 * Reads the exception stored on the parent, or on this object when it has no parent, under
	 * that object's monitor.
	 */
	private IOException getGeneratedException() {
		FilerootPacked filerootPacked = (FilerootPacked) getParentFile();
		synchronized(filerootPacked) {
			return filerootPacked.generatedExeption;
		}
	}

	@Override
	public final String getRealPath() {
		if (me == null) return "/";
		// A directory entry "a/b/" gives "/a/b"; a file entry "a/c.txt" gives "/a/c.txt".
		if (isDirectory()) return "/"+me.getName().substring(0, me.getName().length()-1);
		return "/"+me.getName();
	}

	@Override
	public final String getDate() {
		return date_format.format(new Date(me.getTime()));
	}
	

	@Override
	public long getLDate() {
		return me.getTime();
	}
	

	@Override
	public final boolean isDirectory() {
		if (me == null) return true;
		return me.isDirectory();
	}

	@Override
	public final String readText() throws IOException {
		// The bytes are decoded together in the default charset.
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		InputStream is = this.getInputStream();
		int c;
		while((c=is.read())!=-1) sb.write(c);
		is.close();
		return sb.toString();
	}
	
	@Override
	public final SMBFileroot[] listFiles(boolean modeHidden) throws SMBFilerootException {
		synchronized(this) {
			SMBFileroot[] ls=null;
			if (getGeneratedException()!=null) {
				IOException io = getGeneratedException();
				if (io instanceof IOException) throw new SMBFilerootException(this, io);
				SMBFilerootException.checkException(20000);
			} else {

				// A file lists as nothing in hidden mode, and otherwise as one new object for
				// itself.
				if (!isDirectory()) {
					if (modeHidden)
						ls= new FilerootPacked[0];
					else
						ls = new FilerootPacked []{newObject(this)};
				} else {
					
	
					ArrayList<MyEntry> entrys;
					// The root's children are looked up under "/", other directories under their
					// full entry name, trailing character included.
					if (isRoot()) {
						entrys=mEntries.getChilds("/");
					} else { 
						entrys=mEntries.getChilds(me.getName());
					}
						
					ls = new FilerootPacked [entrys.size()];
					for (int n=0; n<entrys.size(); n++) {
						ls[n]=newObject(this, entrys.get(n));
					}

				}
					
			}
			return ls;
		}
	}

	@Override
	public final SMBFileroot newChild(String selectedFile) {
		throw new RuntimeException("Unexpected");
	}

	@Override
	public final synchronized SMBFileroot newObject(String path) throws IOException {
		if (getGeneratedException()!=null) throw getGeneratedException();
		// "/" walks the parent chain up to the top object and returns it.
		if (path.equals("/")) {
			FilerootPacked top = this;
			while (top.parent!=null) top = top.parent;
			return top;
		}
		SMBFileroot f;
		// The leading character is dropped before the lookup, so "/dir/f.txt" is looked up as
		// "dir/f.txt"; a name that is not in the mapper throws NotFound.
		path = path.substring(1);
		MyEntry entry = mEntries.get(path);
		if (entry!=null) f=newObject(entry);
		else throw SMBFilerootException.NotFound;
		return f;
	}

	@Override
	public final boolean isRoot() {
		return me==null;
	}

	@Override
	public final String getName() {
		if (me==null) return "/";
		// For the entry "a/b/" the trailing character is dropped to give "a/b", then the part
		// after the last slash gives "b"; a slash at index 0 is kept.
		String realName = isDirectory()?me.getName().substring(0, me.getName().length()-1):me.getName();
		int idx = realName.lastIndexOf('/');
		if (idx>0) realName = realName.substring(idx+1);
		return realName;
	}

	@Override
	public final boolean renameTo(SMBFileroot destino) throws SMBFilerootException {
		SMBFilerootException.checkException(13);
		return false;
	}

	@Override
	public final SMBFileroot getParentFile() {
		// The top object returns itself rather than null.
		return parent!=null?parent:this;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public final boolean linkTo(SMBFileroot linkFile, boolean symbolic) throws SMBFilerootException {
		SMBFilerootException.checkException(13);
		return false;
	}

	@Override
	public final long getSize() {
		return me.getSize();
	}

	@Override
	public final boolean copyToSameClass(	SMBFileroot destino, 
											boolean overwrite, 
											ProgressStatus ps) throws SMBFilerootException {
		SMBFilerootException.checkException(13);
		return false;
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		throw SMBFilerootException.PermissionDenied;
	}

	@Override
	public final boolean forceReplaceToFile(SMBFileroot forcePerm) throws SMBFilerootException {
		SMBFilerootException.checkException(13);
		return false;
	}
	public Iterable<MyEntry> getEntries(String path) {return mEntries.getEntries(path);}

	@Override
	public final String getScheme() {
		return schema.toString();
	}
	@Override
	public final PluginInterface getPluginInstance() {
		return PluginInterfacePacked.getInstance();
	}
	@Override
	protected final String getEncodedPathImpl() {
		// The real path already starts with "/", so a zip whose stream path is p with the entry
		// "a/b.txt" encodes as "zip:p!//a/b.txt".
		return schema+":"+rootFile.getRootStream().getEncodedPath()+"!"+"/"+getRealPath();
	}
	@Override
	public final SMBFileroot getRootFile() {
		return rootFile.getRootStream().getRootFileroot();
	}
	@Override
	public final String getRootEncodedPath() {
		return rootFile.getRootStream().getEncodedPath();
	}
	@Override
	protected void closeImpl() throws IOException {
		rootFile.close();
	}
	/**
	 * Tries zip, then tar, then yaffs2, and stops at the first handler that accepts the file.
	 */
	public static boolean catchFileroot(FileBrowserExecutor executor, SMBFileroot fileTo) {
		boolean catched=false;
		if (!catched) catched = FilerootZip.catchFilerootStatic(executor, fileTo);
		if (!catched) catched = FilerootTar.catchFilerootStatic(executor, fileTo);
		if (!catched) catched = FilerootYaffs2.catchFilerootStatic(executor, fileTo);
		return catched;
	}
	@Override
	public final RootInfo getMountInfo() {return new RootInfoFilerootPacked();}
	@Override
	public boolean isNetworkFile() {
		return rootFile.getRootStream().isNetworkStream();
	}
	public long getOffset() {
		return me.getOffset();
	}
	
	/**
	 * Progress is the stream position × 1000 / stream length, with a length of zero or less
	 * treated as 1. For example, position 250 of 1000 gives 250. A filtered stream uses its
	 * unfiltered position instead.
	 */
	@Override
	public int getMaxReadedPerThousand() {
		int poten;
		RandomInputStream root = rootFile.getRootStream();
		
		if (root instanceof FilteredRandomInputStream) {
			FilteredRandomInputStream fro = (FilteredRandomInputStream) root;
			
			long rawSize = root.length();
			if (rawSize<=0) rawSize = 1;
			poten =(int)((fro.getUnfilteredFilePointer()*1000L)/rawSize);
		} else {
			long size = root.length();
			if (size<=0) size = 1;
			poten = (int)((root.getFilePointer()*1000L)/size);
		}
		return poten;
	}
	public MyEntry getEntry() {
		return me;
	}
		
}
