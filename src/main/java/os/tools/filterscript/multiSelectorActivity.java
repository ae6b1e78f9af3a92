/*
 * Hosts the multi-selection fragment. The long-press folder hint is a static flag, so it shows
 * only on the first creation within the process.
 */
package os.tools.filterscript;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

public class multiSelectorActivity  extends AuxFragmentActivity 
{	    
	private static boolean folderHelp		= true;
 
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
        	if (folderHelp)
        	{
        		SMFragment$Toast.makeText(this, R.string.longpresstoselectfolder, android.widget.Toast.LENGTH_LONG).show();
        		folderHelp = false;
        	}
		}


		@Override
		protected Fragment getFragmentInstance() {
			return new multiSelectorActivityFragment (this);
		}


 
	
}
