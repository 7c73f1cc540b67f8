package com.fw.util;

import com.fw.xuanxin.R;

/**
 * Map icon and course name for a device's course in degrees: eight 45-degree sectors centred on
 * north, northeast, and so on.
 */
public class DirectionIcon {
	private static final int[] MOVING_ICONS = { R.drawable.direction_0, R.drawable.direction_45,
			R.drawable.direction_90, R.drawable.direction_135, R.drawable.direction_180,
			R.drawable.direction_225, R.drawable.direction_270, R.drawable.direction_315 };
	private static final int[] COURSE_NAMES = { R.string.north, R.string.northeast, R.string.east,
			R.string.southeast, R.string.south, R.string.southwest, R.string.west, R.string.northwest };

	/** 0 for 338-22 degrees, 1 for 23-67, ... 7 for 293-337; any course wraps into 0-359. */
	private static int sector(int course) {
		int degrees = (course % 360 + 360) % 360;
		return (int) ((degrees + 22.5) / 45) % 8;
	}

	/** Status 1 (moving) shows the course arrow, 2 (stopped) one icon, any other status another. */
	public static int getIconResId(int course, int status) {
		if (status == 1) {
			return MOVING_ICONS[sector(course)];
		}
		return status == 2 ? R.drawable.direction_stop : R.drawable.direction_offline;
	}

	public static int getCourseNameResId(int course) {
		return COURSE_NAMES[sector(course)];
	}
}
