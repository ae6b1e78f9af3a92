/*
 * Provides a row of toggle icons for a script's option bits, plus a legend dialog with one
 * checkbox per option. OTABLE ties each row to its view id, icon, short and long labels and flag
 * bit. Icon clicks, checkbox changes and setFlags all go through setFlag, which applies per-option
 * rules, updates the configScriptFlags value and redraws that row's icon. Dialog rows are matched
 * back to table rows by their localised long label. A registered onNewFlagsListener receives the
 * whole bit set after icon clicks and when the legend dialog is confirmed.
 */
package os.tools.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.filterscript.configScriptFlags;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;

public final class scriptFlagSelector extends LinearLayout implements
		View.OnClickListener {

	/**
	 * Column positions within each OTABLE row: view id, icon drawable, short label, long label and
	 * flag bit.
	 */
	private static final int ID = 0;
	private static final int DRW = 1;
	private static final int S_TXT = 2;
	private static final int L_TXT = 3;
	private static final int FLG = 4;

	/**
	 * Row positions in OTABLE; a row's flag bit is read from its FLG column, so these must follow
	 * the table's order.
	 */
	private static final int IDX_RUN_FAVORITE = 0;
	private static final int IDX_RUN_AS_ROOT = 1;
	private static final int IDX_RUN_AT_BOOT = 2;
	private static final int IDX_RUN_NETWORK = 3;
	private static final int IDX_RUN_BLUETOOTH = 4;
	private static final int IDX_RUN_BG = 5;
	private static final int IDX_RUNING = 6;
	private static final int IDX_RUN_WAKELOCK = 7;
	private static final int IDX_EXITNOTIFY = 8;
	private static final int IDX_RUN_DONT_NOTIFY_OK = 9;

	/**
	 * Table rows are indexed by the IDX_* constants
	 */
	static final int[][] OTABLE = {
			{ R.id.Vrunfavorite, R.drawable.runfavorite, R.string.sortfavorite,
					R.string.favorite, 4 },
			{ R.id.Vrunasroot, R.drawable.runasroot, R.string.sortrunasroot,
					R.string.runAsRoot, 1 },

			{ R.id.Vrunatboot, R.drawable.runatboot, R.string.sortrunatboot,
					R.string.runAtBoot, 8 },
			{ R.id.Vrunnetwork, R.drawable.runnetwork, R.string.sortrunontnet,
					R.string.runAtNetwork, 2 },
			{
					R.id.Vrunbluetooth,
					R.drawable.runbluetooth,
					R.string.sortrunbluetooth,
					R.string.runBluetooth,
					256

			},
			{ R.id.VrunBg, R.drawable.runbg, R.string.sortrunbackground,
					R.string.runBackground, 512 },

			{ R.id.VrunNotify, R.drawable.runnotify, R.string.sortrunnotify,
					R.string.runNotify, 1024 },

			{ R.id.VrunWakeLock, R.drawable.runwakelock,
					R.string.sortrunwakelock, R.string.runWakelock,
					32 },

			{ R.id.Vrunexitnotify, R.drawable.runexitnotify,
					R.string.sortrunexitnotify, R.string.runExitNotify,
					64 },

			{ R.id.VrundontNotifyOK, R.drawable.rundontnotifyok,
					R.string.sortrundontnotifyok, R.string.runDontNotifyOK,
					128 } };

	configScriptFlags flags;
	scriptOption[] options;

	onNewFlagsListener listener;

	public scriptFlagSelector(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public scriptFlagSelector(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context) {

		// Starts with no bits set; options must be filled before setFlags(0) below, because
		// setFlag redraws the option icons.
		flags = new configScriptFlags(0);
		options = new scriptOption[OTABLE.length];

		View view = LayoutInflater.from(context).inflate(
				R.layout.scriptoptions, this);

		for (int i = 0; i < options.length; i++) {
			options[i] = (scriptOption) view.findViewById(OTABLE[i][ID]);
			options[i].setOnClickListener(this);
		}

		view.findViewById(R.id.help).setOnClickListener(this);

		// With the hide preference on, the labels are removed entirely; otherwise each option
		// shows its short label.
		if (Preferences.getHideScriptOptions(context))
			for (int i = 0; i < options.length; i++)
				options[i].setTextVisibility(View.GONE);
		else
			for (int i = 0; i < options.length; i++)
				options[i].setText(OTABLE[i][S_TXT]);

		setFlags(0);
		listener=null;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.help:
			helpOptions();
			break;
		
		default:
			// Any other clicked view must be one of the table's option views, or getIdIdx throws.
			int idx = getIdIdx(v.getId());

			// The wakelock option cannot be toggled while the wakelock preference is off; a toast
			// is shown instead.
			if (idx == IDX_RUN_WAKELOCK && !Preferences.getWakeLockEnabled(getContext())) {
				Toast.makeText(getContext(), R.string.pleaseenablewakelock,Toast.LENGTH_LONG).show();
			} else {
				setFlag(!flags.getFlag(OTABLE[idx][FLG]), OTABLE[idx][FLG]);
			}
			break;
		}

		// The listener is told after every click, including help and refused toggles, and receives
		// the full bit set.
		if (listener != null)
			listener.onNewFlags(flags.getFlags());

	}

	protected void setFlag(boolean isAdded, int flagToChange) {
		
		// Bit 32 changes only when the wakelock preference is enabled; otherwise the request is
		// silently ignored and the icon is redrawn with the old state.
		if (flagToChange == 32 ) {
			
			if(Preferences.getWakeLockEnabled(getContext()))
				flags.setFlag(isAdded, flagToChange);
			
		} else if( flagToChange== 256 && isAdded && !Misc.isInstalled(getContext(), "os.devwom.smanager.smevents")) {
				
			// Adding bit 256 needs the events package to be installed; without it the install
			// prompt is shown and the method returns before touching the icon.
			SManagerApp.showInstallSMEvents(getContext());
			return;
		
		} else if(flagToChange== 1024 ) {
			// Setting bit 1024 needs scriptManagerActivity.isInited(null); clearing it is always
			// allowed.
			if(isAdded && !scriptManagerActivity.isInited(null) )
				Toast.makeText(getContext(), R.string.onlyproversion, Toast.LENGTH_SHORT).show();
			else
				flags.setFlag(isAdded, flagToChange);
		} else
			
			flags.setFlag(isAdded, flagToChange);
			

		if (flagToChange == 64)
			// the don't-notify-OK option is only shown while exit notify is set
			options[IDX_RUN_DONT_NOTIFY_OK]
					.setVisibility(flags
							.getFlag(64) ? View.VISIBLE
							: View.GONE);

		// The icon is drawn from the stored bit, not from isAdded, so a refused change shows the
		// unchanged state.
		setImageResource(getFlagIdx(flagToChange),
				flags.getFlag(flagToChange));
	}

	private int getFlagIdx(int idx) {

		// Linear search by flag bit; a bit with no row in the table throws.
		for (int i = 0; i < OTABLE.length; i++)
			if (OTABLE[i][FLG] == idx)
				return i;

		throw new RuntimeException("Unexpected flag " + idx);
	}

	private int getIdIdx(int resid) {
		for (int i = 0; i < OTABLE.length; i++)
			if (OTABLE[i][ID] == resid)
				return i;

		throw new RuntimeException("Unexpected id " + resid);
	}

	final int getLongStringIdx(String res) {
		Context context = getContext();

		// Compares against the localised long labels, ignoring case, because dialog rows only
		// carry their text.
		for (int i = 0; i < OTABLE.length; i++)
			if (res.equalsIgnoreCase(context.getString(OTABLE[i][L_TXT])))
				return i;

		throw new RuntimeException("Unexpected string " + res);
	}

	private void setImageResource(int idx, boolean value) {
		options[idx].setImageResource(OTABLE[idx][DRW], value);
	}

	private void helpOptions() {
		new scriptFlagSelectorDialog(getContext()).show();
	}

	public void setFlags(int flags) {
		// All bits are replaced first, then each row is replayed through setFlag so the icons and
		// the don't-notify-OK visibility match. A bit that setFlag's rules would refuse stays as
		// set here, because a refusal only skips the write. No listener is notified.
		this.flags.set(flags);

		for (int i = 0; i < OTABLE.length; i++)
			setFlag(this.flags.getFlag(OTABLE[i][FLG]), OTABLE[i][FLG]);
	}

	public void onFlagChanged(int flags, boolean value) {
		setFlag(value, flags);
	}

	public void setOnNewFlagsListener(onNewFlagsListener listener) {
		this.listener = listener;
	}

	public int getFlags() {
		return flags.getFlags();
	}

	class scriptFlagSelectorDialog extends FloatingDialogBuilder {

		scriptFlagSelectorDialog(Context context) {

			super(context);

			setTitle(R.string.legend);
			// Checkbox changes already update the flags as they happen, so OK only reports the
			// current bits to the listener.
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if (scriptFlagSelector.this.listener != null)
						scriptFlagSelector.this.listener
								.onNewFlags(scriptFlagSelector.this.flags.getFlags());
				}
			});

			String[] items = new String[OTABLE.length];

			for (int i = 0; i < OTABLE.length; i++)
				items[i] = context.getString(OTABLE[i][L_TXT]);

			iconTextAdapter adapter = new iconTextAdapter(context,
					R.id.item, items);
			setAdapter(adapter, null);
		}

		class iconTextAdapter extends ArrayAdapter implements
				CompoundButton.OnCheckedChangeListener {

			boolean wakeEnable;

			public iconTextAdapter(Context context,
					int textViewResourceId, String[] strings) {
				super(context, textViewResourceId, strings);

				// Read once when the dialog opens; later changes to the preference don't affect
				// this adapter.
				wakeEnable = Preferences.getWakeLockEnabled(context);
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				final Context context = getContext();
				final ViewHolder holder;

				if (convertView == null) {

					holder = new ViewHolder();

					convertView = LayoutInflater.from(context).inflate(
							R.layout.iconcheck_row, parent, false);

					holder.item = (CheckBox) convertView
							.findViewById(R.id.item);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);

					holder.item.setOnCheckedChangeListener(this);
					// The checkbox carries its row's icon as its tag, so onCheckedChanged can
					// redraw that icon.
					holder.item.setTag(holder.icon);
					convertView.setTag(holder);

				} else
					holder = (ViewHolder) convertView.getTag();

				final String item = (String) getItem(position);

				holder.item.setText(item);
				// A recycled row may have been disabled earlier, so every row is re-enabled before
				// the per-row rules below.
				holder.item.setEnabled(true);

				final boolean checked = holder.item.isChecked();
				final int idx = scriptFlagSelector.this.getLongStringIdx(item);

				if (idx == IDX_RUN_DONT_NOTIFY_OK) {
					holder.item.setEnabled(scriptFlagSelector.this.flags.getFlag(64));
				} else if (idx == IDX_RUN_WAKELOCK)
					holder.item.setEnabled(wakeEnable);

				final boolean value = scriptFlagSelector.this.flags
						.getFlag(OTABLE[idx][FLG]);
				final int resid = OTABLE[idx][DRW];

				// setChecked fires onCheckedChanged, which would call setFlag again, so it is
				// called only when the box differs from the stored bit.
				if (checked != value)
					holder.item.setChecked(value);

				scriptOption.setImageViewIcon(holder.icon, resid, value);

				return convertView;
			}

			class ViewHolder {
				CheckBox item;
				ImageView icon;
			}

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				final Context context = getContext();
				final String txt = buttonView.getText().toString();
				int idx = scriptFlagSelector.this.getLongStringIdx(txt);

				if (idx == IDX_EXITNOTIFY) {
					// the don't-notify-OK row follows the exit notify check
					ListView lv = scriptFlagSelectorDialog.this.getListView();

					// Only rows currently on screen are children of the list; a row that is off
					// screen gets its enabled state in getView instead.
					for (int i = 0; i < lv.getChildCount(); i++) {

						View v = lv.getChildAt(i);

						String sval = ((ViewHolder)v.getTag()).item.getText().toString();
						String res = context
								.getString(OTABLE[IDX_RUN_DONT_NOTIFY_OK][L_TXT]);

						if (sval.equals(res) ) {
							((ViewHolder)v.getTag()).item.setEnabled(isChecked);
							break;
						}
					}
				}

				final int flag = OTABLE[idx][FLG];
				final int resid = OTABLE[idx][DRW];

				ImageView icon = (ImageView) buttonView.getTag();

				scriptOption.setImageViewIcon(icon, resid, isChecked);

				// Goes through setFlag, so its per-option rules apply; for example, bit 256 may
				// bring up the install prompt instead of being set.
				scriptFlagSelector.this.onFlagChanged(flag,
						isChecked);

				// Unchecking this row fires this listener again with false, which clears bit 1024
				// through setFlag.
				if (idx == IDX_RUNING && !scriptManagerActivity.isInited(null)) {
					
					// the notify option stays off while the main activity is not initialised
					
					ListView lv = scriptFlagSelectorDialog.this.getListView();

					for (int i = 0; i < lv.getChildCount(); i++) {

						View v = lv.getChildAt(i);

						if (((ViewHolder)v.getTag()).item
								.getText()
								.toString()
								.equals(context
										.getString(OTABLE[IDX_RUNING][L_TXT]))) {
							
							((ViewHolder) v.getTag()).item
									.setChecked(false);
							scriptOption.setImageViewIcon(icon, resid, false);
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Receives the complete flag bit set after a change made by the user.
	 */
	public interface onNewFlagsListener {
		void onNewFlags(int flags);
	}

}
