/*
 * Tests the two-step password reset against the test server. Forgot1 takes a phone number and,
 * once ForgotCheck accepts it, starts Forgot2 with that number as the phoneNumber extra. Forgot2
 * then sends the code and the new password through Forgot. The helpers build each screen, fill its
 * fields and tap next. The tests read server.data and server.calls to check what was stored and
 * which requests went out, including none when a field check fails first.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ForgotTest extends AppTest {
	/**
	 * This is the phone the server ties to device 101, whose password a reset changes.
	 */
	private static final String PHONE = "13900000101";

	private Forgot1 forgot1(String phone) {
		Forgot1 forgot1 = Robolectric.buildActivity(Forgot1.class).setup().get();
		((EditText) forgot1.findViewById(R.id.et_phone)).setText(phone);
		// The tap sends the request, and callers wait for its answer themselves.
		forgot1.findViewById(R.id.btn_next).performClick();
		return forgot1;
	}

	private Forgot2 forgot2(String code) {
		// Forgot2 gets the number only through the phoneNumber extra, as Forgot1 passes it. The
		// same new password is typed into both fields.
		Forgot2 forgot2 = Robolectric.buildActivity(Forgot2.class, new Intent().putExtra("phoneNumber", PHONE)).setup().get();
		((EditText) forgot2.findViewById(R.id.et_code)).setText(code);
		((EditText) forgot2.findViewById(R.id.et_pwd)).setText("246810");
		((EditText) forgot2.findViewById(R.id.et_pwds)).setText("246810");
		forgot2.findViewById(R.id.btn_next).performClick();
		return forgot2;
	}

	@Test
	public void loginProblemLinkLeadsToAResetAndThePlateLoginTakesTheNewPassword() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TabHost) login.getTabHost()).setCurrentTab(0);
		// The problem link is tapped on tab 0, the plate tab.
		login.findViewById(R.id.tv_login_problem).performClick();
		assertEquals(".activity.Forgot1", shadowOf(login).getNextStartedActivity().getComponent().getShortClassName());

		Forgot1 forgot1 = forgot1(PHONE);
		// Waits for the ForgotCheck answer, after which Forgot1 starts Forgot2.
		waitUntil(() -> startedClass(forgot1) != null);
		Intent next = shadowOf(forgot1).getNextStartedActivity();
		assertEquals(".activity.Forgot2", next.getComponent().getShortClassName());
		assertEquals(PHONE, next.getStringExtra("phoneNumber"));

		// The right code is read from the checkCodes entry that ForgotCheck stored on the server
		// for this phone.
		String code = server.data.getJSONObject("checkCodes").getJSONObject(PHONE).getString("code");
		Forgot2 forgot2 = forgot2(code);
		// Forgot2 finishes itself once the reset succeeds.
		waitUntil(() -> forgot2.isFinishing());
		assertEquals(forgot2.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.editText_UserName)).setText("A12345");
		((EditText) login.findViewById(R.id.editText_Password)).setText("246810");
		// The plate login uses the new password, 246810.
		login.findViewById(R.id.button_login).performClick();
		waitUntil(() -> login.isFinishing());
		assertEquals(".activity.Main", startedClass(login));
		// There are exactly three requests, so the login succeeded with the reset password and
		// nothing else went between.
		assertEquals("[ForgotCheck, Forgot, Login]", server.calls.toString());
	}

	@Test
	public void emptyPhoneAsksNothingAndAnUnknownPhoneIsRefused() {
		// A phone of one space counts as empty, so the check is made before any request.
		Forgot1 forgot1 = forgot1(" ");
		assertEquals(forgot1.getString(R.string.phone_cannot_be_null), ShadowToast.getTextOfLatestToast());
		// Running the main looper lets any queued work run, so an empty calls list shows that no
		// request was made.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.calls.isEmpty());
		// An extra digit gives a number the server does not know. The second toast is its refusal,
		// and Forgot2 is not started.
		forgot1(PHONE + "9");
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(forgot1.getString(R.string.forget_phone_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, startedClass(forgot1));
	}

	@Test
	public void wrongCodeKeepsTheOldPassword() throws Exception {
		// Seeds a known code for the phone, so the test decides what the right code is.
		server.data.put("checkCodes", new JSONObject().put(PHONE,
				new JSONObject().put("code", "135790").put("time", System.currentTimeMillis())));
		// 975310 is not the seeded 135790, so the server refuses it and device 101 keeps 888888.
		Forgot2 forgot2 = forgot2("975310");
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(forgot2.getString(R.string.check_code_error), ShadowToast.getTextOfLatestToast());
		assertFalse(forgot2.isFinishing());
		assertEquals("888888", server.device(101).getString("password"));
	}

	@Test
	public void eachEmptyOrDifferingPasswordIsNamedAndNothingIsSent() {
		// Only the code is filled at first. Each tap then meets one more filled field and gives
		// its own toast.
		Forgot2 forgot2 = Robolectric.buildActivity(Forgot2.class, new Intent().putExtra("phoneNumber", PHONE)).setup().get();
		((EditText) forgot2.findViewById(R.id.et_code)).setText("135790");
		forgot2.findViewById(R.id.btn_next).performClick();
		assertEquals(forgot2.getString(R.string.new_password_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		((EditText) forgot2.findViewById(R.id.et_pwd)).setText("246810");
		forgot2.findViewById(R.id.btn_next).performClick();
		// With the confirmation empty, the toast is confirm_password_error, not an empty-field
		// one.
		assertEquals(forgot2.getString(R.string.confirm_password_error), ShadowToast.getTextOfLatestToast());
		((EditText) forgot2.findViewById(R.id.et_pwds)).setText("246811");
		forgot2.findViewById(R.id.btn_next).performClick();
		// Three toasts were shown, one per tap.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(forgot2.getString(R.string.confirm_password_error), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.calls.isEmpty());
	}

	@Test
	public void codeButtonStaysLockedForSixtySecondsThenResends() {
		// Forgot2 locks the code button when it opens, so no tap is needed to start the 60 s
		// count.
		ActivityController<Forgot2> controller = Robolectric.buildActivity(Forgot2.class, new Intent().putExtra("phoneNumber", PHONE)).setup();
		Forgot2 forgot2 = controller.get();
		Button button = (Button) forgot2.findViewById(R.id.btn_get_code);
		// At 59 s the button is still locked and its text shows a countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(button.isClickable());
		assertTrue(button.getText().toString().startsWith("Get code("));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(button.isClickable());
		assertEquals("Get code", button.getText().toString());
		// The unlocked button sends ForgotCheck again and is locked again, which the wait detects.
		button.performClick();
		waitUntil(() -> !button.isClickable());
		assertEquals("[ForgotCheck]", server.calls.toString());
		// Closed, the screen's lock timer ends with it and never unlocks the button.
		controller.destroy();
		// Sixty more seconds pass and the button stays locked, because the timer ended with the
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(button.isClickable());
	}
}
