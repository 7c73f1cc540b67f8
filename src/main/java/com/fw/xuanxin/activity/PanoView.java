/*
 * Shows a street-level panorama and a small map for the device's latest tracked position,
 * refreshing it while the screen is in the foreground. requestTracking sends "GetTracking".
 * onResponse reads the course, status and coordinates, and posts to panoramaUpdateHandler only
 * when one of them differs from the previous reply. That handler moves the panorama, snaps its
 * heading to 45-degree steps, places a direction marker and centres the map. In onResume a
 * background thread posts a tick to countdownHandler once per second, and every refreshSeconds
 * ticks a new request is sent. onPause interrupts that thread.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.util.AccountStore;
import com.fw.util.DirectionIcon;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends Activity implements View.OnClickListener, HttpRequest.RequestListener {
	private PanoramaView panoramaView;
	private BaiduMap baiduMap;
	private MapView mapView;
	private TextView noPanoramaText;
	/**
	 * Holds the course from the latest reply as a string. The update handler parses it as an
	 * integer.
	 */
	private String course;
	private int status;
	private LatLng position;
	private Activity hostActivity;
	private Thread refreshThread = null;
	/**
	 * These three fields hold the values from the last reply that triggered a redraw, so identical
	 * replies are skipped.
	 */
	private String lastCourse;
	private int lastStatus;
	private LatLng lastPosition;
	/**
	 * Created on the first redraw and reused afterwards.
	 */
	private ImageView markerView;
	
	// no panorama
	private Handler noPanoramaHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				noPanoramaText.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	final int defaultHeading = 0;
	
	private Handler panoramaUpdateHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			// Reads the position, course and status that onResponse stored just before posting
			// this message.
			panoramaView.setPanorama(position.longitude, position.latitude);
			int courseInt = Integer.parseInt(course);
			float heading;
			// Snaps the course to the nearest multiple of 45 degrees. For example, 100 falls in
			// the range above 67.5 and up to 112.5, giving 90, and 350 is above 337.5, giving 0.
			if (courseInt >= 0 && courseInt <= 22.5 || courseInt > 337.5)
			{
				heading = 0;
			}
			else if (courseInt > 22.5 && courseInt <= 67.5)
			{
				heading = 45;
			}
			else if (courseInt > 67.5 && courseInt <= 112.5)
			{
				heading = 90;
			}
			else if (courseInt > 112.5 && courseInt <= 157.5)
			{
				heading = 135;
			}
			else if (courseInt > 157.5 && courseInt <= 202.5)
			{
				heading = 180;
			}
			else if (courseInt > 202.5 && courseInt <= 247.5)
			{
				heading = 225;
			}
			else if (courseInt > 247.5 && courseInt <= 292.5)
			{
				heading = 270;
			}
			else
			{
				heading = 315;
			}
			panoramaView.setPanoramaHeading(heading); 
			Drawable markerDrawable = getResources().getDrawable(DirectionIcon.getIconResId(Integer.parseInt(course), status));
			MapViewLayoutParams.Builder lpBuilder = new MapViewLayoutParams.Builder();
			lpBuilder.position(position);
			lpBuilder.align(4, 32);
			// In map mode the view is placed at a LatLng, so the marker stays on the device's
			// position as the map moves.
			lpBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			// The marker is added only once and then moved with updateViewLayout, so repeated
			// redraws don't stack up copies of the icon.
			if (markerView == null)
			{
				markerView = new ImageView(PanoView.this);
				markerView.setImageDrawable(markerDrawable);
				mapView.addView(markerView, lpBuilder.build());
			}
			else
			{
				markerView.setImageDrawable(markerDrawable);
				mapView.updateViewLayout(markerView, lpBuilder.build());
			}
			
			MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
			// Centres the map on the device at zoom level 18.
			mapStatusBuilder.target(position).zoom(18f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatusBuilder.build()));
			panoramaView.setVisibility(View.VISIBLE);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pano_view);
		hostActivity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);
		panoramaView = (PanoramaView)findViewById(R.id.panorama);
		panoramaView.setShowTopoLink(true);
		panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
		panoramaView.setPanoramaViewListener(new PanoramaViewListener() {
			
			@Override
			public void onMoveStart() {
				
			}
			
			@Override
			public void onMoveEnd() {
				
			}
			
			@Override
			public void onMessage(String arg0, int arg1) {
				
			}
			
			@Override
			public void onLoadPanoramaEnd(String arg0) {
				
			}
			
			@Override
			public void onLoadPanoramaBegin() {
				
			}
			
			@Override
			public void onLoadPanoramaError(String arg0) {
				// unable to load panorama
				Message msg = new Message();
				noPanoramaHandler.sendMessage(msg);
			}
			
			@Override
			public void onDescriptionLoadEnd(String arg0) {
				
			}
			
			@Override
			public void onCustomMarkerClick(String arg0) {
				
			}
		});
		
		mapView = (MapView)findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(false);
		mapView.showZoomControls(false);
		// The first request goes out immediately. Later ones come from the countdown started in
		// onResume.
		requestTracking();
	}
	
	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left)
		{
			finish();
		}
	}
	
	private void requestTracking()
	{
		// Uses task id 0, which is the only id that onResponse handles.
		HttpRequest request = new HttpRequest(PanoView.this, 0, false, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(PanoView.this).getDeviceId());
		params.put("Model", 0);
		params.put("TimeZones",AccountStore.getInstance(PanoView.this).getTimeZone());
		params.put("MapType", "Baidu");
		// The device's UI language is sent along with the request.
		String curLanguage = getResources().getConfiguration().locale.getLanguage();
		params.put("Language", curLanguage);
		request.setListener(PanoView.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int taskId, String result) {
		if (taskId == 0) {
			try {
				JSONObject jsonResult = new JSONObject(result);
				int state = jsonResult.getInt("state");
				// Only a state of 0 updates the fields. Any other state leaves the last drawn view
				// as it is.
				if (state == 0) {
					course = jsonResult.getString("course");
					// The status may arrive as a hyphenated string, in which case only the part
					// before the first hyphen is used. For example, "3-12" gives 3.
					if (jsonResult.getString("status").indexOf("-") >=0)
					{
						status = Integer.parseInt(jsonResult.getString("status").split("-")[0]);
					}
					else
					{
						status = jsonResult.getInt("status");
					}
					double lat = jsonResult.getDouble("lat");
					double lng = jsonResult.getDouble("lng");
					position = new LatLng(lat,lng);
					// On the first reply lastPosition is null, so the first reply always triggers
					// a redraw.
					if(lastPosition==null || lastPosition.latitude != position.latitude || lastPosition.longitude != position.longitude || !course.equals(lastCourse) || status != lastStatus)
					{
						panoramaUpdateHandler.sendEmptyMessage(0);
						lastPosition = position;
						lastCourse = course;
						lastStatus = status;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		panoramaView.onPause();
 		// Interrupting the thread makes Thread.sleep throw, which ends its loop. onResume creates
 		// a new thread each time.
 		if( refreshThread != null )
 			refreshThread.interrupt();
		mapView.onPause();
	}
	
	/**
	 * The countdown is counted in ticks, and the thread posts one tick per second, so a request
	 * goes out roughly every 15 seconds.
	 */
	private int refreshSeconds = 15;
	private int countdown = refreshSeconds;
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Starting from 15, the 15th tick brings the count to 0, sends a request and
				// resets the count. The count is not reset in onResume, so after a pause it
				// continues from where it stopped.
				countdown--;
				if (countdown <= 0) {
					// request tracking data
					requestTracking();
					countdown = refreshSeconds;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
		mapView.onResume();
		// onResume posts one tick itself, and the thread posts another as soon as it starts.
		countdownHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This loop stops only when the thread is interrupted.
					while( true ){
			            countdownHandler.sendEmptyMessage(0);
			            Thread.sleep( 1000 );  
					}
		        }
		        catch( InterruptedException e  ){
		            e.printStackTrace();
		        }  
			}
		});
		refreshThread.start();
	}
	@Override
	protected void onDestroy() {
		// 释放PanoramaView资源
		panoramaView.destroy();
		// The map is released before super.onDestroy.
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A Back key press closes the screen straight away.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
