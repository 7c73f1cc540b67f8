/*
 * Runs the second step of a password reset for the phone number passed in the launching intent. It
 * can ask the server ("ForgotCheck") for a verification code and can submit the code with a new
 * password ("Forgot"). Both replies come back through onResponse, which tells them apart by their
 * request codes. A 60-second CodeCountDownTimer locks the get-code button when the screen opens
 * and after each successful code request, showing the seconds left. The codeTimer field holds the
 * latest timer so that onDestroy can cancel it. Any touch outside the focused EditText hides the
 * soft keyboard.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgot2 extends Activity implements View.OnClickListener,HttpRequest.RequestListener{

	
	private Button codeButton;
	private EditText codeInput;
	private CodeCountDownTimer codeTimer;
	
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	
	/**
	 * onResponse compares each reply's request code against these two values to pick its branch,
	 * so they must stay distinct.
	 */
	private int resetRequestCode = 1;
	private int sendCodeRequestCode = 0;
	private Forgot2 activity;
	String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.forgot2);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		codeButton = (Button) findViewById(R.id.btn_get_code);
		codeButton.setOnClickListener(this);
		codeInput = (EditText) findViewById(R.id.et_code);
		// The phone number comes only from the intent extra and is never typed on this screen, so
		// a missing extra leaves it null.
		phone = getIntent().getStringExtra("phoneNumber");
		// The screen opens with the button already locked, as if a code had just been sent.
		codeTimer = new CodeCountDownTimer(60*1000, 1000);
		codeTimer.start();
		passwordInput = (EditText) findViewById(R.id.et_pwd);
		confirmPasswordInput = (EditText) findViewById(R.id.et_pwds);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_next:
			submitReset();
			break;
		case R.id.btn_get_code:
			requestCode();
			break;
		}
	}


	private void requestCode() {
		// With no phone number, tapping the button does nothing and shows no message.
		if(TextUtils.isEmpty(phone)){
			return;
		}
		HttpRequest req = new HttpRequest(this, sendCodeRequestCode, true, "ForgotCheck");
		HashMap<String, Object> p=new HashMap<String, Object>();
		p.put("phoneNumber", phone);
		req.setListener(this);
		req.execute(p);
	}


	private void submitReset() {
		// All three fields are trimmed, so the password that is sent has no leading or trailing
		// spaces.
		String code = codeInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		String confirmPassword = confirmPasswordInput.getText().toString().trim();
		
		if(TextUtils.isEmpty(code)){
			Toast.makeText(this, R.string.pleaseInputCode, 3000).show();
			return;
		}
		
		if(TextUtils.isEmpty(password)){
			Toast.makeText(this, R.string.new_password_cannot_be_empty, 3000).show();
			return;
		}else if(TextUtils.isEmpty(confirmPassword)){
			Toast.makeText(this, R.string.confirm_password_error, 3000).show();
			return;
		}else if(!password.equals(confirmPassword)){
			Toast.makeText(this, R.string.confirm_password_error, 3000).show();
			return;
		}
		
		HttpRequest req = new HttpRequest(this, resetRequestCode, true, "Forgot");
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("phoneNumber", phone);
		p.put("checkNumber", code);
		p.put("passWord", password);
		req.setListener(this);
		req.execute(p);
	}


	@Override
	public void onResponse(String api, final int requestCode, String response) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (requestCode == sendCodeRequestCode) {
				// A missing or non-numeric "state" throws JSONException, which shows getdataerror.
				int state = json.getInt("state");
				if (state == 1) {
					// The button can only be tapped once the earlier timer has finished, so
					// replacing the field here does not leave a running timer that onDestroy
					// cannot cancel.
					codeTimer = new CodeCountDownTimer(60*1000, 1000);
					codeTimer.start();
				}else if(state == -3){
					Toast.makeText(this, R.string.sended_check_code_error, 3000).show();
				}else if(state == -2){
					Toast.makeText(this, R.string.forget_phone_error, 3000).show();
				}
				else {
					Toast.makeText(this, R.string.sended_check_code_failed, 3000).show();
				}
			}else if (requestCode == resetRequestCode) {
				int state = json.getInt("state");
				if (state == 1) {
					Toast.makeText(this, R.string.change_password_success, 3000).show();
					// The screen closes only on state 1. Every other state keeps the user here to
					// retry.
					finish();
				}else if(state == -3){
					Toast.makeText(this, R.string.check_code_expired, 3000).show();
				}else if(state == -4){
					Toast.makeText(this, R.string.check_code_error, 3000).show();
				}
				else {
					Toast.makeText(this, R.string.change_password_fail, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The lock timer would otherwise keep updating this screen's button after it is gone.
		codeTimer.cancel();
		super.onDestroy();
	}
	
	class CodeCountDownTimer extends CountDownTimer {
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// The constructor locks the button straight away, so creating a timer disables the
			// button even before start() is called.
			codeButton.setClickable(false);
			codeButton.setFocusable(false);
		}

		@Override
		public void onFinish() {
			codeButton.setText(activity.getResources().getString(R.string.getCode));
			codeButton.setClickable(true);
			codeButton.setFocusable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
			// Integer division drops the fraction. For example, 58600 ms left shows 58, followed
			// by the "second" string.
			codeButton.setText(activity.getResources().getString(R.string.getCode)+"("+millisUntilFinished/1000+activity.getResources().getString(R.string.second)+")");
		}
		
	}

	// Hides the soft keyboard when a touch lands outside the focused EditText
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // A down event still goes through the normal dispatch after the keyboard is hidden, so
            // the touch also reaches its target.
            return super.dispatchTouchEvent(ev);
        }
        // Other actions take the window-then-onTouchEvent path themselves instead of calling
        // super.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
	}
	
	public boolean isTouchOutsideEditText(View v, MotionEvent ev) {
		// A null or non-EditText focus returns false, so the keyboard is left alone. A true result
		// therefore also means v is not null.
		if (v != null && v instanceof EditText) {
            int[] leftTop = { 0, 0 };
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge counts as outside. The
            // bounds come from getLocationInWindow, so they are window coordinates.
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                return false;
            }
            return true;
		}
		return false;
	}
}
