/*
 * Looks up the chosen device's position and hands it to whichever app handles a geo: link, then
 * closes. onCreate requests tracking of the stored device id with this activity as listener.
 * onResponse builds the link from the answer's lat and lng.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the car's position and hands it to a navigation app as a geo: link, then closes.
 */
public class Navigation extends Activity implements HttpRequest.RequestListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		DeviceTrackingG.requestTracking(this, this, 0, true, AccountStore.getInstance(this).getDeviceId());
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// On a nonzero state no app is started, and the screen still closes below.
			if (json.getInt("state") == 0) {
				String position = json.getString("lat") + "," + json.getString("lng");
				// Example: lat 22.5 and lng 114.1 give geo:22.5,114.1?q=22.5,114.1. The q part
				// asks the map app to mark that point, not only centre on it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The screen closes in every case: after a hand-off, after a refused answer, or after
		// unreadable JSON.
		finish();
	}
}
