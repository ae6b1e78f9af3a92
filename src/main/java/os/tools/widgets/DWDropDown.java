/*
 * Acts as a minimal spinner: the button text mirrors the selected string, a click builds a fresh
 * modal popup list over the current items, and a pick updates the selection, dismisses the popup,
 * then forwards to the registered listener.
 */
package os.tools.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A button showing the selected item; a click drops down the list, and picking an item selects it
 * before the item click listener is called.
 */
public class DWDropDown extends Button implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final List<String> items = new ArrayList<String>();
	/**
	 * -1 means nothing is selected and shows empty text.
	 */
	private int selected = -1;
	private AdapterView.OnItemClickListener listener;
	private ListPopupWindow popup;

	public DWDropDown(Context context) { this(context, null); }
	public DWDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setItems(List<String> items) {
		this.items.clear();
		this.items.addAll(items);
		// Keeps the old index when it still fits the new list, e.g. selected 3 with two new items
		// resets to -1; the text is refreshed either way.
		setSelectedPosition(selected < this.items.size() ? selected : -1);
	}

	public void setSelectedPosition(int position) {
		selected = position;
		setText(position >= 0 && position < items.size() ? items.get(position) : "");
	}

	public int getSelectedPosition() { return selected; }

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { this.listener = listener; }

	@Override
	public void onClick(View v) {
		popup = new ListPopupWindow(getContext());
		popup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items));
		popup.setAnchorView(this);
		popup.setModal(true);
		popup.setOnItemClickListener(this);
		if (selected >= 0) popup.setSelection(selected);
		popup.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setSelectedPosition(position);
		// popup is the one created by the latest click, which is the only place this callback is
		// registered.
		popup.dismiss();
		if (listener != null) listener.onItemClick(parent, view, position, id);
	}
}
