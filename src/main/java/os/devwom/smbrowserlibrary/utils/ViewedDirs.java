/*
 * Remembers scroll positions per directory, keyed by encoded path, so a list or grid can return to
 * where it was. Each value is an int pair of the first visible position and that view's top
 * offset, with Integer.MIN_VALUE marking that no offset was captured.
 */
package os.devwom.smbrowserlibrary.utils;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

public class ViewedDirs {
	private int cacheSize;
	private final HashMap list;
	private static final int DEFAULT_SIZE = 40;
	private static String LOG_TAG = ViewedDirs.class.getName();

	public ViewedDirs(int mCacheSize) {
		cacheSize = mCacheSize;
		list = new HashMap();
	}

	public ViewedDirs() {
		this(DEFAULT_SIZE);
	}

	public void addDir(SMBFileroot path, int pos) {
		int[] positions = new int[2];
		positions[0] = pos;
		positions[1] = Integer.MIN_VALUE;

		this.list.put(new String(path.getEncodedPath()), positions);
	}

	public void addDir(SMBFileroot path, AbsListView view) {
		if (path == null)
			return;
		if (!list.containsKey(path.getEncodedPath())) {
			// Removes whatever entry the HashMap iterator yields first, not the oldest, until size
			// is at most cacheSize.
			while (list.size() > cacheSize) {
				Set set = list.entrySet();
				Iterator it = set.iterator();
				if(it.hasNext()){
					Map.Entry entry = (Map.Entry) it.next();
					list.remove(entry.getKey());
				}
			}
		}
		int i = view.getFirstVisiblePosition();
		View v = view.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		// if gridview
		if (view instanceof GridView) {
			int leftDisplacement = (v == null) ? -1 : v.getLeft();
			if (leftDisplacement >= 0) {
				int heightImp = v == null ? 0 : v.getHeight();
					// Counts the first-row children: it stops at the first child whose left is not
					// right of the first child's.
					int nextLeftDisplacement = 1;
					while (true) {
						View c = view.getChildAt(nextLeftDisplacement);
						if (c == null)
							break;
						if (c.getLeft() <= leftDisplacement)
							break;
						nextLeftDisplacement++;
				}
				// first row mostly scrolled out: restore from the next row
				if (i >= nextLeftDisplacement){
					// Example: 3 columns, i at least 3, row height 90, top -40; -40 < -30, so i
					// advances by 3.
					if(top < -heightImp/3)
						i += nextLeftDisplacement;
				}
			}
		}
		// END gridview

		int[] positions = new int[2];
		positions[0] = i;
		positions[1] = top;
		
		// Without a child nothing is stored, though eviction may already have run.
		if (v != null){
			this.list.put(new String(path.getEncodedPath()), positions);
		}
	}

	public void restoreDir(SMBFileroot path, AbsListView view) {
		int[] restoredPosition;
		if (list.containsKey(path.getEncodedPath())) {
			restoredPosition = (int[]) list.get(path.getEncodedPath());
			if (restoredPosition != null){
				// ListView offset is the padding top for a MIN_VALUE entry, else stored top minus
				// padding; GridView uses the position alone.
				if(view instanceof ListView)
					((ListView)view)
						.setSelectionFromTop(
								restoredPosition[0],
								restoredPosition[1] == Integer.MIN_VALUE ? view
										.getPaddingTop() : restoredPosition[1]
										- view.getPaddingTop());
				else
					((GridView)view).setSelection(restoredPosition[0]);
			}
		}
	}
}
