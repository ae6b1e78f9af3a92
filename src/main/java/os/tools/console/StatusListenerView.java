/*
 * Mirrors a modifier key's state on a view's background: green while pressed, red while locked,
 * white when released. Any other state throws.
 */
package os.tools.console;

import android.view.View;

import os.tools.console.smemulatorview.TermKeyListener;
import os.tools.console.smemulatorview.TermKeyListener.kStatusListener.kStatus;
import os.tools.scriptmanager.R;

class StatusListenerView implements TermKeyListener.kStatusListener {
	final ConsoleActivity owner;
	/**
	 * Colours are resolved once, from the owner's resources.
	 */
	final int color_white;
	final int color_red;
	final int color_green;
	
	private View view;

	StatusListenerView(ConsoleActivity owner, View view) {
		this.owner = owner;
		color_white = owner.getResources().getColor(R.color.white);
		color_red = owner.getResources().getColor(R.color.red);
		color_green = owner.getResources().getColor(R.color.green);
		this.view = view;
	}

	@Override
	public void onChange(kStatus newStatus) {
		switch (newStatus) {
		case PRESSED:
			view.setBackgroundColor(color_green);
			break;
		case LOCKED:
			view.setBackgroundColor(color_red);
			break;
		case UNPRESSED:
			view.setBackgroundColor(color_white);
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
	}
}
