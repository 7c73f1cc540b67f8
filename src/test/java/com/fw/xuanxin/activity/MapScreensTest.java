/*
 * Covers the map screens, checking for each that the stored map type picks the right variant: map
 * type 1 gives the Google screens and 2 the Baidu ones. Each test seeds the account store as a
 * plate or user-name login would leave it, reaches the screen through Home or More and builds it
 * from the started intent. It then drives the screen against the device data of the test server.
 * Map state is read back from marker views, GoogleMap markers and polylines. Timed behaviour such
 * as tracking refresh, playback and download progress runs on the main looper's clock.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tracking, history, monitoring and the offline map, each opened from Home or More. */
public class MapScreensTest extends AppTest {

	/** As a plate login of device 101 leaves the store, with the map type chosen on Login. */
	private void plateLogin(int mapType) {
		// Seeds the store directly instead of going through Login, so no login request is
		// recorded.
		store().setLoginType(1);
		store().setDeviceId(101);
		store().setDeviceName("Blue Sedan");
		store().setDeviceModel(75);
		store().setTimeZone("8:00");
		store().setMapType(mapType);
	}

	/** As a user-name login leaves the store and the device list. */
	private void userLogin(int mapType) throws Exception {
		plateLogin(mapType);
		store().setLoginType(0);
		// Reuses the plate seed, then turns it into a user-name login of user 1 and saves a
		// two-device list matching the devices the server knows.
		store().setUserId(1);
		((Application) RuntimeEnvironment.getApplication()).saveDeviceList(new JSONArray(
				"[{\"id\":101,\"name\":\"Blue Sedan\",\"model\":75},{\"id\":102,\"name\":\"White Van\",\"model\":0}]"), "");
	}

	private Intent findCarFromHome() {
		// create() is enough here: the click handler is set up during creation, and the screen is
		// never resumed.
		Home home = Robolectric.buildActivity(Home.class).create().get();
		home.findViewById(R.id.rl_find_car).performClick();
		// The intent is returned unstarted, so the caller can check which tracking screen the map
		// type chose.
		return shadowOf(home).getNextStartedActivity();
	}

	/** Taps the More menu item with this text (on either page) and returns the started intent. */
	private Intent fromMore(String item) {
		// setup() resumes More, which starts its status polling; it is paused below before
		// returning.
		ActivityController<More> controller = Robolectric.buildActivity(More.class).setup();
		ViewGroup flipper = (ViewGroup) controller.get().findViewById(R.id.viewFlipper);
		ArrayList<View> found = new ArrayList<View>();
		for (int i = 0; i < flipper.getChildCount(); i++) {
			// Every page of the flipper is searched, so items on the second page are found too.
			flipper.getChildAt(i).findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
		}
		// Takes the first view with this text; if none matches, get(0) throws.
		found.get(0).performClick();
		controller.pause();
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	private static GoogleMap map(FragmentActivity activity) {
		// A one-element array, because the lambda cannot assign a local variable.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// The map is read straight after the call, so this relies on getMapAsync calling back
		// before it returns; otherwise it would be null.
		return map[0];
	}

	private String trackingReply(String course) throws Exception {
		// Builds a GetTracking reply with the car's current server position, the given course,
		// state 0 and status "2".
		JSONObject car = server.device(101);
		return new JSONObject().put("state", 0).put("lat", car.getDouble("lat")).put("lng", car.getDouble("lng"))
				.put("course", course).put("status", "2").toString();
	}

	// ---- Tracking ----

	@Test
	public void baiduTrackingTurnsThePanoramaToTheSnappedCourseAndRedrawsOnlyOnChange() throws Exception {
		plateLogin(2);
		Intent intent = findCarFromHome();
		assertEquals(PanoView.class.getName(), intent.getComponent().getClassName());
		// Pairs of course sent and panorama heading expected; the heading snaps to the nearest
		// multiple of 45, for example 22 gives 0, 23 gives 45, 250 gives 270 and 340 wraps to 0.
		int[][] snaps = { { 22, 0 }, { 23, 45 }, { 100, 90 }, { 250, 270 }, { 340, 0 } };
		PanoView pano = null;
		for (int[] snap : snaps) {
			server.device(101).put("course", snap[0]);
			// A new PanoView for each course, built from the same intent, reads the course set
			// just before.
			pano = Robolectric.buildActivity(PanoView.class, intent).create().get();
			PanoramaView panorama = (PanoramaView) pano.findViewById(R.id.panorama);
			// The heading is only read once the panorama has been made visible.
			waitUntil(() -> panorama.getVisibility() == View.VISIBLE);
			assertEquals("course " + snap[0], snap[1], panorama.getPanoramaHeading(), 0f);
		}
		// The last one: the car marked on the small map, and the "no panorama" text (no imagery here).
		MapView mapView = (MapView) pano.findViewById(R.id.bmapsView);
		// A single child view: the car's marker placed at its position on the small map.
		assertEquals(1, mapView.getChildCount());
		MapViewLayoutParams params = (MapViewLayoutParams) mapView.getChildAt(0).getLayoutParams();
		assertEquals(server.device(101).getDouble("lat"), params.position.latitude, 0);
		assertEquals(server.device(101).getDouble("lng"), mapView.getMap().getMapStatus().target.longitude, 0);
		assertEquals(View.VISIBLE, pano.findViewById(R.id.tv_no_panorama).getVisibility());
		// The same reply again draws nothing; a new course redraws the one marker.
		Drawable icon = ((ImageView) mapView.getChildAt(0)).getDrawable();
		// Same course 340 as the last reply, so the marker view must keep its drawable.
		pano.onResponse("GetTracking", 0, trackingReply("340"));
		// Idling runs the UI update the reply posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(icon, ((ImageView) mapView.getChildAt(0)).getDrawable());
		// Course 180 differs, so the marker gets a new drawable while still being the only child,
		// and the panorama turns to 180.
		pano.onResponse("GetTracking", 0, trackingReply("180"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(icon, ((ImageView) mapView.getChildAt(0)).getDrawable());
		assertEquals(1, mapView.getChildCount());
		assertEquals(180, ((PanoramaView) pano.findViewById(R.id.panorama)).getPanoramaHeading(), 0f);
		// The left button closes the screen.
		pano.findViewById(R.id.btn_left).performClick();
		assertTrue(pano.isFinishing());
	}

	@Test
	public void googleTrackingMarksTheCarAndFollowsItEvery15Seconds() throws Exception {
		plateLogin(1);
		Intent intent = findCarFromHome();
		assertEquals(DeviceTrackingG.class.getName(), intent.getComponent().getClassName());
		ActivityController<DeviceTrackingG> controller = Robolectric.buildActivity(DeviceTrackingG.class, intent).setup();
		// Map type 1 chose the Google screen; its map comes from the map fragment.
		GoogleMap map = map(controller.get());
		// The marker appears only after the first tracking reply.
		waitUntil(() -> map.getMarkers().size() == 1);
		LatLng car = new LatLng(server.device(101).getDouble("lat"), server.device(101).getDouble("lng"));
		Marker marker = map.getMarkers().get(0);
		assertEquals(car, marker.getPosition());
		assertTrue(marker.getTitle(), marker.getTitle().startsWith("Blue Sedan\n"));
		// The title starts with the device name and ends with a speed and course line.
		assertTrue(marker.getTitle(), marker.getTitle().endsWith("\nSpeed:0Km/h  Course:East"));
		assertEquals(car, map.getCameraPosition().target);
		// The engine is started: 15 s later the car has moved on, still under one marker.
		server.device(101).put("isStartUp", "1");
		// Advancing the looper clock by 15 s fires the next tracking request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitUntil(() -> !map.getMarkers().get(0).getPosition().equals(car));
		assertEquals(1, map.getMarkers().size());
		assertEquals(map.getMarkers().get(0).getPosition(), map.getCameraPosition().target);
		// Two GetTracking calls: the first one and the one sent 15 s later.
		assertEquals(2, Collections.frequency(server.calls, "GetTracking"));
		controller.pause();
		controller.get().findViewById(R.id.button_back).performClick();
		assertTrue(controller.get().isFinishing());
	}

	// ---- History ----

	/** Taps a time button, sets the date dialog to this day and accepts it and the time dialog. */
	private static void pickDate(DeviceHistory history, int button, Calendar day) {
		// The tap opens a date dialog; accepting it then opens a time dialog.
		history.findViewById(button).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The accept is handled through the main looper, and idling lets the time dialog open
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles again so the accepted time reaches the button's label.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Calendar yesterday() {
		// One day before now, so the picked day is always in the past.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		return day;
	}

	@Test
	public void historyIsFetchedForTheRangeAndPlayedBackToTheEndAndAgain() throws Exception {
		plateLogin(1);
		Intent intent = fromMore("History");
		DeviceHistory history = Robolectric.buildActivity(DeviceHistory.class, intent).setup().get();
		pickDate(history, R.id.button_start, yesterday());
		// The label shows the picked day at 00:00:00, the time left by accepting the time dialog
		// unchanged.
		String start = new SimpleDateFormat("yyyy-MM-dd").format(yesterday().getTime()) + " 00:00:00";
		assertEquals(start, ((TextView) history.findViewById(R.id.button_start)).getText().toString());
		history.findViewById(R.id.button_query).performClick();
		// The query reply starts the map view, so its start marks the answer as read.
		waitUntil(() -> startedClass(history) != null);
		assertEquals(".activity.DeviceHistoryViewG", startedClass(history));
		// The map view is built from the intent the history screen started.
		ActivityController<DeviceHistoryViewG> controller = Robolectric
				.buildActivity(DeviceHistoryViewG.class, shadowOf(history).getNextStartedActivity()).setup();
		DeviceHistoryViewG view = controller.get();
		GoogleMap map = map(view);
		// The fetched history has four points, all drawn in one polyline.
		assertEquals(4, map.getPolylines().get(0).getPoints().size());
		// The history is handed over in a static field, which the map view clears once it has read
		// it.
		assertNull(AccountStore.historyJson);
		// Play runs to the last point (a stop of 125 minutes) and stops there.
		CheckBox play = (CheckBox) view.findViewById(R.id.checkBox_play);
		SeekBar progress = (SeekBar) view.findViewById(R.id.seekBar_play);
		play.setChecked(true);
		// Playback unticks the box by itself at the end, where progress is 3, the last index of
		// four points.
		waitUntil(() -> !play.isChecked());
		assertEquals(3, progress.getProgress());
		List<Marker> markers = map.getMarkers();
		// The last marker is the end point: 125 minutes parked is 2 h 5 min.
		assertTrue(markers.get(markers.size() - 1).getTitle().endsWith("\nParked:2h5min"));
		// Play again starts from the first point, a stop of 1445 minutes.
		play.setChecked(true);
		// Ticking again restarts at point 0.
		assertEquals(0, progress.getProgress());
		String title = markers.get(markers.size() - 1).getTitle();
		assertTrue(title, title.startsWith("Blue Sedan GPS\n"));
		// The first point was parked 1445 minutes, which is 1440 for one day plus 5, and the zero
		// hours are still printed.
		assertTrue(title, title.endsWith("\nSpeed:0.0Km/h  Course:North\nParked:1d0h5min"));
		// Made again, the screen finds the history already read: it says so and closes.
		controller.recreate();
		assertTrue(controller.get().isFinishing());
		assertEquals(view.getString(R.string.getdataerror), ShadowToast.getTextOfLatestToast());
		controller.pause();
	}

	@Test
	public void historyRefusesAnEndBeforeItsStart() {
		plateLogin(1);
		DeviceHistory history = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		// Only the end is moved to yesterday, putting it before the start the screen begins with,
		// so the query is refused locally.
		pickDate(history, R.id.button_end, yesterday());
		history.findViewById(R.id.button_query).performClick();
		assertEquals(history.getString(R.string.end_before_start), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> true);
		// The refusal comes before any request is sent and before any screen is started.
		assertTrue(server.calls.isEmpty());
		assertNull(startedClass(history));
	}

	@Test
	public void anEmptyHistoryShowsNoResultAndCloses() {
		plateLogin(1);
		// Device 102 has no history on the server, so the reply holds an empty devices array.
		store().setDeviceId(102);
		DeviceHistory history = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		history.findViewById(R.id.button_query).performClick();
		waitUntil(() -> startedClass(history) != null);
		// The reply is still in the static field here, because the map view has not been built
		// yet.
		assertTrue(AccountStore.historyJson, AccountStore.historyJson.contains("\"devices\":[]"));
		// Only created: the view finishes during creation with the no_result toast when the
		// history is empty.
		DeviceHistoryViewG view = Robolectric.buildActivity(DeviceHistoryViewG.class, shadowOf(history).getNextStartedActivity())
				.create().get();
		assertTrue(view.isFinishing());
		assertEquals(view.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
	}

	// ---- Monitoring and the offline map ----

	@Test
	public void monitoringShowsEveryDeviceWithItsNameAndIconOnTheBaiduMap() throws Exception {
		// Map type 2 gives the Baidu Monitoring screen for the user's two devices.
		userLogin(2);
		Intent intent = fromMore("Monitoring");
		assertEquals(Monitoring.class.getName(), intent.getComponent().getClassName());
		MapView mapView = (MapView) Robolectric.buildActivity(Monitoring.class, intent).setup().get().findViewById(R.id.bmapsView);
		// One child view per device, so the wait is for both.
		waitUntil(() -> mapView.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			View item = mapView.getChildAt(i);
			String name = ((TextView) item.findViewById(R.id.textView_map_item)).getText().toString();
			// Each item is matched to its device by the shown name, so the order of the children
			// does not matter.
			JSONObject device = server.device(name.equals("Blue Sedan") ? 101 : 102);
			assertEquals(device.getDouble("lat"), ((MapViewLayoutParams) item.getLayoutParams()).position.latitude, 0);
			int icon = shadowOf(((ImageView) item.findViewById(R.id.imageView_map_item)).getDrawable()).getCreatedFromResId();
			// An online device gets the stop icon and an offline one the offline icon.
			assertEquals(device.getBoolean("online") ? R.drawable.direction_stop : R.drawable.direction_offline, icon);
		}
	}

	@Test
	public void monitoringGMarksEveryDeviceOnTheGoogleMap() throws Exception {
		userLogin(1);
		Intent intent = fromMore("Monitoring");
		assertEquals(MonitoringG.class.getName(), intent.getComponent().getClassName());
		GoogleMap map = map(Robolectric.buildActivity(MonitoringG.class, intent).setup().get());
		waitUntil(() -> map.getMarkers().size() == 2);
		for (Marker marker : map.getMarkers()) {
			// The marker's title is the device name, which picks the server device to compare
			// positions with.
			JSONObject device = server.device(marker.getTitle().equals("Blue Sedan") ? 101 : 102);
			assertEquals(new LatLng(device.getDouble("lat"), device.getDouble("lng")), marker.getPosition());
		}
	}

	@Test
	public void offlineMapDownloadShowsItsProgressInTheRow() {
		plateLogin(2);
		Intent intent = fromMore("Offline map");
		ListView list = (ListView) Robolectric.buildActivity(OfflineMap.class, intent).setup().get().findViewById(R.id.listView_city);
		// Five rows of cities on the Baidu offline map screen.
		assertEquals(5, list.getAdapter().getCount());
		String first = (String) list.getAdapter().getItem(0), city = (String) list.getAdapter().getItem(1);
		// Tapping row 1 starts that city's download.
		list.performItemClick(null, 1, 1);
		// The row shows its progress after the name and two spaces: 20% after 400 ms, then 100%
		// after 2 s more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(city + "  20%", list.getAdapter().getItem(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(city + "  100%", list.getAdapter().getItem(1));
		// Only the tapped row changes; the first row keeps its text.
		assertEquals(first, list.getAdapter().getItem(0));
	}
}
