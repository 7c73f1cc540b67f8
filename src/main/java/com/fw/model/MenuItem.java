package com.fw.model;

import android.view.View;

/** One cell of the More screen's menu grid; textId 0 is a blank cell. */
public class MenuItem {
	public int iconId;
	public int textId;
	public View.OnClickListener listener;
}
