package com.fw.xuanxin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.xuanxin.activity.Home;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PlatformServer;

/**
 * Runs each test against a fresh platform stand-in on the address of the app's server_url, with
 * the app's static state (the AccountStore singleton, the device list, Home.firstLoad) as a new
 * process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PlatformServer server;

	@Before
	public void startServer() throws Exception {
		setStatic(AccountStore.class, "instance", null);
		setStatic(Application.class, "deviceList", new JSONArray());
		Home.firstLoad = true;
		AccountStore.historyJson = null;
		String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		server = PlatformServer.start(URI.create(url).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected AccountStore store() {
		return AccountStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Lets the main looper run, with requests going on in the background, until done holds (10 s at most). */
	protected static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** As waitUntil, moving the main looper's clock on a second at each look; fails if the main thread was held 5 s. */
	protected static void waitUntilOnClock(BooleanSupplier done) {
		long started = System.currentTimeMillis();
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return done.getAsBoolean();
		});
		assertTrue("the main thread was held", System.currentTimeMillis() - started < 5000);
	}

	/** The class name of the activity that activity started last, or null. */
	protected static String startedClass(android.app.Activity activity) {
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
	}
}
