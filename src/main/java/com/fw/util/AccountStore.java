/*
 * Keeps the login, the chosen device and the warning switches as named values in one private
 * preferences file, reached through one lazily created instance per process. Each typed getter
 * supplies its own default for a key that was never saved, and each setter writes at once, so a
 * later read from any screen sees the new value. historyJson is a plain static field held only in
 * memory, outside the file.
 */
package com.fw.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account and device the app works with, kept in SharedPreferences so they survive a restart.
 * One instance per process.
 */
public class AccountStore {
	/** Reply of GetDevicesHistory, handed from DeviceHistory to DeviceHistoryViewG. */
	public static String historyJson;

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AccountStore instance;
	private final SharedPreferences preferences;

	private AccountStore(Context context) {
		// The application context is taken so the long-lived instance holds no activity.
		preferences = context.getApplicationContext().getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so two threads asking at once cannot each build an instance; the context given
	 * on any later call is ignored.
	 */
	public static synchronized AccountStore getInstance(Context context) {
		if (instance == null) {
			instance = new AccountStore(context);
		}
		return instance;
	}

	public String getString(String key) {
		// A missing key reads as an empty string; getPassword and getDeviceName call the
		// preferences directly so that they get null instead.
		return preferences.getString(key, "");
	}

	public void saveString(String key, String value) {
		// commit writes synchronously on the calling thread and returns only once the file is
		// stored.
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * Private so that only the named accessors below choose the key and default of each integer
	 * setting.
	 */
	private int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	private void saveInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	private void saveBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	/** 1 plate login, 0 user-name login. */
	public int getLoginType() { return getInt("loginType", 0); }
	public void setLoginType(int loginType) { saveInt("loginType", loginType); }

	/** 1 Google, 2 Baidu, 0 not chosen yet. */
	public int getMapType() { return getInt("mapType", 0); }
	public void setMapType(int mapType) { saveInt("mapType", mapType); }

	public String getUserName() { return getString("userName"); }
	public void setUserName(String userName) { saveString("userName", userName); }

	/** Null until a login stores one. */
	public String getPassword() { return preferences.getString("password", null); }
	/**
	 * Stored through saveString, so once it is set getPassword returns text rather than null.
	 */
	public void setPassword(String password) { saveString("password", password); }

	public boolean isRemember() { return getBoolean("remember", false); }
	public void setRemember(boolean remember) { saveBoolean("remember", remember); }

	public boolean isPrivacyAgreed() { return getBoolean("privacyAgreed", false); }
	public void setPrivacyAgreed(boolean agreed) { saveBoolean("privacyAgreed", agreed); }

	public int getUserId() { return getInt("userId", 0); }
	public void setUserId(int userId) { saveInt("userId", userId); }

	public int getDeviceId() { return getInt("deviceId", 0); }
	/**
	 * Until this is called getDeviceId returns 0.
	 */
	public void setDeviceId(int deviceId) { saveInt("deviceId", deviceId); }

	public String getDeviceName() { return preferences.getString("deviceName", null); }
	public void setDeviceName(String deviceName) { saveString("deviceName", deviceName); }

	public int getDeviceModel() { return getInt("deviceModel", 0); }
	public void setDeviceModel(int model) { saveInt("deviceModel", model); }

	public void setSendCommand(String sendCommand) { saveString("sendCommand", sendCommand); }

	public String getTimeZone() { return getString("timeZone"); }
	public void setTimeZone(String timeZone) { saveString("timeZone", timeZone); }

	public String getInstructionsUrl() { return getString("instructionsUrl"); }
	public void setInstructionsUrl(String url) { saveString("instructionsUrl", url); }

	public void setWarnEngine(boolean on) { saveBoolean("warnEngine", on); }
	public void setWarnDoor(boolean on) { saveBoolean("warnDoor", on); }
	public void setWarnGps(boolean on) { saveBoolean("warnGps", on); }

	/**
	 * The three notification switches default to true, so a fresh install notifies with sound and
	 * vibration until AlarmSet turns them off.
	 */
	public boolean isAlertEnabled() { return getBoolean("alert", true); }
	public void setAlertEnabled(boolean on) { saveBoolean("alert", on); }

	public boolean isSoundEnabled() { return getBoolean("sound", true); }
	public void setSoundEnabled(boolean on) { saveBoolean("sound", on); }

	public boolean isVibrateEnabled() { return getBoolean("vibrate", true); }
	public void setVibrateEnabled(boolean on) { saveBoolean("vibrate", on); }

	/** Bluetooth address of the car module that last accepted the password. */
	public String getDeviceAddress() { return getString("deviceAddress"); }
	/**
	 * Until this is called getDeviceAddress returns an empty string.
	 */
	public void saveDeviceAddress(String address) { saveString("deviceAddress", address); }
}
