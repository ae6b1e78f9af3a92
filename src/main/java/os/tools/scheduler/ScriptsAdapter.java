/*
 * Adapter that shows each item, a schedule.scriptIdPair, as one TextView row holding that pair's
 * alias in 25 dip text.
 */
package os.tools.scheduler;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class ScriptsAdapter extends ArrayAdapter {
	Context mContext;
	final schedulerNewActivityFragment fragment;

	public ScriptsAdapter(schedulerNewActivityFragment fragment, Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		this.fragment = fragment;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		// Only a null convertView gets a new TextView and its size; a recycled row keeps its size
		// and only gets new text.
		if (row == null) {
			row = new TextView(mContext);
			row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		}
		row.setText(((schedule.scriptIdPair) getItem(position)).alias);
		return row;
	}

}
