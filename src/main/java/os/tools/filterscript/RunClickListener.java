/*
 * Opens the console for the script behind a tapped run button, taking that script from the
 * ViewHolder stored as the clicked view's tag.
 */
package os.tools.filterscript;

import android.view.View;

import os.tools.console.ConsoleActivity;

class RunClickListener implements View.OnClickListener {
	final scriptsAdapter adapter;
	RunClickListener(scriptsAdapter adapter) {
		super();
		this.adapter=adapter;
	}
	
	@Override
	public void onClick(View v) {
	    ViewHolder holder=(ViewHolder)(v.getTag());
	    ConsoleActivity.launch(adapter.mContext,holder.item);
	}
}
