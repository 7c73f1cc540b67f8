package com.fw.xuanxin.activity;

import android.app.Dialog;

import com.fw.util.Application;
import com.fw.xuanxin.AppTest;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.PlatformServer;

/** The Command tab's and the account screens' tests: an account logged in as Login leaves it. */
abstract class CommandTabTest extends AppTest {

	/** Device 101 chosen after a plate login (type 1) or a user-name login (type 0) of user 1. */
	void login(int type) throws Exception {
		store().setLoginType(type);
		store().setDeviceId(101);
		store().setTimeZone("8:00");
		store().setInstructionsUrl("http://127.0.0.1/page/instructions");
		if (type == 0) {
			store().setUserId(1);
			JSONArray list = new JSONArray().put(PlatformServer.pick(server.device(101), "id", "name", "sendCommand", "model",
					"maintainDate", "insuranceDate", "speedLimit"));
			((Application) RuntimeEnvironment.getApplication()).saveDeviceList(list, null);
		} else {
			store().setUserId(0);
			store().setDeviceModel(75);
			for (String key : new String[] { "maintainDate", "insuranceDate", "speedLimit" }) {
				store().saveString(key, server.device(101).getString(key));
			}
		}
	}

	/** Waits for the request whose progress dialog is the latest dialog to be answered. */
	static void settle() {
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}
}
