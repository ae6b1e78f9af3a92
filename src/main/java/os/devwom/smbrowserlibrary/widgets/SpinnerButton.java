/*
 * Fills a PopupMenu anchored on the view with one item per text and shows it from the constructor.
 * Choosing an item reports its index and its text.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A drop-down list of options shown under a button as soon as it is made.
 */
public class SpinnerButton {

	public interface OnItemSelectedListener {
		void onSelectedItem(int option, CharSequence optionTxt);
	}

	public SpinnerButton(View anchor, final OnItemSelectedListener listener, final CharSequence[] items) {
		PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
		for (int i = 0; i < items.length; i++) {
			// Group 0, with id and order both i, keeps the list order and lets the click map the
			// item id straight back to items[i].
			menu.getMenu().add(0, i, i, items[i]);
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				listener.onSelectedItem(item.getItemId(), items[item.getItemId()]);
				return true;
			}
		});
		menu.show();
	}
}
