/*
 * Plays back a device's recorded track on a Google map: the history reply kept in AccountStore is
 * parsed into a list of points, the points are drawn as one line, and one point at a time is shown
 * as a marker with an info window. The play seek bar indexes that list, and every change to it, by
 * hand or by the ticker, calls showPoint. A thread started in onResume posts an empty message to
 * progressHandler on each tick, and the handler only advances the bar while the play box is
 * checked. onPause unchecks the box and interrupts that thread. Both loadHistory and onMapReady
 * call drawRoute, because either may finish first.
 */
package com.fw.xuanxin.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fw.model.StatusInfo;
import com.fw.util.AccountStore;
import com.fw.util.DirectionIcon;
import com.fw.xuanxin.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryViewG extends FragmentActivity implements GoogleMap.OnCameraChangeListener
{
	private ImageButton backButton;
	private CheckBox playCheckBox;
	private SeekBar playSeekBar;
	private SeekBar speedSeekBar;
	private List<StatusInfo> historyItems;
	private View markerView;
	private GoogleMap map;
	/**
	 * The first point shown zooms to level 15; later points only pan, so any zoom the user picks
	 * is kept.
	 */
	private boolean firstLocate = true;
	/**
	 * The single marker for the current point; each showPoint hides it and puts a new one in its
	 * place.
	 */
	private Marker marker;
	private Polyline polyline;

	/**
	 * A new thread is made in each onResume and interrupted in onPause, so at most one ticker runs
	 * while the screen is in front.
	 */
	private Thread playThread = null;
	/**
	 * Built on the main thread, so it runs on the UI thread and may touch views. The ticker thread
	 * calls it on every tick whether or not playback is on, and unchecked ticks do nothing. At the
	 * last point it unchecks the box, and the box listener then unlocks the seek bar.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (playCheckBox.isChecked())
				{// 自动播放
					if (playSeekBar.getProgress() < playSeekBar.getMax())
					{ // 当前位置小于结束位置
						playSeekBar.setProgress(playSeekBar.getProgress() + 1);
					}
					else
					{ // 播放结束后还原播放按钮
						playCheckBox.setChecked(false);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		historyItems = new LinkedList<StatusInfo>();

		setContentView(R.layout.devicehistoryviewg);
		backButton = (ImageButton) findViewById(R.id.mylocation_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		playCheckBox = (CheckBox) findViewById(R.id.checkBox_play);
		// Locking the bar while playing keeps the user from dragging it against the ticker.
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (playCheckBox.isChecked())
				{// 选中播放时，如果当前进度已经是最后一个点，则归零
					if (playSeekBar.getProgress() >= playSeekBar.getMax())
					{
						playSeekBar.setProgress(0);
					}
					playSeekBar.setEnabled(false);
				}
				else
				{
					playSeekBar.setEnabled(true);
				}

			}
		});

		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
		// The bar's progress is the index into historyItems, so each change shows that point.
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				showPoint(progress);
			}
		});

		final CheckBox maptypeCheckBox = (CheckBox) findViewById(R.id.checkBox_maptype);
		maptypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
				{
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				else
				{
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}

			}
		});

		initMap();

		// The history is taken from the shared field once and then cleared, so it is not used
		// again.
		loadHistory(AccountStore.historyJson);
		AccountStore.historyJson = null;
	}

	/**
	 * Any non-zero state, or an empty devices array, ends with an empty list, a toast and finish.
	 * A reply that cannot be read, or no history at all (it is read once, so a screen made again
	 * finds none), ends with the data error toast and finish.
	 */
	private void loadHistory(String data)
	{
		JSONObject deviceHistory;
		try
		{
			deviceHistory = new JSONObject(data == null ? "" : data);
			historyItems.clear();
			if (deviceHistory.getInt("state") == 0)
			{
				JSONArray deviceArray = deviceHistory.getJSONArray("devices");
				int length = deviceArray.length();
				for (int i = 0; i < length; ++i)
				{
					JSONObject d = deviceArray.getJSONObject(i);
					StatusInfo status = new StatusInfo();
					// Every point takes the id and name of the account's current device, not
					// values from the reply.
					status.deviceId = AccountStore.getInstance(this).getDeviceId();

					status.deviceName = AccountStore.getInstance(this).getDeviceName();
					status.positionTime = d.getString("pt");
					// lng, lat and s come as strings and are parsed here; a bad number throws
					// NumberFormatException, which the catch below handles. The course stays a
					// string and is parsed in showPoint.
					status.lng = Double.parseDouble(d.getString("lng"));
					status.lat = Double.parseDouble(d.getString("lat"));
					status.course = d.getString("c");
					status.speed = Double.parseDouble(d.getString("s"));
					status.isStop = d.getInt("stop") == 1;
					status.locationType = d.getInt("g");
					status.stopTime = d.getString("stm");
					// 图标状态：2 停车，1 行驶
					if (status.isStop)
					{
						status.iconStatus = 2;
					}
					else
					{
						status.iconStatus = 1;
					}
					historyItems.add(status);
				}
			}

			if (historyItems.size() == 0)
			{
				Toast.makeText(this, R.string.no_result, 3000).show();
				finish();
			}
			else
			{
				drawRoute();
				// The max is the last index, so progress maps one to one onto the list: 10 points
				// give progress 0 to 9.
				playSeekBar.setProgress(0);
				playSeekBar.setMax(historyItems.size() - 1);
			}
		}
		catch (JSONException | NumberFormatException e)
		{
			e.printStackTrace();
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * The map arrives asynchronously, so map stays null until onMapReady runs.
	 */
	private void initMap()
	{
		if (map == null)
		{
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap)
				{
					map = googleMap;
					if (map != null)
					{
						setupMap();
						// A map that comes after the history was loaded draws the route now.
						if (historyItems.size() > 0)
						{
							drawRoute();
						}
					}
				}
			});
		}

	}

	/**
	 * One inflated view is reused for every info window and shows the marker title, which
	 * showPoint sets to the multi-line status text. Because getInfoWindow returns a view, the Maps
	 * library uses it as the whole window.
	 */
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter
	{

		private final View infoView;

		public MarkerInfoAdapter()
		{
			infoView = getLayoutInflater().inflate(R.layout.pop_view, null);
		}

		@Override
		public View getInfoContents(final Marker marker)
		{
			fillInfo(marker, infoView);
			return infoView;
		}

		@Override
		public View getInfoWindow(final Marker marker)
		{
			fillInfo(marker, infoView);
			return infoView;
		}

		private void fillInfo(final Marker marker, final View v)
		{
			TextView tv = (TextView) v.findViewById(R.id.textcache);
			tv.setText(marker.getTitle());
		}

	}

	/**
	 * The camera listener lets onCameraChange show the info window again after each camera move.
	 */
	private void setupMap()
	{
		map.setInfoWindowAdapter(new MarkerInfoAdapter());
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.setOnCameraChangeListener(this);
		map.getUiSettings().setZoomControlsEnabled(true);
	}

	@Override
	protected void onPause()
	{
		// Unchecking stops the handler from advancing; the interrupt wakes the sleeping thread so
		// its loop breaks.
		playCheckBox.setChecked(false);
		if (playThread != null)
		{
			playThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Each tick posts one message and then sleeps for 2 to the power v, times 20 ms, where v
		// falls as the speed bar rises: progress 100 gives 20 ms, 50 gives about 113 ms, 0 gives
		// 640 ms.
		playThread = new Thread(new Runnable() {
			public void run()
			{
				while (true)
				{
					try
					{
						progressHandler.sendEmptyMessage(0);
						double v = (100.0 - speedSeekBar.getProgress()) / 100.0 * 5.0;
						long sleepTime = (long) (Math.pow(2, v) * 20.0);
						Thread.sleep(sleepTime);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						break;
					}
				}
			}
		});
		playThread.start();
		super.onResume();
	}

	/**
	 * An index outside the list is ignored. The course must be an integer string, since it is
	 * parsed to pick both the direction icon and the course name.
	 */
	private void showPoint(int pos)
	{
		if (historyItems.size() > 0 && pos >= 0 && pos < historyItems.size())
		{
			LatLng position = new LatLng(historyItems.get(pos).lat, historyItems.get(pos).lng);
			Drawable icon = getResources().getDrawable(
					DirectionIcon.getIconResId(Integer.parseInt(historyItems.get(pos).course), historyItems.get(pos).iconStatus));
			markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);
			TextView textView = (TextView) markerView.findViewById(R.id.textView_map_item);
			ImageView view = (ImageView) markerView.findViewById(R.id.imageView_map_item);
			view.setImageDrawable(icon);
			textView.setText(historyItems.get(pos).deviceName);
			markerView.setTag(pos);

			String type = "";

			// Codes 0, 1, 2, 4 and 5 get a name; any other code, such as 3, leaves the type empty.
			switch (historyItems.get(pos).locationType)
			{
				case 0:
					type = "LBS";
					break;
				case 1:
					type = "GPS";
					break;
				case 2:
					type = "WIFI";
					break;
				case 4:
					type = "北斗";
					break;
				case 5:
					type = "GLONASS";
					break;
			}

			String status = "" + historyItems.get(pos).deviceName + " " + type + "\n" + historyItems.get(pos).positionTime + "\n"
					+ getResources().getString(R.string.speed) + ":" + historyItems.get(pos).speed + "Km/h" + "  "
					+ getResources().getString(R.string.course) + ":"
					+ getResources().getString(DirectionIcon.getCourseNameResId(Integer.parseInt(historyItems.get(pos).course)));
			if (historyItems.get(pos).isStop)
			{
				// stopTime is split as minutes into days, hours and minutes: 1500 gives 1 day
				// (1440), 60 left, so 1 hour, and 0 minutes. Hours are shown whenever days are,
				// even if zero.
				int days, hours, minutes = 0;
				days = Integer.parseInt(historyItems.get(pos).stopTime) / (24 * 60);// 天
				minutes = Integer.parseInt(historyItems.get(pos).stopTime) - days * 24 * 60;// 剩余分钟
				hours = minutes / 60;// 小时
				minutes = Integer.parseInt(historyItems.get(pos).stopTime) - days * 24 * 60 - hours * 60;// 剩下分钟

				status += "\n" + getResources().getString(R.string.parkingTime) + ":"
						+ (days > 0 ? days + getResources().getString(R.string.day) : "")
						+ (hours > 0 || days > 0 ? "" + hours + getResources().getString(R.string.hour) : "")
						+ minutes + getResources().getString(R.string.minute);
			}

			// The marker icon is a bitmap, so the inflated icon and name view is rendered into
			// one.
			Bitmap bmp = viewToBitmap(markerView);
			if (marker != null)
			{
				marker.setVisible(false);
			}

			// The horizontal anchor is half the icon's width over the whole bitmap's width, so the
			// icon's centre sits on the point: a 40 px icon in a 160 px bitmap gives 0.125. The
			// info window hangs from the bitmap's top edge.
			MarkerOptions markerOptions = new MarkerOptions().position(position).title(status)
					.icon(BitmapDescriptorFactory.fromBitmap(bmp))
					.anchor(((float) icon.getIntrinsicWidth()) / 2 / bmp.getWidth(), 0.5f)
					.infoWindowAnchor(((float) icon.getIntrinsicWidth()) / 2 / bmp.getWidth(), 0f);

			marker = map.addMarker(markerOptions);
			if (firstLocate)
			{
				firstLocate = false;
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
			}
			else
			{
				map.moveCamera(CameraUpdateFactory.newLatLng(position));
			}
			marker.showInfoWindow();
		}
	}

	/**
	 * Hides any earlier route, then joins all points in playback order. Before the map is ready
	 * nothing is drawn; onMapReady draws the route then.
	 */
	public void drawRoute()
	{
		if (map == null)
		{
			return;
		}
		if (polyline != null)
		{
			polyline.setVisible(false);
		}

		// The route is a 5 px green line joining the points in list order.
		int color = Color.rgb(0, 255, 51);
		PolylineOptions pltLineOpt = new PolylineOptions();
		for (int index = 0; index < historyItems.size(); index++)
		{
			pltLineOpt.add(new LatLng(historyItems.get(index).lat, historyItems.get(index).lng));
		}
		polyline = map.addPolyline(pltLineOpt.color(color).width(5));
	}

	/**
	 * Measuring with UNSPECIFIED lets the view take its natural size; it is then laid out at that
	 * size and drawn into its drawing cache, which is returned.
	 */
	public static Bitmap viewToBitmap(View v)
	{
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		return v.getDrawingCache();
	}

	/**
	 * Re-shows the current point's info window after every camera move, including the moves
	 * showPoint makes.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{
		if (marker != null)
		{
			marker.showInfoWindow();
		}

	}
}
