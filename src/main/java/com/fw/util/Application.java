package com.fw.util;

import org.json.JSONArray;

/**
 * The app's Application: holds the device list of a user-name login for every screen.
 */
public class Application extends android.app.Application {
	/** WeChat app id the pay request is registered under. */
	public static String wxAppId = "wx0000000000000000";

	private static JSONArray deviceList = new JSONArray();

	/** The "arr" of the GetDeviceList reply; json is the whole reply text. */
	public void saveDeviceList(JSONArray list, String json) {
		deviceList = list;
	}

	/** Never null: empty until a user-name login fetches the list. */
	public static JSONArray getDeviceList() {
		return deviceList;
	}
}
