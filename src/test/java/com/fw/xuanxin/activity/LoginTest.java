/*
 * Drives the Login screen under Robolectric. Each test fills a tab, account and password through
 * the login helper, waits for the outcome, then checks three things: the activity Login started,
 * the account store, and the requests the test server recorded. A plate login stores its one
 * device straight from the reply. A user-name login also fetches the device list and chooses the
 * current device from it. Empty fields and a wrong password keep Login open, and a Chinese locale
 * asks for the privacy policy only until it is accepted.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TabHost;

import com.fw.util.Application;
import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	/** Opens Login, picks the tab (0 plate, 1 user name), types the account and taps login. */
	private Login login(int tab, String name, String password) {
		// setup() runs create, start and resume, so the tab host and the text fields exist before
		// the helper touches them.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TabHost) login.getTabHost()).setCurrentTab(tab);
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		// A refusal for an empty field is toasted before performClick returns, but the server
		// outcome is not, so callers wait with waitUntil before asserting on it.
		login.findViewById(R.id.button_login).performClick();
		return login;
	}

	@Test
	public void plateLoginStoresTheDeviceAndOpensMain() {
		Login login = login(0, "A12345", "888888");
		// Login finishing is the sign that the login succeeded and Main was started.
		waitUntil(() -> login.isFinishing());
		assertEquals(".activity.Main", startedClass(login));
		// Login type 1 marks a plate login, and the device id, name and model are those the server
		// holds for plate A12345.
		assertEquals(1, store().getLoginType());
		assertEquals(101, store().getDeviceId());
		assertEquals("Blue Sedan", store().getDeviceName());
		assertEquals(75, store().getDeviceModel());
		// A plate login has no user account, so the user id stays 0 while the typed password is
		// kept.
		assertEquals(0, store().getUserId());
		assertEquals("888888", store().getPassword());
	}

	@Test
	public void userLoginFetchesTheDevicesAndKeepsTheEarlierDevice() {
		// Device 102 is seeded as the choice from an earlier session of user 1, and because the
		// fetched list contains it, it stays current and takes the listed name White Van.
		store().setUserId(1);
		store().setDeviceId(102);
		Login login = login(1, "demo", "123456");
		waitUntil(() -> login.isFinishing());
		assertEquals(".activity.Main", startedClass(login));
		// Exactly two requests in this order: the user-name login first, then the device list it
		// needs.
		assertEquals("[Login, GetDeviceList]", server.calls.toString());
		assertEquals(0, store().getLoginType());
		assertEquals(2, Application.getDeviceList().length());
		assertEquals(102, store().getDeviceId());
		assertEquals("White Van", store().getDeviceName());
	}

	@Test
	public void userLoginTakesTheFirstDeviceWhenTheEarlierOneIsNotListed() {
		store().setUserId(1);
		// Id 999 is not in the fetched list, so the first listed device, 101, becomes current.
		store().setDeviceId(999);
		Login login = login(1, "demo", "123456");
		waitUntil(() -> login.isFinishing());
		assertEquals(101, store().getDeviceId());
	}

	@Test
	public void wrongPasswordShowsTheToastOfTheTab() {
		Login plate = login(0, "A12345", "000000");
		// The toast only follows the server's reply, so the wait covers both the single request
		// and the toast.
		waitUntil(() -> server.calls.size() == 1 && ShadowToast.getLatestToast() != null);
		assertEquals(plate.getString(R.string.plate_or_password_error), ShadowToast.getTextOfLatestToast());
		Login user = login(1, "demo", "000000");
		// Waiting for a second toast keeps the check from passing on the plate tab's toast still
		// being the latest.
		waitUntil(() -> server.calls.size() == 2 && ShadowToast.shownToastCount() == 2);
		assertEquals(user.getString(R.string.username_or_password_error), ShadowToast.getTextOfLatestToast());
		assertNull(startedClass(plate));
		assertNull(startedClass(user));
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() {
		// The empty plate is refused with a toast right away, so no wait is needed before reading
		// it.
		Login login = login(0, "", "888888");
		assertEquals(login.getString(R.string.plate_cannot_be_null), ShadowToast.getTextOfLatestToast());
		login(1, "demo", "");
		// The refusal comes from the second, unassigned Login; the first activity's resources give
		// the same string.
		assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> true);
		// The condition is true at once; the call only lets pending work settle, and no request
		// must have been recorded.
		assertTrue(server.calls.isEmpty());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aChineseLocaleAsksForThePrivacyPolicyOnceAndDefaultsToBaidu() {
		// Under the zh-rCN qualifier the privacy dialog shows on the first setup.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(privacy.isShowing());
		privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting stores the agreement and sets map type 2, the Baidu map named in the test.
		waitUntil(() -> store().isPrivacyAgreed());
		assertEquals(2, store().getMapType());
		// A second Login after agreeing must not show a new dialog, so the latest dialog is still
		// the privacy one.
		Robolectric.buildActivity(Login.class).setup();
		assertEquals(privacy, ShadowAlertDialog.getLatestAlertDialog());
		// Back on the first Login asks for confirmation with the sure_to_exit message instead of
		// leaving.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(login.getString(R.string.sure_to_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
