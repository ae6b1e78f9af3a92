/*
 * Activity that lets a caller pick one script from an unfiltered list. Its fragment returns the
 * pick as the activity result, with the script's id, alias, path and this app's package as extras.
 * onCreate first sets a cancelled result, so leaving without a pick reports RESULT_CANCELED.
 */
package os.tools.filterscript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

@SuppressWarnings("deprecation")
public class allScriptsActivitySelector extends AuxFragmentActivity {

	// Lists all scripts and hands the chosen one back to the caller as the activity result
	public static class allScriptsActivitySelectorFragment extends filterScriptsActivityInterface {
		final allScriptsActivitySelector selector;

		public allScriptsActivitySelectorFragment(allScriptsActivitySelector selector) {
			super(0);
			this.selector = selector;
			rawmode = true;
			showFilter = false;
		}

		@Override
		protected void onEmptyList() {
			// With nothing to pick, a long toast is shown and the screen closes, so the caller
			// gets the cancelled result set in onCreate.
			SMFragment$Toast.makeText(this, R.string.thereisnodatatodisplay, Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		protected void onSelectedScript(configScript script) {
			Intent intent = new Intent();
			intent.putExtra("id", script.getId());
			intent.putExtra("alias", script.getAlias());
			intent.putExtra("name", script.getRealpath());
			intent.putExtra("package", selector.getPackageName());

			// The result goes on the hosting activity passed to the constructor, which replaces
			// the RESULT_CANCELED default before the screen closes.
			selector.setResult(Activity.RESULT_OK, intent);
			finish();
		}

		@Override
		public boolean onBackPressed() {
			return (super.onBackPressed());
		}

	}

	public allScriptsActivitySelector() {
	}

	@Override
	protected Fragment getFragmentInstance() {
		return (new allScriptsActivitySelectorFragment(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default result for back presses and empty lists; only onSelectedScript replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
	}
}
