package os.devwom.smbrowserlibrary.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.ExternalROModifierIface.onReadableFile;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

class ExternalROModifier
{
	ExternalROModifierIface mParent;
	private boolean mustCheckRestore;
	ArrayList<FileAction> restorableFiles=null;
	ArrayList<FileAction> toRestore=null;
	int toRestoreAskIndex=0;
	ArrayList<SMBFileroot> accesableFiles=null;
	
	ExternalROModifier(ExternalROModifierIface parent)
	{
		this.mParent=parent;
		mustCheckRestore=false;
	}
	
	ExternalROModifier(ExternalROModifierIface parent, Bundle recow) throws IOException
	{
		this.mParent=parent;
		mustCheckRestore=recow.getBoolean("ERM_mustCheckRestore");
		String []md5s=recow.getStringArray("ERM_MD5");
		String []selectedArchives=recow.getStringArray("ERM_SELECTED");
		String []destArchives=recow.getStringArray("ERM_DEST");

		restorableFiles=new ArrayList<FileAction>();
		Intent in;
		FileBrowserExecutor fp=((FileBrowserActivityInterface)mParent).getCurrentExecutor();
		for(int a=0;a<md5s.length;a++)
		{
			FileAction action=new FileAction(this);
			action.origMd5=md5s[a];
			try
			{
				action.destArchive=PluginManager.parseIntent(fp, new Intent().setData(Uri.parse(destArchives[a])), null);
				in=new Intent().setData(Uri.parse(selectedArchives[a]));
				action.selectedArchive=PluginManager.parseIntent(fp, in, null);
				restorableFiles.add(action);

			}
			catch (MalformedUri e)
			{
				throw new RuntimeException("Unexpected exception",e);
			}
			catch (UnparseableUri e)
			{
				throw new RuntimeException("Unexpected exception",e);
			}
		}
	}

    public void onSaveInstanceState(Bundle recow)
    {
    	int size=restorableFiles!=null?restorableFiles.size():0;
    	String []md5s=new String[size];
    	String []selectedArchives=new String[size];
    	String []destArchives=new String[size];

    	int a=0;
    	if(size>0)
    	{
    		for(FileAction file:restorableFiles)
    		{
    			md5s[a]=file.origMd5;
    			selectedArchives[a]=file.selectedArchive.getEncodedPath();
    			destArchives[a]=file.destArchive.getEncodedPath();
    			a++;
    		}
    	}
    	recow.putBoolean("ERM_mustCheckRestore", mustCheckRestore);
    	recow.putStringArray("ERM_MD5",md5s);
    	recow.putStringArray("ERM_SELECTED",selectedArchives);
    	recow.putStringArray("ERM_DEST",destArchives);
    }
    
	final void reallyLaunch(final ArrayList<SMBFileroot> fileros, boolean mustCheckRestore, final onReadableFile onReadableFile)
	{
		if(mustCheckRestore)
		{
			SMFragment$Toast.makeText(mParent, R.string.norwaccesusecopy, Toast.LENGTH_LONG).show();
			if(restorableFiles==null||
			restorableFiles.size()<1||
			accesableFiles==null)
			{
				SMFragment$Toast.makeText(mParent, mParent.getString(R.string.programerror)+":2", Toast.LENGTH_LONG).show();
				return;
			}
	    	ArrayList<SMBFileroot> name=new ArrayList<SMBFileroot>();
	    	for(int a=0;a<restorableFiles.size();a++)
			{
				for(int b=a+1;b<restorableFiles.size();b++)
				{
					if(restorableFiles.get(a).selectedArchive.getName().equals(restorableFiles.get(b).selectedArchive.getName()))
					{
	    				AlertDialog.Builder b2=new AlertDialog.Builder(mParent.getBaseContext());
	    				b2.setTitle(R.string.error);
	    				b2.setMessage(mParent.getString(R.string.unableprocessfileswithssamename, restorableFiles.get(a).selectedArchive.getEncodedPath(),restorableFiles.get(b).selectedArchive.getEncodedPath()));
	    				b2.show();
	    				return;
					}
				}
			}

	    	for(FileAction fil:restorableFiles) name.add(fil.selectedArchive);
	    	
			mParent.getCachedFileCopy(name, new onReadableFile()
			{
				@Override
				public void onReadableFileDone(ArrayList<SMBFileroot> copiedFiles)
				{
					if(copiedFiles!=null&&copiedFiles.size()>=0&&restorableFiles.size()==copiedFiles.size())
					{
						for(int a=0;a<restorableFiles.size();a++)
						{
							if(!restorableFiles.get(a).selectedArchive.getName().equals(copiedFiles.get(a).getName()))
								throw new RuntimeException("Unexpected");
							if(restorableFiles.get(a).destArchive!=null) throw new RuntimeException("Unexpected");
							restorableFiles.get(a).destArchive=copiedFiles.get(a);
							if(restorableFiles.get(a).origMd5!=null) throw new RuntimeException("Unexpected");
							restorableFiles.get(a).origMd5=FileUtils.getMd5File(new File(copiedFiles.get(a).getRealPath()));
						}
						accesableFiles.addAll(copiedFiles);
						onReadableFile.onReadableFileDone(accesableFiles);
					}
				}
			});
		}
		else
		{
			onReadableFile.onReadableFileDone(fileros);
		}
		this.mustCheckRestore=mustCheckRestore;
	}
	
    final void launchEditor(SMBFileroot filero,int requestCode)
    {
		Intent chooser = new Intent(android.content.Intent.ACTION_VIEW);

		String launcher=StaticInterface.pref.getDefaultEditor();
		if(launcher.length()>0)
		{
			chooser.setPackage(launcher);
	    	chooser.setDataAndType(Uri.parse("file://"+"blabla"+".txt"),"text/plain");
		    if(!Misc.existApplications(mParent.getBaseContext(), chooser))
		    {
				SMFragment$Toast.makeText(mParent, R.string.defaulteditorremoved, Toast.LENGTH_LONG).show();
				chooser = new Intent(android.content.Intent.ACTION_VIEW);
		    }
		}
		// set chooser type
		chooser.setType("text/plain");
		launchBase(filero, chooser, requestCode);
    }
    
    final  void launchBase(SMBFileroot filero,final Intent chooser,int requestCode)
    {
    	LaunchReadableFile lrf=new LaunchReadableFile(this,chooser, requestCode);

    	ArrayList<SMBFileroot> file=new ArrayList<SMBFileroot>();
    	file.add(filero);
    	launchBase(file  , lrf);
    }
    
    @SuppressLint("SdCardPath")
    final void launchBase(final ArrayList<SMBFileroot> fileros,final onReadableFile onReadableFile)
    {
		String appDirData="/data/data/"+mParent.getBaseContext().getPackageName();
		int readable=1;
		int writable=1;

		if(restorableFiles!=null) throw new RuntimeException();
		if(accesableFiles!=null) throw new RuntimeException();

		final ArrayList<FileAction> restore=new ArrayList<FileAction>();
		final ArrayList<SMBFileroot> externa=new ArrayList<SMBFileroot>();

		toRestore=null;
		toRestoreAskIndex=-1;
		for(int a=0;a<fileros.size();a++)
		{
			SMBFileroot fil=fileros.get(a);
	    	boolean canR=false;
	    	boolean canW=false;
	    	if(fil.getRealPath().startsWith(appDirData)&&fil instanceof SMBFilerootFile) 
	    	{
				canR=fil.canOthersR();
				canW=fil.canOthersW();
	    	}
			else if(fil instanceof SMBFilerootFile)
			{
		    	File ofli=new File(fil.getRealPath());
		    	canR=ofli.canRead();
		    	canW=ofli.canWrite();
			}
			else
			{
				canR=false;
				canW=false;
			}
	    	
	    	if(!canR) readable=0;
	    	if(!canW) writable=0;
	    	if(!(canR&&canW))
	    	{
	    		FileAction fila=new FileAction(this);
	    		fila.selectedArchive=fileros.get(a);
				restore.add(fila);
	    	}
	    	else externa.add(fil);
		}
		
		if(readable==0||writable==0)
		{
    		AlertDialog.Builder b=new FloatingDialogBuilder(mParent.getBaseContext());
    		b.setTitle(R.string.action);
    		if(readable==1) b.setMessage(R.string.onlyreadpermision);
    		else b.setMessage(R.string.norwaccesaskusecopy);
    		
    		DialogInterface.OnClickListener singllistener=new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					switch(arg1)
					{
						case AlertDialog.BUTTON_NEUTRAL:
							{
								accesableFiles=externa;
								restorableFiles=restore;
								reallyLaunch(fileros, true,onReadableFile);
							}
						break;
						case AlertDialog.BUTTON_POSITIVE:
							{
								for(FileAction fil:restore)
								{
									externa.add(fil.destArchive);
								}
								restore.clear();
								accesableFiles=externa;
								restorableFiles=restore;
								reallyLaunch(fileros, false,onReadableFile);
							}
						break;
					}
					
				}
			};
    		
			b.setPositiveButton(R.string.opendirectly, singllistener);
    		b.setNeutralButton(R.string.createcopy, singllistener);
			b.show();
		}
		else
		{
			accesableFiles=externa;
			restorableFiles=restore;
			reallyLaunch(fileros, false,onReadableFile);
		}
		
	}

	final void restore()
	{
		if(!mustCheckRestore) mParent.externarModifier=null;
		else
		{
			Context ay=mParent.getBaseContext();
			toRestoreAskIndex=0;
			toRestore=new ArrayList<FileAction>();
			for(FileAction acab:restorableFiles)
			{
				SMBFileroot file=acab.destArchive;
				String origMd5=acab.origMd5;
				String md5=FileUtils.getMd5File(new File(file.getRealPath()));
				if(md5!=null&&origMd5!=null)
				{
					file.reload();
					if(!md5.equalsIgnoreCase(origMd5)) toRestore.add(acab);
					else file.delete();
				}
				else SMFragment$Toast.makeText(ay, ay.getString(R.string.programerror)+": "+md5+"  "+origMd5, Toast.LENGTH_LONG).show();
			}
			if(toRestore.size()>0) continueRestoring(0);
			else
			{
				toRestore=null;
				mParent.externarModifier=null;
			}
		}
	}
    
	final void continueRestoring(int current)
	{
		if (current < toRestore.size())
		{
			mParent.super_showDialog(1000);// DLG_ASK_RESTORE
		}
		else if(mParent.externarModifier.toRestore.size()>0)
		{
			ArrayList<SMBFileroot> rars=new ArrayList<SMBFileroot>();
			for(int a=0;a<mParent.externarModifier.toRestore.size();a++)
			{
				rars.add(mParent.externarModifier.toRestore.get(a).selectedArchive);
			}
			AutoRW_RO_Manager ar=new AutoRW_RO_Manager(rars, null, null);
			if(ar.needsRemounting())
			{
				mParent.super_showDialog(1001);// DLG_ASK_REMOUNT
			}
			else
			{
				restoreToRestore(null);
				mParent.externarModifier=null;
			}
		}
		else mParent.externarModifier=null;
	}

	final void restoreToRestore(final Runnable runnable)
	{
		Context ay=mParent.getBaseContext();
		FloatingDialogBuilder b=new FloatingDialogBuilder(ay);
		b.setTitle(R.string.restoring);
		b.setMessage("");
		b.setCancelable(false);
		final AlertDialog al=b.create();
		AsyncTask<ArrayList<FileAction>, String, Void> as=
		new AsyncTask<ArrayList<FileAction>, String, Void>()
		{
			@Override
			protected Void doInBackground(ArrayList<FileAction>... restore)
			{
				for(FileAction acab: restore[0])
				{
					SMBFileroot file=acab.destArchive;
					String fn=acab.selectedArchive.getName();
					publishProgress(fn);
					try {
						if (!file.forceReplaceToFile(acab.selectedArchive)) {
							mParent.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SMFragment$Toast.makeText(mParent.getBaseContext(), R.string.errorwhilecopying, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					catch (final SMBFilerootException e) {
						mParent.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SMFragment$Toast.makeText(mParent.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
					file.delete();
				}
				al.dismiss();
				if(runnable!=null) runnable.run();
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
				al.setMessage(values[0]);
			}
		};
		al.show();
		
		as.execute(mParent.externarModifier.toRestore);
	}
}
