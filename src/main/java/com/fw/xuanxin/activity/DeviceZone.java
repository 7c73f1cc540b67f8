/*
 * Three requests share one listener and are told apart by id: 0 is GetGeofence on creation, 1 asks
 * for the car's position through DeviceTrackingG.requestTracking when Save is pressed, and 2 is
 * SaveGeofence, sent only after reply 1 succeeds. So the centre saved is always the position the
 * server reports at that moment, never one typed in. newCenter carries it from reply 1 to reply 2,
 * so the shown centre changes only after the save is confirmed.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's fence: its centre and its radius in metres. Saving puts the centre at the car's
 * current position with the radius typed in.
 */
public class DeviceZone extends Activity implements HttpRequest.RequestListener {
	private TextView centerView;
	private EditText radiusInput;
	/** The centre being saved, shown once the save succeeds. */
	private String newCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		centerView = (TextView) findViewById(R.id.textView_center);
		radiusInput = (EditText) findViewById(R.id.editText_radius);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an empty or blank radius is refused here; any other text is sent as typed.
				if (radiusInput.getText().toString().trim().length() == 0) {
					Toast.makeText(DeviceZone.this, R.string.radius_cannot_be_null, 3000).show();
					return;
				}
				// Action 1: the car's position, which becomes the new centre.
				DeviceTrackingG.requestTracking(DeviceZone.this, DeviceZone.this, 1, true,
						AccountStore.getInstance(DeviceZone.this).getDeviceId());
			}
		});
		HttpRequest request = new HttpRequest(this, 0, true, "GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		request.setListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (id == 0) {
				// 2002: no fence yet, the fields stay empty.
				if (state == 0) {
					centerView.setText(json.getString("lat") + ", " + json.getString("lng"));
					radiusInput.setText(json.getString("radius"));
				}
			} else if (id == 1) {
				// Any state other than 0 means there is no position, so nothing is saved.
				if (state == 0) {
					// Kept in the same "lat, lng" form as the centre loaded on creation.
					newCenter = json.getString("lat") + ", " + json.getString("lng");
					HttpRequest request = new HttpRequest(this, 2, true, "SaveGeofence");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
					params.put("Lat", json.getString("lat"));
					params.put("Lng", json.getString("lng"));
					// The radius is read again when reply 1 arrives, so an edit made while waiting
					// is what gets sent.
					params.put("Radius", radiusInput.getText().toString().trim());
					request.setListener(this);
					request.execute(params);
				} else {
					Toast.makeText(this, R.string.savefailed, 3000).show();
				}
			} else if (id == 2) {
				// This reply signals success with 2005, not with 0 as the other two do.
				if (state == 2005) {
					centerView.setText(newCenter);
					Toast.makeText(this, R.string.saveSucess, 3000).show();
				} else {
					Toast.makeText(this, R.string.savefailed, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
