package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.util.DirectionIcon;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's latest position on the Google map: one marker with the direction icon and the
 * status text, the camera on the car. Tracking is asked for every 15 s while the screen is in front.
 */
public class DeviceTrackingG extends FragmentActivity implements HttpRequest.RequestListener {
	private GoogleMap map;
	private Marker marker;
	private boolean firstLocate = true;
	private Handler refreshHandler = new Handler();
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			requestTracking();
			refreshHandler.postDelayed(this, 15000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicetrackingg);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						View v = getLayoutInflater().inflate(R.layout.pop_view, null);
						((TextView) v.findViewById(R.id.textcache)).setText(marker.getTitle());
						return v;
					}

					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshHandler.post(refreshTask);
	}

	@Override
	protected void onPause() {
		refreshHandler.removeCallbacks(refreshTask);
		super.onPause();
	}

	private void requestTracking() {
		requestTracking(this, this, 0, false, AccountStore.getInstance(this).getDeviceId());
	}

	/**
	 * Asks for a device's latest position as the tracking screens do, in the coordinates of the
	 * chosen map type; the reply reaches listener under id.
	 */
	static void requestTracking(Activity activity, HttpRequest.RequestListener listener, int id, boolean showProgress, int deviceId) {
		HttpRequest request = new HttpRequest(activity, id, showProgress, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AccountStore.getInstance(activity).getTimeZone());
		params.put("MapType", AccountStore.getInstance(activity).getMapType() == 1 ? "Google" : "Baidu");
		params.put("Language", activity.getResources().getConfiguration().locale.getLanguage());
		request.setListener(listener);
		request.execute(params);
	}

	/** Asks for the position of every device of Application.getDeviceList(); the request id is the device's index. */
	static void requestTrackingOfList(Activity activity, HttpRequest.RequestListener listener) {
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			try {
				requestTracking(activity, listener, i, false, Application.getDeviceList().getJSONObject(i).getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A device's map marker (layout map_item_g): its name over the direction icon of the course and
	 * status in a GetTracking reply; a status "code-suffix" counts by its code.
	 */
	static View markerView(Activity activity, String name, JSONObject tracking) throws JSONException {
		int course = Integer.parseInt(tracking.getString("course"));
		int status = Integer.parseInt(tracking.getString("status").split("-")[0]);
		View view = activity.getLayoutInflater().inflate(R.layout.map_item_g, null);
		((TextView) view.findViewById(R.id.textView_map_item)).setText(name);
		((ImageView) view.findViewById(R.id.imageView_map_item)).setImageResource(DirectionIcon.getIconResId(course, status));
		return view;
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") != 0) {
				return;
			}
			int course = Integer.parseInt(json.getString("course"));
			LatLng position = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
			String name = AccountStore.getInstance(this).getDeviceName();
			// The marker view and status text as DeviceHistoryViewG.showPoint builds them.
			View markerView = markerView(this, name, json);
			String text = name + "\n" + json.getString("positionTime") + "\n" + getString(R.string.speed) + ":"
					+ json.getString("speed") + "Km/h  " + getString(R.string.course) + ":"
					+ getString(DirectionIcon.getCourseNameResId(course));
			if (marker != null) {
				marker.remove();
			}
			marker = map.addMarker(new MarkerOptions().position(position).title(text)
					.icon(BitmapDescriptorFactory.fromBitmap(DeviceHistoryViewG.viewToBitmap(markerView))));
			marker.showInfoWindow();
			map.moveCamera(firstLocate ? CameraUpdateFactory.newLatLngZoom(position, 15f) : CameraUpdateFactory.newLatLng(position));
			firstLocate = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
