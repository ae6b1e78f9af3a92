/*
 * Lets a fragment open a file in another app via a readable copy in the shared cache folder, then
 * restore that copy's changes to the original when the app returns. getReadableFiles and the
 * launch methods build an ExternalROModifier; copies are made with getCachedFileCopy and copyTo,
 * and results under RQ_ACTIVITY_COPYRESTORE go to that modifier's restore. The modifier lives
 * across configuration changes as retained state, and across process death through the saved
 * bundle. The restore-confirmation and remount dialogs read and clear the same modifier field.
 */
package os.devwom.smbrowserlibrary.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.widgets.ConfirmDialog;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public abstract class ExternalROModifierIface extends SMFragment
{
	
	/**
	 * The modifier for the current external edit; null when none is pending. It is replaced by
	 * each launch and cleared by the remount dialog.
	 */
	ExternalROModifier externarModifier=null;
	/**
	 * The saved bundle from a fresh creation, kept so onActivityResultCopyRestore can rebuild the
	 * modifier after the process was recreated.
	 */
	private Bundle creationArgs=null;
	
	/**
	 * Both ids lie in the reserved 1000 to 2000 range that showDialog rejects, so only
	 * super_showDialog can show them.
	 */
	private static final int DLG_ASK_RESTORE = 1000;
	private static final int DLG_ASK_REMOUNT = 1001;

	public interface onReadableFile
	{
		void onReadableFileDone(ArrayList<SMBFileroot> file);
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The flag lets onActivityResultCopyRestore know whether the bundle holds modifier state
		// worth rebuilding.
		outState.putBoolean("HAS_RESTORE", externarModifier!=null);
		if(externarModifier!=null) externarModifier.onSaveInstanceState(outState);
	}

	/**
	 * Carries the modifier together with the subclass's own retained object through a
	 * configuration change.
	 */
	private static final class RetainedState
	{
		final ExternalROModifierIface owner;
		ExternalROModifier externarModifier=null;
		Object ChildData=null;

		RetainedState(ExternalROModifierIface owner)
		{
			this.owner=owner;
		}
	}

	@Override
	protected final Object onRetainNonConfigurationInstance()
	{
		RetainedState state = new RetainedState(this);
		state.externarModifier=externarModifier;
		state.ChildData=onRetainNonConfigurationInstanceChild();
		return state;
	}
	
	public Object onRetainNonConfigurationInstanceChild()
	{
		return null;
	}
	
	@Override
	protected final Object getLastNonConfigurationInstance()
	{
		RetainedState state = (RetainedState) super.getLastNonConfigurationInstance();
		
		return state != null ? state.ChildData : null;
	}

	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {};
	@Override
	public final void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// Calls the super version because this class's own override hides the RetainedState
		// wrapper.
		RetainedState lastNonConfigurationInstance = (RetainedState) super.getLastNonConfigurationInstance();
		if(lastNonConfigurationInstance!=null)
		{
			externarModifier=lastNonConfigurationInstance.externarModifier;
		}
		else
		{
			creationArgs=savedInstanceState;
			externarModifier=null;
		}
		onCreateViewSMFragment2(inflater, container, savedInstanceState);
		
	}
	
	/**
	 * Shares the value 1000 with DLG_ASK_RESTORE, but one is a request code and the other a dialog
	 * id.
	 */
	private static final int RQ_ACTIVITY_COPYRESTORE=1000;

	public final void launchExternalActivity(SMBFileroot filerro,String tipo)
	{
		externarModifier=new ExternalROModifier(this);
		Intent chooser = new Intent(android.content.Intent.ACTION_VIEW);
		if(tipo!=null) chooser.setType(tipo);
		externarModifier.launchBase(filerro, chooser, RQ_ACTIVITY_COPYRESTORE);
	}
	
	@Override
	public final void startActivityForResult(Intent intent, int requestCode)
	{
		if(requestCode==RQ_ACTIVITY_COPYRESTORE) throw new RuntimeException("Same RQ SManager");

		// Leaving is blocked while another activity is open and allowed again in onResume.
		setAllowLeave(false);
		super.startActivityForResult(intent, requestCode);
	}
	
	final void super_startActivityForResult(Intent intent, int requestCode)
	{
		setAllowLeave(false);
		super.startActivityForResult(intent, requestCode);
	}
	
	final void super_showDialog (int id)
	{
		super.showDialog(id);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		setAllowLeave(true);
	}
	
	@Override
	public void startActivity(Intent intent)
	{
		setAllowLeave(false);
		super.startActivity(intent);
	}
	
	public void startActivityCheckRedables(Intent intent)
	{
		setAllowLeave(false);
		super.startActivityForResult(intent,RQ_ACTIVITY_COPYRESTORE);
	};

	public final void launchExternalEditor(SMBFileroot filero)
	{
		externarModifier=new ExternalROModifier(this);
		externarModifier.launchEditor(filero,RQ_ACTIVITY_COPYRESTORE);
	}
	
	private void onActivityResultCopyRestore()
	{
		// A null modifier here means the fragment was recreated without retained state, so it must
		// be rebuilt from the saved bundle.
		if(externarModifier==null)
		{
			final Bundle savedInstanceState=creationArgs;
			if(savedInstanceState!=null && savedInstanceState.getBoolean("HAS_RESTORE"))
			{
				// The bundle-based constructor can throw IOException, so it runs off the UI
				// thread. Only the resulting dialog or restore is posted back with runOnUiThread.
				new Thread("onActivityResultCopyRestore")
				{
					@Override
					public void run()
					{
						Runnable pop;
						try
						{
							externarModifier = new ExternalROModifier(ExternalROModifierIface.this, savedInstanceState);
							pop=new Runnable()
							{

								@Override
								public void run()
								{
									externarModifier.restore();
								}
							};
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							pop=new Runnable()
							{

								@Override
								public void run()
								{
									final Context ay=getBaseContext();
									FloatingDialogBuilder b=new FloatingDialogBuilder(ay);
									b.setMessage(ay.getString(R.string.unablecontinuerestoreduefollowing,e.getMessage()));
									b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Opens the browser on the cache folder so the user
											// can still reach the edited copy.
											Intent it = new Intent(ay,StaticInterface.clss.getBrowserMainClass());
											it.setAction(Intent.ACTION_VIEW);
											it.setData(Uri.parse("file://"+getCacheDirectory()));
											ay.startActivity(it);
										}
									});
									b.show();
								}
							};
						}
						runOnUiThread(pop);
					}
				}.start();
			}
			else SMFragment$Toast.makeText(this, getString(R.string.programerror)+":12", android.widget.Toast.LENGTH_LONG).show();
		}
		else externarModifier.restore();
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode,final Intent data)
	{
		switch (requestCode)
		{
			case RQ_ACTIVITY_COPYRESTORE:
				onActivityResultCopyRestore();
				break;
			default:
				onActivityResultParent(requestCode, resultCode, data);
				break;
		}
	}
	
	protected void onActivityResultParent(int requestCode, int resultCode,final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("SdCardPath")
	final String getCacheDirectory()
	{
		return "/sdcard"+getBaseCacheDirectory();
	}
	
	private String getBaseCacheDirectory()
	{
		return "/Android/data/"+getBaseContext().getPackageName()+"/cache";
	}
	
	@SuppressLint("SdCardPath")
	final void getCachedFileCopy(ArrayList<SMBFileroot> filerros, onReadableFile onReadableFile)
	{
		File sdCardRoot=new File("/sdcard/");
		if (!sdCardRoot.isDirectory())
			sdCardRoot.mkdirs();
		SMBFileroot cachedir = PluginManager.getNewSMBFilerootFile(sdCardRoot.getAbsolutePath()+getBaseCacheDirectory());
		if(cachedir instanceof SMBFilerootFile)
		{
			if (!cachedir.isDirectory())
			{
				try
				{
					cachedir.mkdirs();
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
			for (SMBFileroot myfil:filerros)
			{
				SMBFileroot destino=cachedir.newChild(myfil.getName());
				if(destino.exists()) destino.delete();
			}

			copyTo(filerros,(SMBFilerootFile)cachedir, onReadableFile);
		}
		else
		{
			// Only a plain local file root can serve as the cache folder.
			throw new RuntimeException("UX "+cachedir.getClass().getName());
		}
	}
	
	protected void copyTo(ArrayList<SMBFileroot> filerros, SMBFilerootFile cachedir, onReadableFile onReadableFile)
	{
		ArrayList<SMBFileroot> fileResult=new ArrayList<SMBFileroot>();
		for (SMBFileroot myfil:filerros)
		{
			if(myfil.isNetworkFile())
			{
				SMFragment$Toast.makeText(this, R.string.unableopennetworkfiles, android.widget.Toast.LENGTH_LONG).show();
				fileResult=null;
			}
			else
			{
				try
				{
					SMBFileroot destino= cachedir.newChild(myfil.getName());
					if(destino.exists()) throw new RuntimeException("Unexpected");
					myfil.copyTo(destino);
					destino.reload();
					// Reloads first so the permission bits belong to the fresh copy. The 0222 mask
					// holds the write bits for owner, group and others, so 0644 becomes 0666 and
					// the external app can save.
					int perm=destino.getPermisions();
					// the copy must be writable for everyone
					if((perm&0222)!=0222)
					{
						destino.chmod(perm|0222);
						destino.reload();
					}
					fileResult.add(destino);
				}
				catch (SMBFilerootException e)
				{
					e.printStackTrace();
					fileResult=null;
				}
			}

			if(fileResult==null) break;
		}
		onReadableFile.onReadableFileDone(fileResult);
	}

	public void getReadableFile(SMBFileroot filero, onReadableFile onReadableFile)
	{
		ArrayList<SMBFileroot> t=new ArrayList<SMBFileroot>();
		t.add(filero);
		getReadableFiles(t,  onReadableFile);
	}
	
	
	public void getReadableFiles(ArrayList<SMBFileroot> fileros, onReadableFile onReadableFile)
	{
		externarModifier=new ExternalROModifier(this);
		externarModifier.launchBase(fileros, onReadableFile);
	}
	
	@Override
	public void showDialog(int id)
	{
		// With RQ_ACTIVITY_COPYRESTORE at 1000, the blocked ids are 1000 through 2000.
		if(id>=RQ_ACTIVITY_COPYRESTORE&&id<=2*RQ_ACTIVITY_COPYRESTORE)
			throw new RuntimeException("Reserved value");
		super.showDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DLG_ASK_RESTORE:
				// Titles the prompt with the name of the entry currently being asked about.
				dialog.setTitle(externarModifier.toRestore.get(externarModifier.toRestoreAskIndex).selectedArchive.getName());
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg=null;
		switch (id)
    	{
    	case DLG_ASK_RESTORE:
    		// When toRestore is empty no dialog is built and null is returned.
    		if(externarModifier.toRestore != null && externarModifier.toRestore.size() > 0) {
				ConfirmDialog b = new ConfirmDialog(getBaseContext(),R.string.filemodified,R.string.askupdate) {

					@Override
					protected void onOKAction() {
						// Accepting keeps the entry and moves on to the next index.
						externarModifier.toRestoreAskIndex++;
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}

				};
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Declining removes the entry, so the next one moves into the same index
						// and the index is passed unchanged.
						externarModifier.toRestore.remove(externarModifier.toRestoreAskIndex);
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				});
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						externarModifier.toRestore.remove(externarModifier.toRestoreAskIndex);
						externarModifier.continueRestoring(externarModifier.toRestoreAskIndex);
					}
				});
				dlg = b.create();
			}
			break;
		case DLG_ASK_REMOUNT:
			AutoRW_RO_Manager$Alert dialog= new AutoRW_RO_Manager$Alert(getBaseContext()) {
				
				@Override
				protected void onClick(AutoRW_RO_Manager$AlertResponse res)
				{
					switch (res)
					{
					// Collects every file to restore and calls mount(true) on them before
					// restoring. The Runnable given to restoreToRestore calls mount(false) on
					// them.
					case BRICK:
						{
							ArrayList<SMBFileroot> rars=new ArrayList<SMBFileroot>();
							for(int a=0;a<externarModifier.toRestore.size();a++)
							{
								rars.add(externarModifier.toRestore.get(a).selectedArchive);
							}
							final AutoRW_RO_Manager ar=new AutoRW_RO_Manager(rars, null, null);
							ar.mount(true,getActivity());
							externarModifier.restoreToRestore(new Runnable()
							{
								
								@Override
								public void run()
								{
									ar.mount(false,getActivity());
								}
							});
							// Each handled choice drops the modifier, which ends this edit
							// session.
							externarModifier=null;
						}
						break;
					case SAFE:
						{
							externarModifier.restoreToRestore(null);
							externarModifier=null;							
						}

						break;
					case CANCEL:
						externarModifier=null;
						break;
					default:
						break;
						
					}
				}
			};
			dlg=dialog.create();
			break;
			default:
            dlg=super.onCreateDialog(id);
    	}
		return dlg;
	}

}
