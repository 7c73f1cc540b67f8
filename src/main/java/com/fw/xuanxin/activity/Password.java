/*
 * Changes the password for the logged-in account. The save handler checks the three inputs in
 * order and shows a toast for the first failed check. If all pass, it sends "UpdateUserPass" or
 * "UpdateDevicePass" depending on the login type stored in AccountStore. A reply of 1 means
 * success: the stored password is updated when "remember" is on, and the screen closes. Any other
 * reply shows a failure toast.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

public class Password extends Activity implements HttpRequest.RequestListener {
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		oldPasswordInput = (EditText)findViewById(R.id.editText_password);
		newPasswordInput = (EditText)findViewById(R.id.editText_newpassword);
		confirmPasswordInput = (EditText)findViewById(R.id.editText_newpassword2);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Password.this.finish();
			}
			
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// All inputs are trimmed before checking. The new password needs at least 6
				// characters after trimming, so "abc12" fails the length check. The confirmation
				// must match the new password exactly.
				if (oldPasswordInput.getText().toString().trim().length() == 0)
				{
					Toast.makeText(Password.this, R.string.old_password_cannot_be_empty, 3000).show();
				}
				else if (newPasswordInput.getText().toString().trim().length() == 0)
				{
					Toast.makeText(Password.this, R.string.new_password_cannot_be_empty, 3000).show();
				}
				else if (newPasswordInput.getText().toString().trim().length() < 6)
				{
					Toast.makeText(Password.this, R.string.new_password_length_error, 3000).show();
				}
				else if (!confirmPasswordInput.getText().toString().trim().equals(newPasswordInput.getText().toString().trim()))
				{
					Toast.makeText(Password.this, R.string.confirm_password_error, 3000).show();
				}
				else	// can request
				{
					
					// A login type of 0 sends the user ID. Any other value sends the device ID.
					// Both branches send the same trimmed old and new passwords.
					if (AccountStore.getInstance(Password.this)
							.getLoginType() == 0) // user account
					{
						HttpRequest request = new HttpRequest(Password.this, 0, true, "UpdateUserPass"); 
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("UserID", AccountStore.getInstance(Password.this).getUserId());
						params.put("OldPass", oldPasswordInput.getText().toString().trim());
						params.put("NewPass", newPasswordInput.getText().toString().trim());
						request.setListener(Password.this);
						request.execute(params);
					}
					else	// device account
					{
						HttpRequest request = new HttpRequest(Password.this, 0, true, "UpdateDevicePass"); 
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("DeviceID", AccountStore.getInstance(Password.this).getDeviceId());
						params.put("OldPass", oldPasswordInput.getText().toString().trim());
						params.put("NewPass", newPasswordInput.getText().toString().trim());
						request.setListener(Password.this);
						request.execute(params);
					}
				}
				
			}
			
		});

	}
	@Override
	public void onResponse(String method, int taskId, String result) {
		// The reply must be a plain integer, and only 1 is treated as success.
		if (Integer.parseInt(result) == 1)
		{
			// The new password is read from the input field, which still holds it, so the
			// remembered password matches the one the server accepted.
			if(AccountStore.getInstance(Password.this).isRemember())
			{
				AccountStore.getInstance(Password.this).setPassword(newPasswordInput.getText().toString().trim());
			}
			Toast.makeText(Password.this, R.string.change_password_success, 3000).show();
			this.finish();
		}
		else
		{
			Toast.makeText(Password.this, R.string.change_password_fail, 3000).show();
		}
	}
	
}
