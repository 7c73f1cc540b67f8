/*
 * Shows each device of the user's list as a marker on a Google map. onCreate asks for the map
 * asynchronously and, in the same call, requests tracking for every listed device with this
 * activity as listener. Each successful answer becomes a marker titled with the device's name. Its
 * icon is the shared marker view from DeviceTrackingG, drawn to a bitmap. The answer for list
 * index 0 also moves the camera there at zoom 14. The map field is set only in onMapReady, and
 * onResponse uses it.
 */
package com.fw.xuanxin.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.fw.util.Application;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every device of the user's list on the Google map, a marker with its name and direction icon at
 * the position GetTracking gives for it.
 */
public class MonitoringG extends FragmentActivity implements HttpRequest.RequestListener {
	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitoringg);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// map is null until this callback has run.
				map = googleMap;
			}
		});
		DeviceTrackingG.requestTrackingOfList(this, this);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") != 0) {
				return;
			}
			LatLng position = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
			String name = Application.getDeviceList().getJSONObject(id).getString("name");
			View view = DeviceTrackingG.markerView(this, name, json);
			// A Google marker takes a bitmap icon rather than a live view, so the view built by
			// markerView is drawn once with viewToBitmap.
			map.addMarker(new MarkerOptions().position(position).title(name)
					.icon(BitmapDescriptorFactory.fromBitmap(DeviceHistoryViewG.viewToBitmap(view))));
			// Only the first device of the list centres the camera, so later answers add markers
			// without moving the view.
			if (id == 0) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14f));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
