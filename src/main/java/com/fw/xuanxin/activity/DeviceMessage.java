package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.fw.xuanxin.R;

public class DeviceMessage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
	}
}
