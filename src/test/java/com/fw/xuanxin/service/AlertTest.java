/*
 * Drives the Alert service's warning polling: starting it schedules a repeating 10 s alarm, and
 * each fire, while alerts are enabled, asks the server GetNewWarn and posts notification 1 for the
 * next warning. HomeTest.logIn chooses the login kind (1 user, 0 plate here), which decides the
 * title and the screen the notification opens. The store's alert and vibrate switches are read
 * when the alarm fires, so flipping them between fires changes what happens next. stopAlert
 * destroys the service after each test unless the test already did.
 */
package com.fw.xuanxin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.activity.HomeTest;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class AlertTest extends AppTest {
	private ServiceController<Alert> alert;

	private final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications =
			(NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void stopAlert() {
		if (alert != null) {
			alert.destroy();
		}
	}

	/** Starts Alert and checks its alarm repeats every 10 s. */
	private void start() {
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		// peekNextScheduledAlarm looks without removing, so fire can send the same repeating alarm
		// again.
		assertEquals(10000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
	}

	private void fire() {
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
	}

	private String title() {
		Notification notification = shadowOf(notifications).getNotification(1);
		// Null until a notification with id 1 is posted, so waiting for a non-null title waits for
		// the first warning.
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
	}

	private int asked() {
		return Collections.frequency(server.calls, "GetNewWarn");
	}

	@Test
	public void userLoginGetsANotificationPerWarningTitledWithTheDeviceName() {
		HomeTest.logIn(1, "demo", "123456");
		start();
		fire();
		waitUntil(() -> title() != null);
		Notification notification = shadowOf(notifications).getNotification(1);
		// For a user login the title is the device name joined to the warning text with no space
		// between.
		assertEquals("Blue SedanVibration alarm", title());
		assertEquals("2026-12-17 08:30:00", notification.extras.getString(Notification.EXTRA_TEXT));
		// Both vibrate and sound are set here; with vibrate off in the store the plate test gets
		// DEFAULT_SOUND alone.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, notification.defaults);
		assertEquals(".activity.Main", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
		fire();
		// The next fire shows the next warning, on another device, in place of notification 1.
		waitUntil(() -> "White VanPower cut alarm".equals(title()));
	}

	@Test
	public void plateLoginAsksNothingWhileAlertsAreOffThenMovesLastIdOn() {
		HomeTest.logIn(0, "A12345", "888888");
		store().setAlertEnabled(false);
		start();
		fire();
		// Idling lets the first fire finish while alerts are still off; asked() counting 1
		// afterwards proves that fire asked nothing.
		shadowOf(Looper.getMainLooper()).idle();
		store().setAlertEnabled(true);
		store().setVibrateEnabled(false);
		fire();
		waitUntil(() -> title() != null);
		assertEquals(1, asked());
		assertEquals("Vibration alarm", title());
		assertEquals(Notification.DEFAULT_SOUND, shadowOf(notifications).getNotification(1).defaults);
		assertEquals(".activity.DeviceMessage",
				shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getComponent().getShortClassName());
		// the other device's warning 2 is skipped, then nothing is newer than 3
		fire();
		waitUntil(() -> "Door opened".equals(title()));
		fire();
		// The third fire asks again but finds nothing newer, so the title stays "Door opened".
		waitUntil(() -> asked() == 3);
		assertEquals("Door opened", title());
		// Stopped, the service leaves no alarm behind.
		alert.destroy();
		// Cleared so stopAlert does not destroy the service a second time.
		alert = null;
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
