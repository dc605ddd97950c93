/*
 * Lets the user pick a time and a date on two tabs, from today up to a configured number of days
 * ahead, starting from an epoch-millisecond Long initial value. Every change to either picker runs
 * checkTimePicker, which raises a past time on today's date to the current time, and then
 * refreshes the title. Select reports the chosen moment in milliseconds, Clear reports -1, and any
 * other button reports a cancel. Each report is skipped when no result callback is set, and the
 * dialog is dismissed in all three cases.
 */
package org.talnotia.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prilevel.androidtools.holder.DateTimeHolder;

import org.talnotia.Configs;
import org.talnotia.R;

public class DateTimePickerDialog extends MainDialog {

	private static final String TAG_DATE="date";
	private static final String TAG_TIME="time";

	private ButtonClickListener _buttonClickListener;
	private DatePicker _datePicker;
	private TimePicker _timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so that it exists before onCreateDialog reaches createView, which
		// registers it with the params.
		_buttonClickListener=new ButtonClickListener();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder result=createDialog();

		if (getDialogParams()!=null) {
			result.setView(createView());
		}
		return result.create();
	}

	private View createView() {
		// The five-argument overload adds a neutral button between Select and Cancel, used here as
		// Clear.
		View result=createView(R.layout.dialog_date_time_picker, R.string.select, R.string.clear, R.string.cancel, R.drawable.ic_dialog_select_time);
		getDialogParams().setOnClickListener(_buttonClickListener);
		TabHost tabHost=result.findViewById(R.id.tab_host);
		// A TabHost obtained with findViewById needs setup() before any tab is added. The time tab
		// is added first, so it is the one shown initially.
		tabHost.setup();
		TabHost.TabSpec timeTabSpec=tabHost.newTabSpec(TAG_TIME);
		timeTabSpec.setIndicator(getTabIndicator(R.string.time));
		timeTabSpec.setContent(R.id.time_content);
		tabHost.addTab(timeTabSpec);

		TabHost.TabSpec dateTabSpec=tabHost.newTabSpec(TAG_DATE);
		dateTabSpec.setIndicator(getTabIndicator(R.string.date));
		dateTabSpec.setContent(R.id.date_content);
		tabHost.addTab(dateTabSpec);

		// The initial value must be a Long holding epoch milliseconds.
		DateTimeHolder selectedDateTime=new DateTimeHolder(((Long)getDialogParams().getInitValue()).longValue());

		_datePicker=result.findViewById(R.id.date_picker);
		_timePicker=result.findViewById(R.id.time_picker);

		_timePicker.setIs24HourView(true);
		_datePicker.setMinDate(System.currentTimeMillis()-1000);
		// The upper bound is now plus the configured days in milliseconds; for example, 7 days
		// adds 7*86,400,000 = 604,800,000 ms.
		_datePicker.setMaxDate(System.currentTimeMillis()+Configs.getInstance().getMaxPriorOrderDays()*24*60*60*1000);

		// init sets the starting date and attaches the date listener in the same call.
		_datePicker.init(selectedDateTime.getYear(), selectedDateTime.getMonthOfYear(), selectedDateTime.getDayOfMonth(), new CustomOnDateChangedListener());
		_timePicker.setCurrentHour(selectedDateTime.getHourOfDay());
		_timePicker.setCurrentMinute(selectedDateTime.getMinuteOfHour());
		// The time listener is attached after the starting hour and minute are set.
		_timePicker.setOnTimeChangedListener(new CustomOnTimeChangedListener());

		// Shows the starting selection in the title straight away, before any change event.
		setTitle();

		return result;
	}

	private View getTabIndicator(int resourceId) {
		View result=LayoutInflater.from(getContext()).inflate(R.layout.tab, null);
		((TextView)result.findViewById(R.id.textView)).setText(resourceId);
		return result;
	}

	/**
	 * Produces the time string, a space, then the date template filled with the formatted date and
	 * an empty second argument.
	 */
	private String getTitle(long dateTime) {
		DateTimeHolder currentDate=new DateTimeHolder(dateTime);
		return currentDate.getTimeString()+" "+getString(R.string.template_date_time, currentDate.getDateFormattedString(), "");
	}

	private void setTitle() {
		// Rebuilds epoch milliseconds from the current picker fields, so the title always follows
		// the pickers rather than the initial value.
		setTitle(getTitle(new DateTimeHolder(_datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth(), _timePicker.getCurrentHour(), _timePicker.getCurrentMinute()).getCalendar().getTimeInMillis()));
	}

	// Moves the time picker forward to now when today's date is selected with a time in the past
	private void checkTimePicker(TimePicker timePicker, DatePicker datePicker) {
		DateTimeHolder currentDateTime=new DateTimeHolder(System.currentTimeMillis());
		// Runs only when the picked date is today. For example, at 14:30 a picked 14:10 has an
		// equal hour and an earlier minute, so it becomes 14:30; a picked 15:00 is left unchanged.
		if (datePicker.getYear()==currentDateTime.getYear() && datePicker.getMonth()==currentDateTime.getMonthOfYear() && datePicker.getDayOfMonth()==currentDateTime.getDayOfMonth()) {
			if (currentDateTime.getHourOfDay()>(timePicker.getCurrentHour()) || (currentDateTime.getHourOfDay()==_timePicker.getCurrentHour() && currentDateTime.getMinuteOfHour()>_timePicker.getCurrentMinute())) {
				timePicker.setCurrentHour(currentDateTime.getHourOfDay());
				timePicker.setCurrentMinute(currentDateTime.getMinuteOfHour());
			}
		}
	}

	private class ButtonClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Checked again at commit time because minutes may have passed since the last
					// change, which can turn an earlier valid time into a past one.
					checkTimePicker(_timePicker, _datePicker);
					DateTimeHolder selectedDateTime =new DateTimeHolder(_datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth(), _timePicker.getCurrentHour(), _timePicker.getCurrentMinute());
					if (getDialogParams().getOnDialogResult()!=null) {
						getDialogParams().getOnDialogResult().showResult(getMode(), selectedDateTime.getCalendar().getTimeInMillis());
					}
					dismiss();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					// -1 marks a cleared time
					if (getDialogParams().getOnDialogResult()!=null) {
						getDialogParams().getOnDialogResult().showResult(getMode(), -1L);
					}
					dismiss();
					break;
				default:
					// Covers the negative button and any other code, reported as a cancel rather
					// than a result.
					if (getDialogParams().getOnDialogResult()!=null) {
						getDialogParams().getOnDialogResult().cancel(getMode());
					}
					dismiss();
					break;
			}
		}
	}

	private class CustomOnTimeChangedListener implements TimePicker.OnTimeChangedListener {

		@Override
		public void onTimeChanged(TimePicker timePicker, int hour, int minutes) {
			// Reads both pickers directly instead of the callback arguments, because the check
			// needs the date as well.
			checkTimePicker(_timePicker, _datePicker);
			setTitle();
		}
	}

	private class CustomOnDateChangedListener implements DatePicker.OnDateChangedListener {

		@Override
		public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			checkTimePicker(_timePicker, _datePicker);
			setTitle();
		}
	}
}
