/*
 * Shows where each device of the user's list is on a Baidu map. onCreate asks DeviceTrackingG to
 * request tracking for the whole list, with this activity as listener. Each answer reaches
 * onResponse with an id that is used as the index into Application's device list. A successful
 * answer adds that device's marker view, pinned to its latitude and longitude. The answer for
 * index 0 also centres the map there at zoom 14. The MapView is passed the activity's resume,
 * pause and destroy calls.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.util.Application;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every device of the user's list on the Baidu map, with its name and direction icon, at the
 * position GetTracking gives for it.
 */
public class Monitoring extends Activity implements HttpRequest.RequestListener {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitoring);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mapView = (MapView) findViewById(R.id.bmapsView);
		DeviceTrackingG.requestTrackingOfList(this, this);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A nonzero state means this device has no position to show, so it is skipped with no
			// marker and no message.
			if (json.getInt("state") != 0) {
				return;
			}
			LatLng position = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
			View view = DeviceTrackingG.markerView(this, Application.getDeviceList().getJSONObject(id).getString("name"), json);
			MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
			// mapMode anchors the view at a map point rather than a screen point, so the marker
			// moves with the map as it pans and zooms.
			builder.position(position).align(4, 32).layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			mapView.addView(view, builder.build());
			// Only the answer for list index 0 moves the map, so the first device is centred
			// whatever order the answers arrive in.
			if (id == 0) {
				mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(position).zoom(14f).build()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The MapView is destroyed before super.onDestroy, so its resources are released while the
		// activity still exists.
		mapView.onDestroy();
		super.onDestroy();
	}
}
