/*
 * Modal editor for a schFrequency. The constructor copies the start time, the stop time, and
 * either the day of month or the repeat minutes into the m* fields. onCreate binds the views and
 * preloads the weekday or month checkboxes. setActions wires listeners that change those fields
 * and call updateView to redraw. The radio group picks monthly or daily mode and is read back
 * through isMontly, so the views must exist before either runs. OK writes the fields and the
 * active mode's checkboxes back into the same frequency object, passes it to onOkPressed, then
 * dismisses; Cancel only dismisses.
 */
package os.tools.scheduler;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import os.tools.filterscript.configScript;
import os.tools.scriptmanager.R;
import os.tools.utils.onRepetableButtonListener;

/**
 * Edits a schFrequency object returned on onOkPressed
 * 
 */
public abstract class frequencyDialog extends Dialog {

	schFrequency frequency;
	Activity parent;
	String selectedTitle;

	/**
	 * must be called within the UI thread
	 * 
	 * @param parent
	 * @param frequency
	 * @param selectedTitle
	 */
	public frequencyDialog(Activity parent, schFrequency frequency,
			String selectedTitle) {
		super(parent);
		this.frequency = frequency;
		this.selectedTitle = selectedTitle;
		this.parent = parent;

		mStartHour = frequency.getStartTimeHour();
		mStartMinute = frequency.getStartTimeMinute();
		mStopHour = frequency.getStopTimeHour();
		mStopMinute = frequency.getStopTimeMinute();
		// Both mode-specific values get defaults, so switching modes in the dialog starts from day
		// 1 or from a 0-minute repeat rather than from the other mode's value.
		this.mRepeatMinutes = 0;
		this.mDay = 1;
		if (frequency.isMonthly()) {
			this.mDay = frequency.getDay();
		} else {
			this.mRepeatMinutes = frequency.getRepeatMinutes();
		}
	}

	/**
	 * Reads the radio group, so it only works once onCreate has bound selectFreq.
	 */
	final boolean isMontly() {
		return selectFreq.getCheckedRadioButtonId() == R.id.monthly;
	}

	/**
	 * Recomputes every label and panel from the m* fields and the checked radio button; each edit
	 * path calls it afterwards.
	 */
	final void updateView() {
		int starttime = mStartHour * 60 + mStartMinute;
		int stoptime = mStopHour * 60 + mStopMinute;

		// Times are compared as minutes since midnight, and a stop of 00:00 is exempt. For
		// example, start 10:30 (630) with stop 09:00 (540) shows the toast and resets the stop to
		// 00:00.
		if (stoptime != 0 && stoptime < starttime) {
			// An end time before the start time is reported, then reset to 00:00.
			Toast.makeText(
					parent,
					parent.getString(
							R.string.invalidendtime,
							schFrequency.getStrTime(mStartHour, mStartMinute)
									+ " > "
									+ schFrequency.getStrTime(mStopHour,
											mStopMinute)), Toast.LENGTH_SHORT)
					.show();
			mStopHour = mStopMinute = 0;
		}

		timeText.setText(schFrequency.getStrTime(mStartHour, mStartMinute));
		untilText.setText(schFrequency.getStrTime(mStopHour, mStopMinute));
		if (isMontly()) {
			dayminutes.setText(schFrequency.getStrDay(mDay));
		} else {
			// The stop time only matters when the task repeats, so it is disabled while the repeat
			// interval is 0.
			untilView.setEnabled(mRepeatMinutes != 0);
			untilText.setEnabled(mRepeatMinutes != 0);

			dayminutes.setText(schFrequency.getStrTime(mRepeatMinutes));
		}

		if (isMontly()) {
			days.setVisibility(View.GONE);
			months.setVisibility(View.VISIBLE);
			selectFreq.check(R.id.monthly);
			dayminutestitle.setText(R.string.day);
			untilView.setVisibility(View.GONE);
		} else {
			days.setVisibility(View.VISIBLE);
			months.setVisibility(View.GONE);
			selectFreq.check(R.id.daily);
			dayminutestitle.setText(R.string.runeach);
			untilView.setVisibility(View.VISIBLE);
		}

	}

	TextView title;

	CheckBox[] cbDays = new CheckBox[7];
	CheckBox[] cbMonths = new CheckBox[12];

	configScript data;
	RadioGroup selectFreq;
	CheckBox runAtBoot;
	CheckBox runAsRoot;
	CheckBox runAtNetwork;
	CheckBox favorite;

	Button ok;
	Button cancel;
	Button plus;
	Button minus;

	TextView timeText;
	TextView untilText;
	TextView dayminutestitle;
	TextView dayminutes;

	View days;
	View months;
	View timeView;
	View untilView;

	/**
	 * Working copies edited by the pickers and the plus/minus buttons; the add methods keep mDay
	 * within 1..28 and mRepeatMinutes within 0..1439.
	 */
	int mStartHour, mStartMinute, mStopHour, mStopMinute, mDay, mRepeatMinutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = parent.getLayoutInflater();
		setContentView(inflater.inflate(R.layout.schfrequencydialog,
				null));
		// -1 is MATCH_PARENT, so the dialog fills the window in both directions.
		getWindow().setLayout(-1, -1);

		title = (TextView) findViewById(R.id.title);

		final HorizontalScrollView view = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
		view.setHorizontalScrollBarEnabled(false);
		// The scroll is posted so it runs after layout, once the scroll view knows its content
		// width.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});

		timeView = findViewById(R.id.LLayoutTime);

		timeView.setFocusable(true);
		timeText = (TextView) findViewById(R.id.time);
		untilView = findViewById(R.id.LLayoutStopTime);
		untilView.setFocusable(true);
		untilText = (TextView) findViewById(R.id.until);
		dayminutes = (TextView) findViewById(R.id.dayminutes);

		title.setText(selectedTitle);

		days = findViewById(R.id.days);
		cbDays[0] = (CheckBox) findViewById(R.id.monday);
		cbDays[1] = (CheckBox) findViewById(R.id.tuesday);
		cbDays[2] = (CheckBox) findViewById(R.id.wednesday);
		cbDays[3] = (CheckBox) findViewById(R.id.thursday);
		cbDays[4] = (CheckBox) findViewById(R.id.friday);
		cbDays[5] = (CheckBox) findViewById(R.id.saturday);
		cbDays[6] = (CheckBox) findViewById(R.id.sunday);

		months = findViewById(R.id.months);
		cbMonths[0] = (CheckBox) findViewById(R.id.january);
		cbMonths[1] = (CheckBox) findViewById(R.id.february);
		cbMonths[2] = (CheckBox) findViewById(R.id.march);
		cbMonths[3] = (CheckBox) findViewById(R.id.april);
		cbMonths[4] = (CheckBox) findViewById(R.id.may);
		cbMonths[5] = (CheckBox) findViewById(R.id.june);
		cbMonths[6] = (CheckBox) findViewById(R.id.july);
		cbMonths[7] = (CheckBox) findViewById(R.id.august);
		cbMonths[8] = (CheckBox) findViewById(R.id.september);
		cbMonths[9] = (CheckBox) findViewById(R.id.october);
		cbMonths[10] = (CheckBox) findViewById(R.id.november);
		cbMonths[11] = (CheckBox) findViewById(R.id.december);

		selectFreq = (RadioGroup) findViewById(R.id.freqgroup);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		plus = (Button) findViewById(R.id.plus);
		minus = (Button) findViewById(R.id.minus);
		dayminutestitle = (TextView) findViewById(R.id.dayminutestitle);

		// getEnabledDayMonth is indexed by month (0..11) in monthly mode and by weekday from
		// Monday (0..6) in daily mode. The set not in use is fully checked, so it starts all
		// enabled if the user switches mode.
		if (frequency.isMonthly()) {
			selectFreq.check(R.id.monthly);
			for (int i = 0; i < cbDays.length; i++) {
				cbDays[i].setChecked(true);
			}
			for (int i = 0; i < cbMonths.length; i++) {
				cbMonths[i].setChecked(frequency.getEnabledDayMonth(i));
			}
		} else {

			selectFreq.check(R.id.daily);
			for (int i = 0; i < cbDays.length; i++) {
				cbDays[i].setChecked(frequency.getEnabledDayMonth(i));
			}
			for (int i = 0; i < cbMonths.length; i++) {
				cbMonths[i].setChecked(true);
			}
		}

		// Listeners are attached before the first updateView, which needs every view found above.
		setActions();
		updateView();

	}

	private void setActions() {
		selectFreq.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateView();
			}
		});

		timeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new TimePickerDialog(parent, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						mStartHour = hourOfDay;
						mStartMinute = minute;
						updateView();
					}
				}, mStartHour, mStartMinute, true).show();

			}
		});

		untilView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new TimePickerDialog(parent, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						mStopHour = hourOfDay;
						mStopMinute = minute;
						updateView();
					}
				}, mStopHour, mStopMinute, true).show();

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				frequencyDialog.this.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// FIXME: this changes the frequency object given
				frequency.setHourMinuteStart(mStartHour, mStartMinute);
				frequency.setHourMinuteStop(mStopHour, mStopMinute);
				frequency
						.setFreq(selectFreq.getCheckedRadioButtonId() == R.id.monthly);

				// Only the active mode's checkboxes are saved, through the same index space that
				// onCreate read from.
				if (isMontly()) {
					frequency.setDay(mDay);
					for (int i = 0; i < cbMonths.length; i++) {
						frequency.setEnabledDayMonth(i, cbMonths[i].isChecked());
					}
				} else {
					frequency.setRepeatMinutes(mRepeatMinutes);

					for (int i = 0; i < cbDays.length; i++) {
						frequency.setEnabledDayMonth(i, cbDays[i].isChecked());
					}
				}

				onOkPressed(frequency);
				frequencyDialog.this.dismiss();
			}

		});

		// A single listener serves both buttons. onRepeat tells them apart by comparing the view
		// with plus, then steps the day in monthly mode or the repeat minutes otherwise.
		onRepetableButtonListener onMinusPlusChanged = new onRepetableButtonListener(
				500, true) {

			public void onRepeat(View v) {
				int side = v.equals(plus) ? 1 : -1;
				if (isMontly()) {
					addToDay(side);
				} else {
					addToRepeatMinutes(side);
				}
				updateView();
			}
		};

		plus.setOnTouchListener(onMinusPlusChanged);
		minus.setOnTouchListener(onMinusPlusChanged);

	}

	/**
	 * Steps by one minute and wraps within a day. Java's % keeps the sign, so 0 minus 1 gives -1 %
	 * 1440 = -1, which the loop lifts to 1439; 1439 plus 1 gives 1440 % 1440 = 0.
	 */
	protected void addToRepeatMinutes(int side) {
		mRepeatMinutes += side;
		mRepeatMinutes = mRepeatMinutes % (24 * 60);
		while (mRepeatMinutes < 0) {
			mRepeatMinutes += 24 * 60;
		}

	}

	/**
	 * Shifts to 0-based, wraps modulo 28, then shifts back, so days run 1..28. Day 28 plus 1
	 * becomes 27+1=28, then 28%28=0, then 1; day 1 minus 1 becomes 0-1=-1, lifted to 27, then 28.
	 */
	final void addToDay(int side) {
		mDay--;// correct day for manage all
		mDay += side;
		mDay = mDay % 28;
		while (mDay < 0) {
			mDay += 28;
		}
		mDay++; // correct day to normal incresed
	}

	/**
	 * called when ok has been pressed
	 * 
	 * @param frequency the edited frequency
	 */
	protected abstract void onOkPressed(schFrequency frequency);

}
