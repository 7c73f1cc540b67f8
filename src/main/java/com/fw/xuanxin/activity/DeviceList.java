/*
 * Lists the names from Application.getDeviceList() when the screen is created, in the array's
 * order, so a tapped row's position indexes the array directly. A tap copies four fields of that
 * entry into AccountStore before the broadcast, so whoever receives it reads the new device from
 * there.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.xuanxin.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The devices of a user-name login; a tap makes that device the current one and sends
 * "com.fw.gps.device", on which Main shows Home for it.
 */
public class DeviceList extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		ArrayList<String> names = new ArrayList<String>();
		// An empty array gives an empty list; an entry with no name shows as a blank row, since
		// optString falls back to an empty string.
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			names.add(Application.getDeviceList().optJSONObject(i).optString("name"));
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject device = Application.getDeviceList().getJSONObject(position);
					AccountStore store = AccountStore.getInstance(DeviceList.this);
					// Each get throws if its field is missing; fields already stored keep their
					// new values, and no broadcast is sent.
					store.setDeviceId(device.getInt("id"));
					store.setDeviceName(device.getString("name"));
					store.setSendCommand(device.getString("sendCommand"));
					store.setDeviceModel(device.getInt("model"));
					sendBroadcast(new Intent("com.fw.gps.device"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
