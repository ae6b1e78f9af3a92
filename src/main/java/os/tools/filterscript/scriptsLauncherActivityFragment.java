/*
 * Shows scripts picked by ids passed in the launching intent and runs the tapped one, then closes.
 * At the root path each id is resolved to a record; a single folder id switches to browsing that
 * folder, while otherwise the records that still exist are listed and missing ids are reported in
 * a toast. A run goes out as a broadcast or opens the console, and the fragment finishes after a
 * run and whenever it is paused.
 */
package os.tools.filterscript;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.console.ConsoleActivity;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public class scriptsLauncherActivityFragment extends filterScriptsActivityInterface {
	
	
	private String receivedScripts;
	private boolean bg;	
	private boolean hideOutput;
	final scriptsLauncherActivity activity;
	
	
	
	public scriptsLauncherActivityFragment(scriptsLauncherActivity activity) {
		super(0);
		this.activity=activity;
	}
	protected void onEmptyList() {
		  SMFragment$Toast.makeText(this,R.string.thereisnodatatodisplay,android.widget.Toast.LENGTH_LONG).show();
		  finish();
	}

	
	@Override
	public void onCreateViewSMFragment2(LayoutInflater localLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		receivedScripts=null;
		// The extra is read before the superclass setup runs; with no extra the list is reported
		// empty and the fragment finishes.
		receivedScripts=this.getIntent().getStringExtra("scripts");	
		super.onCreateViewSMFragment2(localLayoutInflater, paramViewGroup, paramBundle);
		bg=this.getIntent().getBooleanExtra("bg",false);
		hideOutput=this.getIntent().getBooleanExtra("hideOutput",false);
		if(receivedScripts==null) {
			onEmptyList();
		}
	}
	
	protected void readScripts() {
		  if(!pwd.equals("/")) {
			  super.readScripts();
		  } else {
			  // the "scripts" extra is a ';' separated list of script ids
			  String sziRecords[] = receivedScripts.split(";");
			  configScript[] scripts = new configScript[sziRecords.length];
			  int i=0,b=0;
			  for(; i< sziRecords.length; i++) {
				  // Long.parseLong throws NumberFormatException on a non-numeric id; an id with no
				  // record leaves a null slot.
				  configScript ret = configScriptDB.getRecord(getBaseContext(), Long.parseLong(sziRecords[i]));
				  scripts[i] = ret;
			  }
			  // Repeated slashes are collapsed, so a parent "/" and alias "tools" give "/tools".
			  if((i==1) && (scripts[0]!=null) && scripts[0].getIsDirectory()) {
				  pwd=scripts[0].getParent()+"/"+scripts[0].getAlias();
				  while(pwd.contains("//"))
					  pwd=pwd.replace("//", "/");
				  super.readScripts();
			  } else {
				  String errorconfig="";
				  // Counts found records in b and gathers the ids without a record into
				  // errorconfig for the warning text.
				  for(i=0,b=0; i< sziRecords.length; i++) {
					  if(scripts[i]!=null) {
						  b++;
					  } else {
						  errorconfig+=sziRecords[i]+" ";
					  }
				  }
				  if(b>0) {
					  configScript[] scriptsfinal;
					  // Nulls are dropped only when some ids were missing; otherwise the array is
					  // used as is.
					  if(b!=i) {
						  scriptsfinal = new configScript[b];
						  for(i=0,b=0; i< sziRecords.length; i++) {
							  if(scripts[i]!=null) {
								  scriptsfinal[b++]=scripts[i];
							  }
						  }		
						  SMFragment$Toast.makeText(this, getString(R.string.scriptconfigdeleted,errorconfig), android.widget.Toast.LENGTH_SHORT).show();
					  } else {
						  scriptsfinal=scripts;
					  }
					  scriptsAdapter adapter = (scriptsAdapter) Scripts.getAdapter();
					  // The previous adapter's selection, or -1 with none, is carried over to the
					  // new list.
					  int selected=-1;
					  if(adapter!=null) selected = adapter.getSelected();
					  scriptsAdapter redadapter = new scriptsAdapter(getActivity(),R.layout.scripts_list_item,R.id.archive,scriptsfinal);	    	
						  if (redadapter.getCount() > 0 || !pwd.equals("/")) {
						    } else {
						      onEmptyList();
						    }
					  setTitle(getResources().getString(R.string.allfavorites)+" "+pwd);		    	
				      Scripts.setAdapter(redadapter);
				      setSelection(selected);
				  } else {
					  SMFragment$Toast.makeText(this, getString(R.string.scriptconfigdeleted,errorconfig), android.widget.Toast.LENGTH_SHORT).show();
					  finish();
				  }
			  }
		  }
		  
    }
	@Override
	public void onPause() {
		// Finishing on pause closes the launcher as soon as it leaves the foreground.
		super.onPause();
		finish();
	}
    
	@Override
	protected boolean onSelectedLongItem(configScript item) {
		   	return true;
	}    
	@Override
	protected void onSelectedScript(configScript item) {
		// Background runs need the bg extra and an inited manager; they broadcast a scriptid URI
		// carrying the script id, adding hideOutput only when true.
		if(bg&&scriptManagerActivity.isInited(getActivity())) {
	  	   Intent oScriptListActivityIntent = new Intent();
	  	   oScriptListActivityIntent.setData(Uri.parse("scriptid://scriptid/id/"+item.getId()));
	  	   oScriptListActivityIntent.setAction("os.devwom.smwidgets.ACTION_SHORTCUT_RUN");
	  	   if (hideOutput) oScriptListActivityIntent.putExtra("hideOutput",hideOutput);
	  	   activity.sendBroadcast(oScriptListActivityIntent);      			
		} else {
			ConsoleActivity.launch(activity,item.getId());
		}
  	    finish();
	}	
}
