/*
 * Tests the Home screen after a real login through the Login screen against the test server. open
 * keeps the activity controller so that pauseHome can stop Home's status polling after each test.
 * sounds gives every MediaPlayer playable media and records each player created in played. The
 * tests wait on the screen's texts for the poll to answer. They then check the alarm bar, the
 * icons and the started service, the start command's sound and GetResponse polling, and the
 * refusal of a command to an offline device.
 */
package com.fw.xuanxin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
	private ActivityController<Home> controller;
	/**
	 * Holds each MediaPlayer created during a test, in order, so its size counts the sounds
	 * played.
	 */
	private final List<MediaPlayer> played = new ArrayList<MediaPlayer>();

	/** Logs in through Login as a user would (tab 0 plate, 1 user name) and takes Main's start off the queue. */
	public static void logIn(int tab, String name, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TabHost) login.getTabHost()).setCurrentTab(tab);
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		waitUntil(() -> login.isFinishing());
		// Removes Login's start of Main, so that startedClass calls in the tests see the screens
		// Home starts instead.
		shadowOf(login).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Home open() {
		// Kept in controller so that pauseHome can pause this screen after the test.
		controller = Robolectric.buildActivity(Home.class).setup();
		return controller.get();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Before
	public void sounds() {
		// Every source gets a length of 100 ms and no preparation delay, so creating a player for
		// a sound succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
	}

	/** Pausing ends the 10 s status poller, so it cannot reach a later test. */
	@After
	public void pauseHome() {
		if (controller != null) {
			controller.pause();
		}
	}

	@Test
	public void statusPollFillsTheAlarmBarIconsAndVoltage() {
		logIn(0, "A12345", "888888");
		Home home = open();
		// Waits on both the voltage text and the alarm bar, since status poll answers fill both.
		waitUntil(() -> text(home, R.id.tv_voltage).equals("12.6V")
				&& home.findViewById(R.id.linearlayout_alarm).getVisibility() == View.VISIBLE);
		assertEquals("2026-12-17 09:45:00 Door opened", text(home, R.id.textView_alarm));
		assertEquals("26℃", text(home, R.id.tv_temperature));
		assertEquals("Blue Sedan", text(home, R.id.tv_name));
		assertEquals(R.drawable.pic_gps_4, shadowOf(((ImageView) home.findViewById(R.id.iv_GPS)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.pic_4g_3, shadowOf(((ImageView) home.findViewById(R.id.iv_GSM)).getDrawable()).getCreatedFromResId());
		// The polled alarm also starts the Alert service, which is read from the application's
		// queue of started services.
		assertEquals(".service.Alert", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
		home.findViewById(R.id.linearlayout_alarm).performClick();
		// A tap on the alarm bar opens DeviceMessage.
		assertEquals(".activity.DeviceMessage", startedClass(home));
	}

	@Test
	public void startCommandPollsForTheAnswerAndPlaysTheStartSoundOnce() throws Exception {
		logIn(0, "A12345", "888888");
		Home home = open();
		waitUntil(() -> text(home, R.id.tv_voltage).equals("12.6V"));
		home.findViewById(R.id.btn_start).performClick();
		// The start button first asks for confirmation, and nothing is sent before the positive
		// button.
		assertEquals(home.getString(R.string.PS_start_up), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// Waits for both the success toast and the single sound, since they come at different
		// moments.
		waitUntil(() -> home.getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()) && played.size() == 1);
		assertEquals(R.raw.eng_on, shadowOf(played.get(0)).getSourceResId());
		// A single GetResponse call got the answer, and no further polling followed.
		assertEquals(1, Collections.frequency(server.calls, "GetResponse"));
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		// a later status reply of the running engine plays nothing more
		server.device(101).put("dy", "12.4");
		// Pause ends the poller and resume starts it again, so the new voltage of 12.4 is read.
		controller.pause().resume();
		waitUntil(() -> text(home, R.id.tv_voltage).equals("12.4V"));
		// The later poll of the running engine left the count at one sound.
		assertEquals(1, played.size());
	}

	@Test
	public void offlineDeviceRefusesTheCommandWithoutPolling() {
		// B67890 with 666666 is a device that has no car number yet and that the server reports as
		// offline.
		logIn(0, "B67890", "666666");
		Home home = open();
		// first load without a car number asks for the owner info
		assertEquals("The car number or the owner's phone is missing.\nFill in the owner info now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// startedClass turns non-null once Home starts OwnerInfo after the confirm.
		waitUntil(() -> startedClass(home) != null);
		assertEquals(".activity.OwnerInfo", startedClass(home));
		// The fence command is sent to the offline device once confirmed.
		home.findViewById(R.id.rl_set_fence).performClick();
		confirm();
		waitUntil(() -> home.getString(R.string.device_offline).equals(ShadowToast.getTextOfLatestToast()));
		// responseThread stays null and no GetResponse was sent, so the offline refusal came
		// before any polling started.
		assertNull(home.responseThread);
		assertFalse(server.calls.contains("GetResponse"));
	}
}
