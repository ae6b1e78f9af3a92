/*
 * Progress bar that, while a packed file is being read, reports that file's per-thousand read
 * progress to the activity interface on every redraw. start records the pair and shows the bar,
 * and stop clears both and hides it. The methods are synchronized so onDraw never sees a
 * half-updated pair.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootPacked;

public class MyProgressBar extends ProgressBar {
	private SMBFilerootPacked packedFile = null;
	private FileBrowserActivityInterface ac;

	public MyProgressBar(Context c) {
		super(c);
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(packedFile!=null){
			// packedFile is only set when ac is non-null, and stop clears both, so ac is non-null
			// here.
			ac.setProgressValue(this.packedFile.getMaxReadedPerThousand());
		}
	}

	public synchronized void start(FileBrowserActivityInterface ac, SMBFileroot from) {
		this.ac=ac;
		this.packedFile = null;
		// progress of packed files is reported while drawing
		if (ac != null && from instanceof SMBFilerootPacked){			
			this.packedFile = (SMBFilerootPacked) from;
		}
		this.setVisibility(View.VISIBLE);
	}

	public synchronized void stop() {
		this.packedFile = null;
		this.ac =null;
		this.setVisibility(View.GONE);
	}

}
