/*
 * A horizontal LinearLayout whose first child, reference, is built once from the layout's own XML
 * attributes and is never removed. setText(file) walks the parent chain to the root and shows one
 * single-line TextView per level, each tagged with its SMBFileroot. Every segment after the first
 * is created on demand with colour, typeface, gravity and size copied from reference, and all of
 * them are dropped whenever new text is set. The two listeners are kept in fields and set again on
 * every child when they change, and each one reads the file from the tag of the view that was
 * clicked.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Path bar: a plain text (an error message, a path being read) or a file's path split into its
 * folders, each one clickable. The first text view is always there and gives the text size and
 * colour of the others.
 */
public class SplittableClickableTextView extends LinearLayout {

	public interface OnClickListener {
		void onClick(SMBFileroot file);
	}

	public interface OnLongClickListener {
		void onLongClick(SMBFileroot file);
	}

	private final TextView reference;
	private OnClickListener onClickListener;
	private OnLongClickListener onLongClickListener;
	private int unit = android.util.TypedValue.COMPLEX_UNIT_SP;
	/**
	 * -1 means setTextSize was never called; new segments then copy the reference's size in
	 * pixels.
	 */
	private float size = -1;

	public SplittableClickableTextView(Context context) {
		this(context, null);
	}

	public SplittableClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Built from the same AttributeSet so that XML text settings apply to it; NO_ID keeps it
		// from carrying the layout's id.
		reference = new TextView(context, attrs);
		reference.setId(View.NO_ID);
		reference.setSingleLine(true);
		addView(reference, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** @return the first text view, that shows plain texts and the first folder of a path */
	public TextView getReferenceTextView() {
		return reference;
	}

	public void setTextSize(int unit, float size) {
		this.unit = unit;
		this.size = size;
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextSize(unit, size);
		}
	}

	public void setText(CharSequence text) {
		removeSegments();
		// With a null tag, clicks on a plain text are ignored, because the listeners act only on a
		// file.
		reference.setTag(null);
		reference.setText(text);
	}

	/** Shows the path of the file, from its root, one clickable text view per folder */
	public void setText(SMBFileroot file) {
		removeSegments();
		ArrayList<SMBFileroot> chain = new ArrayList<SMBFileroot>();
		// The walk stops at the root or at a null parent, and inserting at index 0 leaves the root
		// first.
		for (SMBFileroot f = file; f != null; f = f.isRoot() ? null : f.getParentFile()) {
			chain.add(0, f);
		}
		for (int i = 0; i < chain.size(); i++) {
			SMBFileroot f = chain.get(i);
			String name = f.isRoot() ? f.getRealPath() : f.getName();
			// The separator is added only when the parent's path lacks a trailing '/': for a root
			// "/" and a folder sdcard, the texts are "/" and "sdcard", and the next level under
			// sdcard gets "/Music".
			if (i > 0 && !chain.get(i - 1).getRealPath().endsWith("/"))
				name = "/" + name;
			// The first level reuses reference, so a path always starts in the view that holds the
			// XML styling.
			TextView tv = i == 0 ? reference : newSegment();
			tv.setText(name);
			tv.setTag(f);
		}
	}

	private static SMBFileroot getFile(View segment) {
		return (SMBFileroot) segment.getTag();
	}

	private TextView newSegment() {
		TextView tv = new TextView(getContext());
		tv.setSingleLine(true);
		tv.setTextColor(reference.getTextColors());
		tv.setTypeface(reference.getTypeface());
		if (size > 0)
			tv.setTextSize(unit, size);
		else
			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, reference.getTextSize());
		tv.setGravity(reference.getGravity());
		addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		setListeners(tv);
		return tv;
	}

	private void removeSegments() {
		while (getChildCount() > 1)
			removeViewAt(1);
	}

	private void setListeners(TextView tv) {
		tv.setOnClickListener(onClickListener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SMBFileroot f = getFile(v);
				if (f != null && onClickListener != null)
					onClickListener.onClick(f);
			}
		});
		tv.setOnLongClickListener(onLongClickListener == null ? null : new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SMBFileroot f = getFile(v);
				// Returning false when there is no file lets the long press go on to other
				// handling.
				if (f == null || onLongClickListener == null)
					return false;
				onLongClickListener.onLongClick(f);
				return true;
			}
		});
	}

	private void updateListeners() {
		for (int i = 0; i < getChildCount(); i++) {
			setListeners((TextView) getChildAt(i));
		}
	}

	public void setOnClickListener(OnClickListener l) {
		onClickListener = l;
		updateListeners();
	}

	public void setOnLongClickListener(OnLongClickListener l) {
		onLongClickListener = l;
		updateListeners();
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		super.setOnTouchListener(l);
		// The first text view receives touches before this layout does, so it gets the listener
		// too.
		reference.setOnTouchListener(l);
	}
}
