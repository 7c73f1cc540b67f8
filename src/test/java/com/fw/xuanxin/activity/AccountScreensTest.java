/*
 * Drives the account screens against the PlatformServer started for each test. Each test logs in
 * through CommandTabTest.login, opens a screen with Robolectric, types into its fields and clicks.
 * It then checks the texts, toasts and dialogs shown. Where a screen sends a request, settle waits
 * for its progress dialog to close before the checks. The tests also read the server's stored
 * records and its calls list, to show what was written and in which order the requests were made.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.xuanxin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends CommandTabTest for login and settle, which sit on AppTest's fresh server and store.
 */
public class AccountScreensTest extends CommandTabTest {

	/** Opens the screen and waits for the request it starts with. */
	private static <T extends Activity> T open(Class<T> type) {
		// setup takes the activity through create, start and resume, which is where the screen
		// sends its first request.
		T screen = Robolectric.buildActivity(type).setup().get();
		// settle waits on the latest dialog, so it has to come straight after the step that shows
		// the progress dialog.
		settle();
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void deviceInfoShowsTheDetailAndTheRechargeAmount() throws Exception {
		// Plate login: the store holds user id 0, device 101 and model 75.
		login(1);
		DeviceInfo info = open(DeviceInfo.class);
		// A single joined string compares all five fields at once, with the amount in the last
		// place.
		assertEquals("868120000000101 2027-12-31 00:00:00 GT75 1440000000101 120.00", text(info, R.id.textView_devicesn) + " "
				+ text(info, R.id.textView_deviceexpreid) + " " + text(info, R.id.textView_devicemodel) + " "
				+ text(info, R.id.textView_devicephone) + " " + text(info, R.id.textView_recharge_amount));
		info.findViewById(R.id.rl_recharge).performClick();
		// The recharge dialog repeats the amount shown on the info screen, with two spaces on each
		// side.
		assertEquals("Please recharge  120.00  to keep the service",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void ownerInfoRequiresEveryFieldAndRefusesAUsedCarNumber() throws Exception {
		login(0);
		// Switches the chosen device from login's 101 to 102, the record that the checks below
		// read and change.
		store().setDeviceId(102);
		OwnerInfo owner = open(OwnerInfo.class);
		assertEquals("White Van", text(owner, R.id.textView_vehiclemodel));
		assertEquals("440300199202020022", text(owner, R.id.textView_idcard));
		View save = owner.findViewById(R.id.button_save);
		// While the car number field is hidden, the first save only reveals it. No request is
		// sent, as the calls list at the end shows.
		save.performClick();
		assertEquals(View.VISIBLE, owner.findViewById(R.id.editText_devicecarno).getVisibility());
		type(owner, R.id.editText_devicecarno, "A12345");
		save.performClick();
		// The phone is still empty, so the required-fields toast comes and nothing is sent.
		assertEquals(owner.getString(R.string.required_fields_null), ShadowToast.getTextOfLatestToast());
		type(owner, R.id.editText_userphone, "13900000102");
		save.performClick();
		settle();
		// A12345 is a car number already in use, so the server refuses it and the edit field stays
		// open for another try.
		assertEquals(owner.getString(R.string.carno_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, owner.findViewById(R.id.editText_devicecarno).getVisibility());
		// Spaces are typed around the number, while the shown and stored values below are B67890
		// without them.
		type(owner, R.id.editText_devicecarno, " B67890 ");
		save.performClick();
		settle();
		assertEquals(owner.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertEquals("B67890", text(owner, R.id.textView_devicecarno));
		assertEquals(View.GONE, owner.findViewById(R.id.editText_devicecarno).getVisibility());
		assertEquals("B67890 13900000102", server.device(102).getString("carNum") + " " + server.device(102).getString("cellPhone"));
		// There are two UpdateDevice2 calls, one for the refused A12345 and one for the accepted
		// B67890. The two saves with a field missing sent nothing.
		assertEquals("[GetDeviceDetail, UpdateDevice2, UpdateDevice2]", server.calls.toString());
	}

	@Test
	public void userInfoShowsTheAccount() throws Exception {
		login(0);
		UserInfo info = open(UserInfo.class);
		assertEquals("Demo Fleet Ltd demo Li Lei 13800000001 demo@example.com 1 Harbour Road, Shenzhen",
				text(info, R.id.textView_customername) + " " + text(info, R.id.textView_username) + " "
						+ text(info, R.id.textView_contact) + " " + text(info, R.id.textView_contactphone) + " "
						+ text(info, R.id.textView_email) + " " + text(info, R.id.textView_address));
	}

	/** Fills in the three fields of the password screen and taps save. */
	private static void change(Password screen, String old, String pass, String again) {
		type(screen, R.id.editText_password, old);
		type(screen, R.id.editText_newpassword, pass);
		type(screen, R.id.editText_newpassword2, again);
		screen.findViewById(R.id.button_save).performClick();
	}

	@Test
	public void passwordStopsAtTheFirstFailedCheck() throws Exception {
		login(0);
		Password screen = Robolectric.buildActivity(Password.class).setup().get();
		// Each case fixes the check that failed before it and breaks the next. The first has an
		// empty old password (with a short and differing new one too), the second an empty new
		// password, the third a five-character new password, and the fourth a differing
		// confirmation. toasts lines up with cases by index.
		String[][] cases = { { "", "12", "34" }, { "123456", "", "" }, { "123456", "12345", "12345" }, { "123456", "654321", "654322" } };
		int[] toasts = { R.string.old_password_cannot_be_empty, R.string.new_password_cannot_be_empty,
				R.string.new_password_length_error, R.string.confirm_password_error };
		for (int i = 0; i < cases.length; i++) {
			change(screen, cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// No dialog was ever shown, so none of the four cases reached the server.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void passwordIsChangedForTheLoginType() throws Exception {
		login(0);
		// Remember is on, so the stored password is expected to follow a successful change.
		store().setRemember(true);
		Password screen = Robolectric.buildActivity(Password.class).setup().get();
		change(screen, "000000", "654321", "654321");
		settle();
		// 000000 is not user 1's password, so the server refuses the change.
		assertEquals(screen.getString(R.string.change_password_fail), ShadowToast.getTextOfLatestToast());
		change(screen, "123456", "654321", "654321");
		settle();
		assertEquals(screen.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The user record now holds the new password, and with remember on the store holds it too.
		assertEquals("654321", server.user(1).getString("password"));
		assertEquals("654321", store().getPassword());

		// The plate login in the same test changes the device password: UpdateDevicePass writes to
		// device 101's record instead of the user's.
		login(1);
		store().setRemember(false);
		change(Robolectric.buildActivity(Password.class).setup().get(), "888888", "777777", "777777");
		settle();
		assertEquals("777777", server.device(101).getString("password"));
		// With remember off, the store still has 654321 from the user change, so the device change
		// did not write the store.
		assertEquals("654321", store().getPassword());
		// Calls in order: the refused user change, the accepted user change, then the device
		// change.
		assertEquals("[UpdateUserPass, UpdateUserPass, UpdateDevicePass]", server.calls.toString());
	}

	@Test
	public void alarmSetKeepsTheBoxesInTheStore() throws Exception {
		// Sound is set off in the store before the screen opens, to show that the boxes are read
		// from it. Alert and vibrate are on in a fresh store.
		store().setSoundEnabled(false);
		AlarmSet screen = Robolectric.buildActivity(AlarmSet.class).setup().get();
		CheckBox alert = screen.findViewById(R.id.checkBox_alert), sound = screen.findViewById(R.id.checkBox_sound),
				vibrate = screen.findViewById(R.id.checkBox_vibrate);
		assertTrue(alert.isChecked() && !sound.isChecked() && vibrate.isChecked());
		// Each click writes its box's new state to the store at once, before the screen is closed.
		alert.performClick();
		sound.performClick();
		assertFalse(store().isAlertEnabled());
		assertTrue(store().isSoundEnabled());
		assertTrue(store().isVibrateEnabled());
		screen.findViewById(R.id.button_back).performClick();
		assertTrue(screen.isFinishing());
	}
}
