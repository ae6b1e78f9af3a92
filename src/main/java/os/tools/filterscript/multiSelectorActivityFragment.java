/*
 * Turns the script list into a multi-selection picker with the flag filter shown and no initial
 * flags. Taps and long presses on scripts toggle membership in selectedScripts, and marks are
 * restored after each list rebuild. Back at the root returns the chosen ids as the activity's
 * result and finishes. An empty root list cancels the activity instead.
 */
package os.tools.filterscript;

import android.app.Activity;
import android.content.Intent;

import java.util.Vector;

import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public class multiSelectorActivityFragment extends filterScriptsActivityInterface
{
	final multiSelectorActivity activity;
	
	public multiSelectorActivityFragment (multiSelectorActivity	activity)
	{
		super(0);
		this.activity = activity;
		showFilter = true;
	}


	Vector selectedScripts = new Vector();
	

	@Override
	protected void onEmptyList() {
		activity.setResult (Activity.RESULT_CANCELED);	
		SMFragment$Toast.makeText (this, R.string.thereisnodatatodisplay, android.widget.Toast.LENGTH_LONG).show();		
		finish();
	}


	
	protected void onSelectedScript(final configScript item)
	{
		toggleScript (item);
	}
	

	/**
	 * Entries match by id, so an equal-id entry is removed even if it is a different object; k is
	 * stepped back after each removal so no element is skipped. When nothing matched, the item is
	 * added and marked.
	 */
	private void toggleScript(final configScript item) {
		boolean removed = false;
		for (int k = 0; k< selectedScripts.size(); k++)
			if (item.getId() == ((configScript)selectedScripts.get(k)).getId())
			{
				 item.selected = false;
				selectedScripts.remove(k);
				k--;
				removed = true;
			}
		
		if (removed == false)
		{
			item.selected = true;
			selectedScripts.add(item);	
		}
		Scripts.invalidateViews();
	}

	protected void readScripts()
	{
		super.readScripts();
		// A rebuild creates fresh adapter items, so items whose ids are in the selection are
		// marked again.
		for (configScript e : (Vector<configScript>) selectedScripts)
		for (int f = 0; f< Scripts.getAdapter().getCount(); f++)
		{
			final configScript scc = (configScript)Scripts.getAdapter().getItem(f);
			if (scc.getId() == e.getId())
			{
				scc.selected = true;
			}
		}
	}
	
	
	@Override
	protected boolean onSelectedLongItem(final configScript item) 
	{
		toggleScript (item);
		return true;
	}
	
	@Override
	public boolean onBackPressed() {
		if (this.pwd.equals("/") == false) return super.onBackPressed();
		String str = "";
		// Keeps folders and scripts whose real path still exists, joined as "id;". The last ";" is
		// stripped, so ids 3 and 7 give "3;7". If none remain, no result is set before finishing.
		for (configScript scc : (Vector<configScript>)selectedScripts)
			if ((scc.getIsDirectory() == true) ||
					(new FilerootFile(scc.getRealpath()).exists()))
			str =  str	+ scc.getId() + ";"	;
		
		if (str.length() > 0)
		{
			Intent output = new Intent();
			output.putExtra("result",  str.substring(0, str.length()-1));
			if (scriptManagerActivity.isInited(this.activity))
			{
				// "flags" is set to 1 only when scriptManagerActivity.isInited reports true for
				// this activity.
				output.putExtra("flags",  1);
			}
			output.putExtra("package",  activity.getPackageName());
			activity.          setResult (Activity.RESULT_OK, output);
		}
		finish();
		return true;
	}

}
