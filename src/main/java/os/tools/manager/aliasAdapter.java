/*
 * ArrayAdapter that paints one selected row orange and resets every other row to transparent, so
 * recycled views never keep an old highlight.
 */
package os.tools.manager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class aliasAdapter extends ArrayAdapter {
	int selected = -1;

	public aliasAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (position == selected) {
			v.setBackgroundColor(0xF0FFA500);
		} else
			v.setBackgroundColor(Color.TRANSPARENT);
		return v;
	}

	public void setSelected(int position) {
		// Clamped to the last index: with 3 items, setSelected(7) selects 2. Negative values match
		// no row.
		selected = position > getCount() - 1 ? getCount() - 1 : position;
	}
}
