/*
 * The range lives in two Calendar fields that both start as the current time, after which start is
 * moved back to midnight. pickTime edits one of them in place through two chained dialogs, and
 * showTimes redraws both buttons after each change. query refuses an end earlier than the start,
 * then posts both bounds in the same text form the buttons show. The reply is put in
 * AccountStore.historyJson rather than in the intent before the playback screen opens.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Picks a time range (today from 00:00 to now unless changed), fetches the device's track in it
 * and opens DeviceHistoryViewG to play it back.
 */
public class DeviceHistory extends Activity implements HttpRequest.RequestListener {
	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();
	private Button startButton;
	private Button endButton;
	/**
	 * One 24-hour pattern serves both the button labels and the request, so what is shown is
	 * exactly what is sent.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);
		// Example: opened at 14:15:40, start becomes today 00:00:00 and end stays today 14:15:40.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		startButton = (Button) findViewById(R.id.button_start);
		endButton = (Button) findViewById(R.id.button_end);
		showTimes();
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(start);
			}
		});
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(end);
			}
		});
		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query();
			}
		});
	}

	private void showTimes() {
		startButton.setText(format.format(start.getTime()));
		endButton.setText(format.format(end.getTime()));
	}

	/** A date dialog, then a time dialog; each sets its part of time. */
	private void pickTime(final Calendar time) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Changes only the date and keeps the time of day; showTimes here makes the new
				// date show even if the time dialog is then cancelled.
				time.set(year, month, day);
				showTimes();
				new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Seconds are not touched, so an end set to 14:30 on a screen opened at
						// 14:15:40 reads 14:30:40.
						time.set(Calendar.HOUR_OF_DAY, hour);
						time.set(Calendar.MINUTE, minute);
						showTimes();
					}
				}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
			}
		}, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void query() {
		// Equal times pass; only an end strictly earlier than the start is refused.
		if (end.before(start)) {
			Toast.makeText(this, R.string.end_before_start, Toast.LENGTH_SHORT).show();
			return;
		}
		HttpRequest request = new HttpRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		params.put("Start", format.format(start.getTime()));
		params.put("End", format.format(end.getTime()));
		// Sent as stored, an empty string if no time zone was ever saved.
		params.put("TimeZones", AccountStore.getInstance(this).getTimeZone());
		request.setListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		// DeviceHistoryViewG reads the reply from this static field, so the intent carries no
		// extras.
		AccountStore.historyJson = result;
		Intent intent = new Intent();
		intent.setClass(this, DeviceHistoryViewG.class);
		startActivity(intent);
	}
}
