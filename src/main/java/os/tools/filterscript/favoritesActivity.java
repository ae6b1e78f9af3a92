/*
 * Script list screen built on filterScriptsActivityInterface, like the picker. Unlike the picker,
 * it keeps an empty list on screen and adds a toolbar menu. onCreateViewSMFragment2 enables the
 * options menu, and onViewCreated inflates menufavorites with this class as the click listener.
 * onMenuItemClick then handles directory navigation, the flag filter, edit mode, help, the
 * console, the script manager, advanced options and about. readScripts hides Up at the root.
 */
package os.tools.filterscript;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar.OnMenuItemClickListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.main.launcherActivityReal;
import os.tools.manager.About;
import os.tools.manager.Preferences;
import os.tools.manager.advancedOptionsDialog;
import os.tools.manager.androidShellPty;
import os.tools.manager.scriptFlagSelector;
import os.tools.scriptmanager.R;
import os.tools.utils.Help;
import os.tools.utils.Help.ht;

public class favoritesActivity extends filterScriptsActivityInterface implements OnMenuItemClickListener {

	public favoritesActivity() {
		super(0);
	}

	@Override
	protected void onEmptyList() {
		// The empty list is shown instead of closing the screen.
		setShowEmptyList(true);
	}

	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateViewSMFragment2(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The toolbar can only be inflated once the view exists; passing this routes its clicks to
		// onMenuItemClick.
		inflateToolbar(R.menu.menufavorites, this);
	}

	@Override
	public boolean leaveNavigationButonsSpace() {
		return (true);
	}

	@Override
	public boolean parseIntent(Intent intent) {
		// Only an intent with the main action is accepted; an intent whose action is null is
		// rejected.
		return (Intent.ACTION_MAIN.equals(intent.getAction()));
	}

	@Override
	public boolean useSmallTitle() {
		return (true);
	}

	@Override
	public boolean showCloseButton() {
		return (false);
	}

	// various navigation menus
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Each handled item id returns true; any other id returns false.
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.up:
			upDirectory();

			ret = true;
			break;

		case R.id.filter: {
			scriptFlagSelector flags = this.flags;
			// Toggles the flag selector panel; any state other than VISIBLE, including INVISIBLE,
			// becomes VISIBLE.
			flags.setVisibility(this.flags.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

			ret = true;
			break;
		}

		case R.id.edit:
			setEditMode(true);
			ret = true;
			break;

		case R.id.help:
			Help.showHelp(getBaseContext(), ht.FAVORITES);
			ret = true;
			break;

		case R.id.console:
			// Reattaches a console session at the base directory from Preferences.
			androidShellPty.reatachToScript(getBaseContext(), Preferences.getBaseDir());
			ret = true;
			break;

		case R.id.obrowser:
			launcherActivityReal.switchTo(getActivity(), TypeFragment.SCRIPT_MANAGER, true);

			ret = true;
			break;

		case R.id.advanced: {
			new advancedOptionsDialog(this).show();
			ret = true;
			break;
		}

		case R.id.about:
			About.show(getBaseContext());
			ret = true;
			break;
		}

		return (ret);
	}

	@Override
	protected void readScripts() {
		super.readScripts();

		// Up is hidden when pwd is "/", since the root has nowhere to go up to.
		setMenuItemVisibility(R.id.up, !pwd.equals("/"));
	}
}
