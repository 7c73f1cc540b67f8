/*
 * Binds three checkboxes to the alert, sound and vibrate switches in AccountStore. Each box is set
 * from the stored value before its listener is attached, so those first setChecked calls write
 * nothing back; after that every tap is saved at once, with no save button.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fw.util.AccountStore;
import com.fw.xuanxin.R;

/**
 * Whether warnings are notified at all, and with sound and vibration; the Alert service reads
 * the flags from AccountStore.
 */
public class AlarmSet extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		CheckBox alertBox = (CheckBox) findViewById(R.id.checkBox_alert);
		CheckBox soundBox = (CheckBox) findViewById(R.id.checkBox_sound);
		CheckBox vibrateBox = (CheckBox) findViewById(R.id.checkBox_vibrate);
		// Values never saved read as true, so on first open all three boxes are checked.
		alertBox.setChecked(AccountStore.getInstance(this).isAlertEnabled());
		soundBox.setChecked(AccountStore.getInstance(this).isSoundEnabled());
		vibrateBox.setChecked(AccountStore.getInstance(this).isVibrateEnabled());
		// Each switch is saved on its own, so sound and vibrate keep their values while alert is
		// off.
		alertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				AccountStore.getInstance(AlarmSet.this).setAlertEnabled(checked);
			}
		});
		soundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				AccountStore.getInstance(AlarmSet.this).setSoundEnabled(checked);
			}
		});
		vibrateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				AccountStore.getInstance(AlarmSet.this).setVibrateEnabled(checked);
			}
		});
	}
}
