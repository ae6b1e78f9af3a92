/*
 * Activity shell that shows a schedulerActivityFragment through AuxFragmentActivity; launch starts
 * it from any Context.
 */
package os.tools.scheduler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import os.tools.scriptmanager.AuxFragmentActivity;

public class schedulerActivity extends AuxFragmentActivity{

	@Override
	protected Fragment getFragmentInstance() {
		return new schedulerActivityFragment();
	}
	
	public static void launch(Context context){
		context.startActivity(new Intent(context, schedulerActivity.class));
	}

}
