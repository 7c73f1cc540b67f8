/*
 * Asks GetWarnList once, on creation, for the owner that putOwner sets, with the stored time zone
 * and the system language, then fills the list from the reply in the order the server sends.
 * getTitleId and putOwner are protected so that a subclass can show another title and ask about
 * another owner with the same request and list.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current device's warnings, newest first, one two-line row each (text, then time).
 */
public class DeviceMessage extends Activity implements HttpRequest.RequestListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
		((TextView) findViewById(R.id.textView_Title)).setText(getTitleId());
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		HttpRequest request = new HttpRequest(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		putOwner(params);
		params.put("TimeZones", AccountStore.getInstance(this).getTimeZone());
		// The language code of the current locale, for example "en".
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setListener(this);
		request.execute(params);
	}

	protected int getTitleId() {
		return R.string.DeviceMessage;
	}

	/** Asks by the device id; TypeID 1 tells the server it is a device id, as in GetNewWarn. */
	protected void putOwner(HashMap<String, Object> params) {
		params.put("ID", AccountStore.getInstance(this).getDeviceId());
		params.put("TypeID", 1);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			// Only state 0 carries "arr"; 2002 shows no_result, and every other state the generic
			// error.
			if (state == 0) {
				JSONArray arr = json.getJSONArray("arr");
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (int i = 0; i < arr.length(); i++) {
					Map<String, String> row = new HashMap<String, String>();
					// getString throws if any entry lacks warnTxt or warnTime; the catch then
					// leaves the list unchanged, which is empty on the first load.
					row.put("warnTxt", arr.getJSONObject(i).getString("warnTxt"));
					row.put("warnTime", arr.getJSONObject(i).getString("warnTime"));
					rows.add(row);
				}
				((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, rows,
						android.R.layout.simple_list_item_2, new String[] { "warnTxt", "warnTime" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
