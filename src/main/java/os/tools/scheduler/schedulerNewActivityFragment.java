/*
 * Edits one scheduled task. onViewCreated loads the schedule for the intent's id into Data and
 * fills in defaults when the id is not positive. After each change, updateView redraws the script
 * list, alias and frequency from Data. Clicks and long clicks change Data through dialogs, and a
 * chosen script or file comes back through onActivityResultParent into addScript. Save stores Data
 * and schedules its batch, delete removes both, and either one then finishes. The views bound in
 * onCreateViewSMFragment2 must exist before onViewCreated uses them.
 */
package os.tools.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import os.devwom.smbrowserlibrary.base.ExternalROModifierIface;
import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.tools.filterscript.allScriptsActivitySelector;
import os.tools.filterscript.configScript;
import os.tools.manager.Preferences;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;

public class schedulerNewActivityFragment extends ExternalROModifierIface implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and FileBrowserFragment.launch;
	 * onActivityResultParent switches on them to tell a chosen script from a chosen file.
	 */
	final static private int SCRIPT_SELECTION = 1;
	final static private int FILE_SELECTION = 2;
	private final schedulerNewActivity activity;
	CheckBox actived;
	ListView scripts;
	TextView frequencyText;
	TextView nameText;
	/**
	 * The schedule being edited; the handlers change it and then call updateView so the screen
	 * follows it.
	 */
	schedule Data;

	schedulerNewActivityFragment(schedulerNewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.schedulernew);
		findViewById(R.id.addscript).setOnClickListener(this);
		findViewById(R.id.addfile).setOnClickListener(this);
		findViewById(R.id.deleteschedule).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.LLayoutFrequency).setOnClickListener(this);
		findViewById(R.id.LLayoutAlias).setOnClickListener(this);
		findViewById(R.id.LLayoutFrequency).setFocusable(true);
		findViewById(R.id.LLayoutAlias).setFocusable(true);
		scripts = (ListView) findViewById(R.id.scripts);
		nameText = (TextView) findViewById(R.id.name);
		actived = (CheckBox) findViewById(R.id.actived);
		frequencyText = (TextView) findViewById(R.id.frequency);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(activity.getTitle());
		// A missing extra yields -1, which the check below treats like any non-positive id: as a
		// new task.
		long id = getIntent().getLongExtra("id", -1);
		Data = schedulerDB.getSchedule(activity, id);
		// New task: active, running from 00:00 to 23:59 in all twelve months, with the delete
		// button disabled.
		if (id <= 0) {
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			setTitle(R.string.newtask);
			findViewById(R.id.deleteschedule).setEnabled(false);
			Data.setActivated(true);
			Data.setHourMinuteStart(0, 0);
			Data.setHourMinuteStop(23, 59);
			for (int m = 0; m < 12; m++)
				Data.setEnabledDayMonth(m, true);
		} else {
			setTitle(R.string.modifytask);
		}
		// Only the checkbox is set here; its state goes back into Data only when save is pressed.
		actived.setChecked(Data.isActivated());
		setActions();
		updateView();
	}

	/**
	 * Builds a fresh ScriptsAdapter over Data.getScripts() on every call, so script changes show
	 * after the next call.
	 */
	final void updateView() {
		ScriptsAdapter a = new ScriptsAdapter(this, activity, android.R.layout.simple_list_item_1, Data.getScripts());
		scripts.setAdapter(a);
		String name = Data.getAlias();
		// A null or empty alias shows as the placeholder "<>" instead of a blank row.
		if (name != null && name.length() > 0) {
			nameText.setText(name);
		} else {
			nameText.setText("<>");
		}
		frequencyText.setText(Data.getRepeatStr(activity));
	}

	@Override
	public boolean parseIntent(Intent intent) {
		// Accepts every intent; the id is read later, in onViewCreated.
		return true;
	}

	private void setActions() {
		scripts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

				final schedule.scriptIdPair item = (schedule.scriptIdPair) parent.getAdapter().getItem((int) id);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the item array built below, where 0 is delete
						// and 1 is configuration, so the two must keep the same order.
						switch (which) {
						case 0:
							Data.deleteScript(item.id);
							updateView();
							break;
						case 1:
							configScript s = item.getScript(activity);
							if (s != null) {
								scriptDialog pdialog = new scriptDialog(schedulerNewActivityFragment.this, s);
								pdialog.show();
								// Once the script's settings dialog closes, the schedule's scripts
								// are written back with updateScripts and the list is redrawn.
								pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									public void onDismiss(DialogInterface dialog) {
										schedulerDB.updateScripts(activity, Data);
										updateView();
									}

								});
							}
							break;
						}
					}
				};
				builder.setItems(new String[] { activity.getString(R.string.delete),
						activity.getString(R.string.configuration) }, actionListener);
				builder.show();
				return true;
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save:
			// The checkbox value is applied only now, and Data is stored before scheduleBatch runs
			// with false; then the screen closes.
			Data.setActivated(actived.isChecked());
			Data.save(activity);
			Data.scheduleBatch(activity, false);
			finish();
			break;
		case R.id.LLayoutFrequency:
			// The dialog starts from the current frequency; Data changes only when OK is pressed.
			new frequencyDialog(activity, Data.getFrequencyObj(), Data.getName().toString()) {
				@Override
				protected void onOkPressed(schFrequency f) {
					Data.setFrequency(f);
					updateView();
				}
			}.show();
			break;
		case R.id.LLayoutAlias:
			InputDialog in = new InputDialog(this, R.string.name, R.string.newalias) {
				@Override
				protected boolean OnOKAction(String result) {
					// A null or empty result is stored as an empty alias, which updateView shows
					// as "<>".
					if (result != null && result.length() > 0) {
						Data.setAlias(result);
					} else {
						Data.setAlias("");
					}
					updateView();
					return true;
				}
			};
			in.setText(Data.getAlias());
			in.show();
			break;
		case R.id.deleteschedule:
			// Removes the stored schedule, then its batch, before closing.
			schedulerDB.deleteSchedule(activity, Data);
			Data.deleteBatch(activity);
			finish();
			break;
		case R.id.addscript:
			addScript();
			break;
		case R.id.addfile:
			// The chosen file comes back in onActivityResultParent under FILE_SELECTION.
			FileBrowserFragment.launch(this, FILE_SELECTION, Preferences.getBaseDir(), true, true,
					false, null);
			break;
		}
	}

	protected void addScript() {
		Intent intent = new Intent(activity, allScriptsActivitySelector.class);
		startActivityForResult(intent, SCRIPT_SELECTION);
	}

	/**
	 * Appends a script to the list the current adapter was built from and ignores ids of zero or
	 * less, such as the -1 default of a missing extra.
	 */
	protected void addScript(long id, String alias) {
		if (id > 0) {
			ArrayAdapter a = (ArrayAdapter) scripts.getAdapter();
			// a script already in the list is not added twice
			boolean found = false;
			for (int i = 0; i < a.getCount(); i++) {
				schedule.scriptIdPair p = (schedule.scriptIdPair) a.getItem(i);
				if (p.id == id) {
					found = true;
					break;
				}
			}
			if (!found) {
				// ArrayAdapter.add goes into the list the adapter wraps; updateView then rebuilds
				// the adapter from Data.getScripts().
				a.add(new schedule.scriptIdPair(id, alias));
				updateView();
			}
		}
	}

	@Override
	protected void onActivityResultParent(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SCRIPT_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				// A result without an id gives -1, which addScript ignores.
				addScript(data.getLongExtra("id", -1), data.getStringExtra("alias"));
			}
			break;
		case FILE_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				// The file opens in a script dialog whose run button is relabelled to use; running
				// it saves the script and adds it to this schedule only if the save succeeds.
				String file = data.getData().getPath();
				scriptDialog s = new scriptDialog(this, file) {
					@Override
					protected void onCreate(Bundle savedInstanceState) {
						super.onCreate(savedInstanceState);
						run.setText(R.string.use);
					}

					@Override
					protected void run() {
						if (save()) {
							// Here data is the dialog's own member, not the Intent parameter,
							// since it supplies getId and getAlias.
							addScript(data.getId(), data.getAlias());
						}
					}
				};
				s.show();
			}
			break;
		default:
			// Any other request code goes to the parent handler.
			super.onActivityResultParent(requestCode, resultCode, data);
			break;
		}
	}

}
