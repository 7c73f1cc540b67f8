/*
 * Tests the More screen's menu and the screens it opens. userMore() seeds the store as a user-name
 * login on the Baidu map with the violations page address, then builds More. The controller is
 * kept in a field so the @After method can pause it and end its polling. menu() maps each label to
 * its button by walking the flipper's pages, table rows and cells, and open() taps one and builds
 * the started screen from its intent. Commands are checked through the server's recorded commands,
 * the GetResponse poll count and the toasts.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.util.Application;
import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.service.Alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends AppTest {
	/**
	 * Saved under weizhangUrl and expected as the first page the traffic violations screen loads.
	 */
	private static final String URL = "http://127.0.0.1:18321/page/violations";
	/**
	 * Holds the More a test built so pauseMore can pause it; it stays null in tests that build
	 * none.
	 */
	private ActivityController<More> controller;

	/** Pausing ends More's status polling thread. */
	@After
	public void pauseMore() {
		if (controller != null) {
			controller.pause();
		}
	}

	/** More as Main's tab opens it after a user-name login (device 101, model 75) on the Baidu map. */
	private More userMore() throws Exception {
		((Application) RuntimeEnvironment.getApplication()).saveDeviceList(server.devices(), "");
		// Login type 0 is a user-name login, which is what gives the full two-page menu.
		store().setLoginType(0);
		store().setUserId(1);
		store().setDeviceId(101);
		store().setDeviceName("Blue Sedan");
		store().setTimeZone("8:00");
		store().setMapType(2);
		// The traffic violations screen loads the address stored under this key.
		store().saveString("weizhangUrl", URL);
		controller = Robolectric.buildActivity(More.class).setup();
		return controller.get();
	}

	/** The menu's buttons by their labels, page by page. */
	private static Map<String, Button> menu(More more) {
		Map<String, Button> items = new LinkedHashMap<String, Button>();
		ViewFlipper flipper = more.findViewById(R.id.viewFlipper);
		for (int page = 0; page < flipper.getChildCount(); page++) {
			// The first page holds the left table and any other page the right one.
			TableLayout table = flipper.getChildAt(page).findViewById(page == 0 ? R.id.home_tableLayout_left : R.id.home_tableLayout_right);
			for (int r = 0; r < table.getChildCount(); r++) {
				TableRow row = (TableRow) table.getChildAt(r);
				for (int c = 0; c < row.getChildCount(); c++) {
					ViewGroup cell = (ViewGroup) row.getChildAt(c);
					// Cells without a Button first are skipped; the label is the cell's second
					// child.
					if (cell.getChildAt(0) instanceof Button) {
						// The LinkedHashMap keeps page, row and cell order, which the tests
						// compare as a string; a repeated label would keep only its last button.
						items.put(((TextView) cell.getChildAt(1)).getText().toString(), (Button) cell.getChildAt(0));
					}
				}
			}
		}
		return items;
	}

	/** Taps a menu item and starts the screen it asks for. */
	private static <T extends Activity> T open(More more, String item, Class<T> screen) {
		menu(more).get(item).performClick();
		// Builds the screen from the intent More started last; the tap must have started one.
		return Robolectric.buildActivity(screen, shadowOf(more).getNextStartedActivity()).setup().get();
	}

	/** Taps OK in the latest dialog; the dialog hands the tap on through the main looper. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int polls() {
		// Counts only GetResponse calls, the polls for a command's answer, over a copy of the
		// recorded list.
		return Collections.frequency(new ArrayList<String>(server.calls), "GetResponse");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void userMenuHasEveryItemOnTwoPagesUnderTheStatusTitle() throws Exception {
		More more = userMore();
		assertEquals("[Tracking, History, Fence, Customer service, Recharge, Device messages, Traffic violations, Navigation, "
				+ "Message center, User info, Monitoring, Offline map, GPS setting, Remote control, Log out]", menu(more).keySet().toString());
		ViewFlipper flipper = more.findViewById(R.id.viewFlipper);
		assertEquals(2, flipper.getChildCount());
		// A fling from x 300 to x 100 moves left, to the second page.
		more.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0), 0, 0);
		assertEquals(1, flipper.getDisplayedChild());

		// The alarm bar appears once the status reply has arrived.
		waitUntil(() -> more.findViewById(R.id.linearlayout_alarm).getVisibility() == View.VISIBLE);
		// The title joins the device name and its state.
		assertEquals("Blue Sedan Stopped ", text(more, R.id.textView_Title));
		assertEquals("2026-12-17 09:45:00 Door opened", text(more, R.id.textView_alarm));
		more.findViewById(R.id.linearlayout_alarm).performClick();
		assertEquals(".activity.DeviceMessage", startedClass(more));

		menu(more).get("Customer service").performClick();
		// The labels use the full-width colon, and the factory and distributor details come from
		// the server's account data.
		assertEquals("Factory\uff1aDemo Factory\nFactory phone\uff1a0755-80000000\nDistributor\uff1aDemo Distributor\nDistributor phone\uff1a0755-80000001",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void plateMenuOnGoogleMapHasNoUserOrModelItemsOnOnePage() {
		// A plate login of the van (model 0) on the Google map.
		store().setLoginType(1);
		store().setUserId(0);
		store().setDeviceId(102);
		store().setDeviceName("White Van");
		store().setDeviceModel(0);
		store().setMapType(1);
		// The distributor name stored here is the one the customer service dialog shows.
		store().saveString("distributorName", "Van Dealer");
		controller = Robolectric.buildActivity(More.class).setup();
		More more = controller.get();
		// Eight items, which fit on one page.
		assertEquals("[Tracking, History, Fence, Customer service, Recharge, Device messages, Traffic violations, Log out]",
				menu(more).keySet().toString());
		assertEquals(1, ((ViewFlipper) more.findViewById(R.id.viewFlipper)).getChildCount());
		menu(more).get("Customer service").performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Distributor\uff1aVan Dealer\n"));
	}

	@Test
	public void gpsSettingSendsTheChoiceAndPreselectsTheAnsweredState() throws Exception {
		More more = userMore();
		menu(more).get("GPS setting").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = (Spinner) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		// Nothing has been answered yet, so the first option is selected.
		assertEquals(0, spinner.getSelectedItemPosition());
		spinner.setSelection(1);
		confirm();
		// The settings reload after the answer shows a progress dialog; the reply has been read once it is gone.
		waitUntil(() -> server.calls.contains("GetDeviceSetInfo") && !ShadowDialog.getLatestDialog().isShowing());
		// The second recorded command is the GPS setting sent with the chosen option.
		assertEquals("S621", server.commands.get(1).getString("commandName"));
		assertEquals(more.getString(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		menu(more).get("GPS setting").performClick();
		// Reopened, the dialog preselects option 1 from the reloaded settings.
		assertEquals(1, ((Spinner) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getSelectedItemPosition());
	}

	@Test
	public void commandToAnOfflineDeviceShowsTheRefusal() throws Exception {
		// The server refuses commands to a device marked offline.
		server.device(101).put("online", false);
		More more = userMore();
		menu(more).get("Remote control").performClick();
		confirm();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(more.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
		// A refused command is never polled for an answer.
		assertEquals(0, polls());
	}

	@Test
	public void commandTheDeviceNeverAnswersEndsAfterThreePolls() throws Exception {
		// The device takes commands but never answers them.
		server.device(101).put("responds", false);
		More more = userMore();
		menu(more).get("Remote control").performClick();
		confirm();
		// Each repeat poll is sent 5 s after the last on the looper's clock; the main thread never waits.
		waitUntilOnClock(() -> ShadowToast.getLatestToast() != null);
		assertEquals(more.getString(R.string.commandsendtimeout), ShadowToast.getTextOfLatestToast());
		// The timeout toast comes after exactly three polls.
		assertEquals(3, polls());
		assertEquals("C87", server.commands.get(1).getString("commandName"));
	}

	@Test
	public void logoutStopsTheAlertServiceAndOpensLogin() throws Exception {
		More more = userMore();
		menu(more).get("Log out").performClick();
		confirm();
		// Logging out stops the Alert service before Login is started.
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(".activity.Login", startedClass(more));
		assertTrue(more.isFinishing());
	}

	@Test
	public void illegalOpensTheStoredPageWhoseTelLinksOpenTheDialer() throws Exception {
		Wed wed = open(userMore(), "Traffic violations", Wed.class);
		assertEquals("Traffic violations", text(wed, R.id.textView_Title));
		WebView webView = wed.findViewById(R.id.webView);
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Returning true keeps tel: links out of the WebView and hands them to the dialer.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:075580000000"));
		Intent dial = shadowOf(wed).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:075580000000", dial.getDataString());
		// Other links load in the same WebView.
		client.shouldOverrideUrlLoading(webView, URL + "/2");
		assertEquals(URL + "/2", shadowOf(webView).getLastLoadedUrl());
	}

	/** The list's rows as "text / time", once they have arrived. */
	private static List<String> rows(DeviceMessage screen) {
		ListView list = screen.findViewById(R.id.listView);
		// The adapter is only set once the messages have arrived.
		waitUntil(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is made by the adapter itself with no view to reuse, then read from its two
			// standard text views.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	@Test
	public void deviceMessagesListTheDevicesWarningsAndMessageCenterTheUsers() throws Exception {
		More more = userMore();
		DeviceMessage messages = open(more, "Device messages", DeviceMessage.class);
		assertEquals("Device messages", text(messages, R.id.textView_Title));
		assertEquals("[Door opened / 2026-12-17 09:45:00, Vibration alarm / 2026-12-17 08:30:00]", rows(messages).toString());
		// Message is a kind of DeviceMessage; it lists the user's messages, adding one the device
		// list lacks.
		DeviceMessage center = open(more, "Message center", Message.class);
		assertEquals("Message center", text(center, R.id.textView_Title));
		assertEquals("[Door opened / 2026-12-17 09:45:00, Power cut alarm / 2026-12-17 09:10:00, Vibration alarm / 2026-12-17 08:30:00]",
				rows(center).toString());
	}

	@Test
	public void navigationHandsTheCarsPositionToAMapApp() throws Exception {
		Navigation navigation = open(userMore(), "Navigation", Navigation.class);
		// Navigation finishes once it has handed the position on.
		waitUntil(navigation::isFinishing);
		Intent geo = shadowOf(navigation).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The car's position is both the geo point and the query.
		assertEquals("geo:22.543096,114.057865?q=22.543096,114.057865", geo.getDataString());
	}

	@Test
	public void fenceRefusesAnEmptyRadiusAndSavesAroundTheCar() throws Exception {
		DeviceZone zone = open(userMore(), "Fence", DeviceZone.class);
		EditText radius = zone.findViewById(R.id.editText_radius);
		// The radius is filled once the saved fence has arrived, 500 here.
		waitUntil(() -> radius.getText().length() > 0);
		assertEquals("500", radius.getText().toString());
		assertEquals("22.543096, 114.057865", text(zone, R.id.textView_center));
		radius.setText("");
		// An empty radius is refused locally, before the position is requested.
		zone.findViewById(R.id.button_save).performClick();
		assertEquals(zone.getString(R.string.radius_cannot_be_null), ShadowToast.getTextOfLatestToast());
		assertFalse(server.calls.contains("GetTracking"));

		// The car moves on the server; saving reads the new position and stores the fence there
		// with the typed radius.
		server.device(101).put("lat", 22.55).put("lng", 114.06);
		radius.setText("800");
		zone.findViewById(R.id.button_save).performClick();
		// Two toasts: the earlier refusal and the save result.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(zone.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertEquals("22.55, 114.06", text(zone, R.id.textView_center));
		JSONObject fence = server.device(101).getJSONObject("fence");
		assertEquals("22.55 114.06 800", fence.getDouble("lat") + " " + fence.getDouble("lng") + " " + fence.getInt("radius"));
	}
}
