/*
 * Shows the current device's vehicle and owner details and lets the user edit and save them.
 * onCreate sends "GetDeviceDetail" as task 0 and "UpdateDevice2" goes out as task 1, and
 * onResponse uses the task id to tell the two replies apart. Each of the five fields has a
 * read-only TextView and an EditText in the layout. The editMode flag and the save button's image
 * track which set is visible. The first tap on the button only switches to editing. A later tap
 * checks that every field is filled, sends the update, and switches back only once the server
 * reports success.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerInfo extends Activity implements HttpRequest.RequestListener {
	
	/**
	 * One button does both jobs, editing and saving, and its image tells the user which action the
	 * next tap performs.
	 */
	private ImageButton saveButton;
	
	/**
	 * False while the TextViews are shown. The first tap sets it to true, and only a successful
	 * save response sets it back to false, so a failed save leaves the user in edit mode.
	 */
	private boolean editMode;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ownerinfo);
		saveButton = (ImageButton) findViewById(R.id.button_save);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In read mode this tap sends nothing; it only swaps the visible views. The
				// EditTexts already hold the loaded values because onResponse fills both sets.
				if (!editMode) {
					// switch to edit mode
					findViewById(R.id.textView_vehiclemodel).setVisibility(View.GONE);
					findViewById(R.id.textView_username).setVisibility(View.GONE);
					findViewById(R.id.textView_devicecarno).setVisibility(View.GONE);
					findViewById(R.id.textView_userphone).setVisibility(View.GONE);
					findViewById(R.id.textView_idcard).setVisibility(View.GONE);
					findViewById(R.id.editText_vehiclemodel).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_username).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicecarno).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_userphone).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_idcard).setVisibility(View.VISIBLE);
					editMode = true;
					// The new image signals that the next tap will validate and send the form.
					saveButton.setImageResource(R.drawable.save);
				} else {
					
					// Each value is trimmed before the check, so whitespace-only input such as "
					// " counts as empty. That shows the toast and returns without sending any
					// request.
					if (((EditText) findViewById(R.id.editText_vehiclemodel)).getText().toString().trim().length() == 0 ||
						((EditText) findViewById(R.id.editText_username)).getText().toString().trim().length() == 0 ||
						((EditText) findViewById(R.id.editText_devicecarno)).getText().toString().trim().length() == 0 ||
						((EditText) findViewById(R.id.editText_userphone)).getText().toString().trim().length() == 0 ||
						((EditText) findViewById(R.id.editText_idcard)).getText().toString().trim().length() == 0)
					{
						Toast.makeText(OwnerInfo.this, R.string.required_fields_null, Toast.LENGTH_LONG).show();
						return;
					}
					
					// request to update owner info
					HttpRequest updateRequest = new HttpRequest(OwnerInfo.this, 1,
							(String) getResources().getText(R.string.loading), "UpdateDevice2");
					
					// The trimmed values sent here are the same strings that onResponse copies
					// into the TextViews after a successful save.
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", AccountStore.getInstance(OwnerInfo.this).getDeviceId());
					params.put("DeviceName", ((EditText) findViewById(R.id.editText_vehiclemodel)).getText().toString().trim());
					params.put("CarUserName", ((EditText) findViewById(R.id.editText_username)).getText().toString().trim());
					params.put("CarNum", ((EditText) findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					params.put("CellPhone", ((EditText) findViewById(R.id.editText_userphone)).getText().toString().trim());
					params.put("IdentityCard", ((EditText) findViewById(R.id.editText_idcard)).getText().toString().trim());
					// The listener is set before execute so the reply reaches onResponse with task
					// id 1.
					updateRequest.setListener(OwnerInfo.this);
					updateRequest.execute(params);
				}
			}
		});
		
		// The edit fields start hidden, so the screen opens in read mode and matches editMode's
		// default of false.
		findViewById(R.id.editText_vehiclemodel).setVisibility(View.GONE);
		findViewById(R.id.editText_username).setVisibility(View.GONE);
		findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
		findViewById(R.id.editText_userphone).setVisibility(View.GONE);
		findViewById(R.id.editText_idcard).setVisibility(View.GONE);
		
		// request for initial data
		HttpRequest request = new HttpRequest(OwnerInfo.this, 0,
				(String) getResources().getText(R.string.loading), "GetDeviceDetail");
		
		// The initial load asks for the device ID and time zone held by AccountStore. Its reply
		// arrives as task 0.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(OwnerInfo.this).getDeviceId());
		params.put("TimeZones", AccountStore.getInstance(OwnerInfo.this).getTimeZone());
		request.setListener(OwnerInfo.this);
		request.execute(params);
	}

	/**
	 * Parses the reply as JSON and reads "state" first. If the JSON is malformed or a key is
	 * missing, the JSONException is caught and printed, and the screen stays as it was.
	 */
	@Override
	public void onResponse(String method, int taskId, String result) {
		try {
			JSONObject jsonResult = new JSONObject(result);
			int state = jsonResult.getInt("state");
			if (taskId == 0) {
				// A state of 0 fills both the TextViews and the EditTexts with the same five
				// values, so editing starts from the current data.
				if (state == 0) {
					((TextView) findViewById(R.id.textView_vehiclemodel)).setText(jsonResult.getString("name"));
					((TextView) findViewById(R.id.textView_username)).setText(jsonResult.getString("userName"));
					((TextView) findViewById(R.id.textView_devicecarno)).setText(jsonResult.getString("carNum"));
					((TextView) findViewById(R.id.textView_userphone)).setText(jsonResult.getString("cellPhone"));
					((TextView) findViewById(R.id.textView_idcard)).setText(jsonResult.getString("identityCard"));
					((EditText) findViewById(R.id.editText_vehiclemodel)).setText(jsonResult.getString("name"));
					((EditText) findViewById(R.id.editText_username)).setText(jsonResult.getString("userName"));
					((EditText) findViewById(R.id.editText_devicecarno)).setText(jsonResult.getString("carNum"));
					((EditText) findViewById(R.id.editText_userphone)).setText(jsonResult.getString("cellPhone"));
					((EditText) findViewById(R.id.editText_idcard)).setText(jsonResult.getString("identityCard"));
				} else {
					// For any other state the fields are left unfilled.
					Toast.makeText(OwnerInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} else {
				// update data response
				if (state == 2003) {
					// the car number is already in use
					Toast.makeText(OwnerInfo.this, R.string.carno_exists, Toast.LENGTH_LONG).show();
				} else if (state == 2005) {
					// save ok
					((TextView) findViewById(R.id.textView_devicecarno)).setText(((EditText) findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_vehiclemodel)).setText(((EditText) findViewById(R.id.editText_vehiclemodel)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_username)).setText(((EditText) findViewById(R.id.editText_username)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_userphone)).setText(((EditText) findViewById(R.id.editText_userphone)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_idcard)).setText(((EditText) findViewById(R.id.editText_idcard)).getText().toString().trim());
					
					// This block mirrors the edit-mode switch: the TextViews, which now hold the
					// saved values, become visible and the EditTexts are hidden.
					findViewById(R.id.textView_devicecarno).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_vehiclemodel).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_username).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_userphone).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_idcard).setVisibility(View.VISIBLE);
					findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
					findViewById(R.id.editText_vehiclemodel).setVisibility(View.GONE);
					findViewById(R.id.editText_username).setVisibility(View.GONE);
					findViewById(R.id.editText_userphone).setVisibility(View.GONE);
					findViewById(R.id.editText_idcard).setVisibility(View.GONE);
					Toast.makeText(OwnerInfo.this, R.string.saveSucess, Toast.LENGTH_LONG).show();
					saveButton.setImageResource(R.drawable.edit);
					editMode = false;
				} else {
					// For any state other than 2003 or 2005, editMode stays true and the entered
					// text is kept, so the user can correct it and tap save again.
					Toast.makeText(OwnerInfo.this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
