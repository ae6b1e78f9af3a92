/*
 * Hosts a single fragment supplied by a subclass and forwards back presses, key events and new
 * intents to it when it is an SMFragment, falling back to the activity's own handling otherwise.
 */
package os.tools.scriptmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import os.devwom.smbrowserlibrary.base.SMFragment;

/**
 * An activity holding one fragment, made by getFragmentInstance(); back, keys and new intents go
 * to it first when it is an SMFragment.
 */
public abstract class AuxFragmentActivity extends FragmentActivity {
	private Fragment fragment;

	protected abstract Fragment getFragmentInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments take constructor arguments, so the FragmentManager must not re-create them
		// from saved state: a new one is made every time.
		super.onCreate(null);
		fragment = getFragmentInstance();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		// The activity's default back handling runs only when the fragment is not an SMFragment or
		// reports that it did not consume the press.
		if (!(fragment instanceof SMFragment) || !((SMFragment) fragment).onBackPressed())
			super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return (fragment instanceof SMFragment && ((SMFragment) fragment).dispatchKeyEvent(event))
				|| super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent, and it does so before the
		// fragment sees it.
		setIntent(intent);
		if (fragment instanceof SMFragment)
			((SMFragment) fragment).onNewIntent(intent);
	}
}
