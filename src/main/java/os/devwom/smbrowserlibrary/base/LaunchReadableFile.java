/*
 * Callback that receives the readable copy of one file and starts a chooser to open it. Before the
 * launch, it records the copy's MD5 and destination in the single pending FileAction, so the
 * restore step can later find the copy. A null or empty result launches nothing.
 */
package os.devwom.smbrowserlibrary.base;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.ExternalROModifierIface.onReadableFile;
import os.devwom.smbrowserlibrary.utils.FileUtils;

class LaunchReadableFile implements onReadableFile
{
	final ExternalROModifier owner;
	final Intent initialIntent;
	final int requestCode;
	
	LaunchReadableFile(ExternalROModifier o, Intent chooser, int requestCode)
	{
		owner=o;
		initialIntent=chooser;
		this.requestCode=requestCode;
	}
	
	@Override
	public void onReadableFileDone(ArrayList<SMBFileroot> filerro)
	{
		if (filerro!=null&&filerro.size()>0)
		{
			// Only single-file launches are supported, so more than one copy or restorable entry
			// is an error.
			if(filerro.size()>1) throw new RuntimeException("unexpected");
				SMBFileroot fileroTarget = filerro.get(0);
				if (owner.restorableFiles.size() > 0)
				{
					if(owner.restorableFiles.size()>1) throw new RuntimeException("unexpected");
					FileAction acab=owner.restorableFiles.get(0);
					// The copy keeps the original's name, so a mismatch means the entry belongs to
					// another file.
					if(!fileroTarget.getName().equals(acab.selectedArchive.getName()))
					throw new RuntimeException("Unexpected");
					
					acab.origMd5=FileUtils.getMd5File(new File(fileroTarget.getRealPath()));
					// Without an MD5 the later restore would have nothing to compare with, so the
					// launch is abandoned.
					if(acab.origMd5 == null)
					{
						new Exception(owner.mParent.getString(R.string.programerror) + ":1").printStackTrace();
						SMFragment$Toast.makeText(owner.mParent, owner.mParent.getString(R.string.programerror) + ":1", Toast.LENGTH_LONG)
						.show();
						return;
					}
					acab.destArchive=fileroTarget;
				}
				Intent intent=new Intent(initialIntent);
				String type=initialIntent.getType();
				// setData on an Intent clears any type, so setDataAndType is used to keep the
				// chosen type.
				if(type!=null) intent.setDataAndType(Uri.parse(fileroTarget.getEncodedPath()), type);
				else intent.setData(Uri.parse(fileroTarget.getEncodedPath()));
				owner.mParent.super_startActivityForResult(Intent.createChooser(intent, owner.mParent.getString(R.string.openwith)), requestCode);
		}
	}
}
