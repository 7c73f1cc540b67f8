/*
 * Reads the phone number, posts it to ForgotCheck, and moves on only when the reply's state is 1,
 * passing the number to Forgot2 as the extra phoneNumber. The number is copied into the phone
 * field when Next is pressed, so the extra matches what was sent even if the input is edited while
 * the request runs. Each other state maps to its own message and leaves this screen open.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of a forgotten password: the owner's phone number. ForgotCheck sends a check code to
 * it, then Forgot2 takes the code and the new password.
 */
public class Forgot1 extends Activity implements View.OnClickListener, HttpRequest.RequestListener {
	private EditText phoneInput;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot1);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		phoneInput = (EditText) findViewById(R.id.et_phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_next:
			// Trimmed before the check, so a field holding only spaces counts as empty.
			phone = phoneInput.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, R.string.phone_cannot_be_null, 3000).show();
				return;
			}
			HttpRequest request = new HttpRequest(this, 0, true, "ForgotCheck");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("phoneNumber", phone);
			request.setListener(this);
			request.execute(params);
			break;
		}
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			int state = new JSONObject(result).getInt("state");
			// States 1, -3 and -2 each have their own outcome; any other state shows
			// sended_check_code_failed.
			if (state == 1) {
				Intent intent = new Intent(this, Forgot2.class);
				intent.putExtra("phoneNumber", phone);
				startActivity(intent);
			} else if (state == -3) {
				Toast.makeText(this, R.string.sended_check_code_error, 3000).show();
			} else if (state == -2) {
				Toast.makeText(this, R.string.forget_phone_error, 3000).show();
			} else {
				Toast.makeText(this, R.string.sended_check_code_failed, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
