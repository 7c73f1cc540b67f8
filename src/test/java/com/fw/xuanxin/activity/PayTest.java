/*
 * Drives the Pay screen through a WeChat payment round. openPay fills the screen for device 101.
 * payAndGetOrder taps pay and captures the order intent addressed to WXPayEntryActivity.
 * showResult starts that activity with a response and reads the single pay broadcast it sends. The
 * captured response unchanged counts as unpaid, while the paid test copies it and sets error code
 * 0. A refused order is checked apart: its server text reaches a toast and no screen opens.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.wxapi.WXPayEntryActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTest {

	/** Opens Pay for device 101 and waits until GetDeviceDetail and GetAmountMoney have filled it. */
	private Pay openPay(String fee) {
		store().setDeviceId(101);
		Pay pay = Robolectric.buildActivity(Pay.class).setup().get();
		// The spaces around the fee make the match exact, so waiting for " 120 " does not stop on
		// a label holding 1200 or 12; 868120000000101 is the serial the screen must show for
		// device 101.
		waitUntil(() -> text(pay, R.id.tv_sn).equals("868120000000101") && text(pay, R.id.rbtn_money).contains(" " + fee + " "));
		return pay;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps pay and returns the order the WeChat stand-in handed on to WXPayEntryActivity. */
	private Intent payAndGetOrder(Pay pay) {
		pay.findViewById(R.id.button_confrim).performClick();
		waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertTrue(server.calls.contains("WxPay"));
		// The button stays disabled while the order is out; the unpaid test waits for it to come
		// back only after the failure broadcast.
		assertFalse(pay.findViewById(R.id.button_confrim).isEnabled());
		// The peek above leaves the intent queued; getNextStartedActivity takes it off, so it is
		// the order intent itself that is checked and returned.
		Intent order = shadowOf(pay).getNextStartedActivity();
		assertEquals("com.fw.xuanxin.wxapi.WXPayEntryActivity", order.getComponent().getClassName());
		assertEquals("wx1011", order.getStringExtra("_wxapi_payresp_prepayid"));
		return order;
	}

	/** Shows the pay result and returns the "Result" of the pay broadcast it sent. */
	private int showResult(Intent response, int text, int picture) {
		WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, response).setup().get();
		waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertEquals(result.getString(text), text(result, R.id.textView_status));
		assertEquals(picture, shadowOf(result.findViewById(R.id.imageView_status).getBackground()).getCreatedFromResId());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Exactly one broadcast is allowed, so a result reported twice fails here.
		assertEquals(1, broadcasts.size());
		assertEquals("com.fw.xuanxin.pay", broadcasts.get(0).getAction());
		// The -1 default marks a broadcast without a Result extra, which neither test accepts
		// (they expect 0 and 1).
		return broadcasts.get(0).getIntExtra("Result", -1);
	}

	@Test
	public void unpaidOrderShowsFailureAndEnablesThePayButtonAgain() {
		Pay pay = openPay("120");
		Intent order = payAndGetOrder(pay);
		assertEquals(0, showResult(order, R.string.recharge_fail, R.drawable.recharge_fail));
		waitUntil(() -> pay.findViewById(R.id.button_confrim).isEnabled());
	}

	@Test
	public void paidOrderShowsSuccessAndGreysOutThePayButton() {
		Pay pay = openPay("120");
		// Copying leaves the captured order intent as it was and adds the error code to the copy
		// only.
		Intent paid = new Intent(payAndGetOrder(pay));
		// The test plays WeChat here: the same response with error code 0 (paid).
		paid.putExtra("_wxapi_baseresp_errcode", 0);
		assertEquals(1, showResult(paid, R.string.recharge_success, R.drawable.recharge_success));
		View button = pay.findViewById(R.id.button_confrim);
		// Success is shown by the grey bg_btn_gray_r background, so the test waits for that
		// drawable and then checks the button is still disabled.
		waitUntil(() -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.bg_btn_gray_r);
		assertFalse(button.isEnabled());
	}

	@Test
	public void refusedOrderShowsTheServerMessage() throws Exception {
		// With money "0" the fee label reads " 0 ", which openPay waits for; the server then
		// refuses the order with its own message.
		server.device(101).put("money", "0");
		Pay pay = openPay("0");
		pay.findViewById(R.id.button_confrim).performClick();
		waitUntil(() -> "The fee must be more than 0".equals(ShadowToast.getTextOfLatestToast()));
		// No activity was started, so the order never reached WeChat, and the button is usable
		// again.
		assertNull(startedClass(pay));
		assertTrue(pay.findViewById(R.id.button_confrim).isEnabled());
	}
}
