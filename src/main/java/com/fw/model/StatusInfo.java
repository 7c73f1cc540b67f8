package com.fw.model;

/** One point of a device's track. */
public class StatusInfo {
	public int deviceId;
	public String deviceName;
	public String positionTime;
	public double lat;
	public double lng;
	/** Degrees, as an integer string. */
	public String course;
	/** km/h. */
	public double speed;
	public boolean isStop;
	/** 0 LBS, 1 GPS, 2 WIFI, 4 BeiDou, 5 GLONASS. */
	public int locationType;
	/** Minutes parked, as an integer string. */
	public String stopTime;
	/** 1 moving, 2 stopped: the icon DirectionIcon picks. */
	public int iconStatus;
}
