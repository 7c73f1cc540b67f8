/*
 * Shows a paged list of commands sent to the current device, with each command's send and response
 * times, status and response text. Each page comes from the GetCommandList request, 30 rows at a
 * time, and is appended to the shared commands list that the adapter draws. When scrolling stops
 * with the last row in view, the next page is loaded, but only while pages remain and no request
 * is in flight. Refresh clears the list and reloads from page 1.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements HttpRequest.RequestListener {
	private ListView listView;
	private List<JSONObject> commands;
	/**
	 * pageNo is the 1-based page most recently requested. pageCount is derived from the server's
	 * total in onResponse and stays 0 until the first reply. loading is true while a request is
	 * outstanding.
	 */
	private int pageNo = 1;
	private int lastVisibleItem;
	private int pageCount;
	private CommandAdapter adapter;
	private int selectedIndex = -1;
	private boolean loading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingrecord);
		commands = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		adapter = new CommandAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			    switch(scrollState) {   
			    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			    	// All three checks must hold. For example, with 30 rows shown, pageCount 3 and
			    	// no request pending, the list loads page 2; at pageNo 3 it stops.
			    	if (lastVisibleItem == adapter.getCount() && pageNo < pageCount && !loading) {
			    		pageNo++;
						loadCommands();
					}
			        break;   
			    default:
			        break;   
			    }
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This is one past the index of the last visible row, so it equals the adapter
				// count only when the final row is on screen. For example, a first row of 20 with
				// 10 rows visible gives 30.
				lastVisibleItem = firstVisibleItem + visibleItemCount;
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh empties the list and starts again from page 1. Rows already fetched are
				// dropped, and the list is told at once.
				commands.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadCommands();
			}
		});
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		loadCommands();
	}
	
	private void loadCommands() {
		// The flag is cleared in onResponse on every reply, whatever its id or state, so an error
		// reply also allows scrolling to load again.
		this.loading = true;
		HttpRequest request = new HttpRequest(this, 0, true, "GetCommandList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		params.put("PageNo", pageNo);
		// Must match the 30 used to derive pageCount in onResponse.
		params.put("PageCount", 30);
		params.put("TimeZones", AccountStore.getInstance(this).getTimeZone());
		params.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		request.setListener(this);
		request.execute(params);
	}
	
	@Override
	public void onResponse(String method, int id, String result) {
		this.loading = false;
		if (id == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray arr = json.getJSONArray("commandArr");
					// This rounds up the total row count to whole pages of 30: a resSize of 61
					// gives (61 + 29) / 30 = 3, and a resSize of 0 gives 0.
					pageCount = (json.getInt("resSize") + 29) / 30;
					// Rows are appended, not replaced, so earlier pages stay in the list.
					for (int i = 0, j = arr.length(); i < j; i++) {
						JSONObject command = arr.getJSONObject(i);
						commands.add(command);
					}
					adapter.notifyDataSetChanged();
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

	private class CommandAdapter extends BaseAdapter {
		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return commands.size();
		}

		/**
		 * This returns the position rather than the row's JSON; getView reads commands directly by
		 * index.
		 */
		public Object getItem(int index) {
			return index;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			View view = convertView;
			// Views are recycled, so every field below is set or cleared on each call. Otherwise a
			// reused row would show the previous command's text.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.settingrecord_list_item, parent, false);
			}
			TextView name = (TextView) view.findViewById(R.id.list_item_textView_Name);
			TextView status = (TextView) view.findViewById(R.id.list_item_textView_Status);
			TextView sendTime = (TextView) view.findViewById(R.id.list_item_textView_SendTime);
			TextView resTime = (TextView) view.findViewById(R.id.list_item_textView_ReTime);
			TextView resCmd = (TextView) view.findViewById(R.id.list_item_textView_Command);
			try {
				name.setText(commands.get(index).getString("commandName"));
				sendTime.setText(getResources().getString(R.string.sendtime) + ":" + commands.get(index).getString("sendDate"));
				if (commands.get(index).getString("responseDate").length() > 0) {
					resTime.setText(getResources().getString(R.string.responsetime) + ":" + commands.get(index).getString("responseDate"));
				} else {
					resTime.setText("");
				}
				// Status checks go in priority order: answered beats sent, and sent beats waiting.
				if (commands.get(index).getInt("isResponse") == 1) {
					status.setText(R.string.commandsendsuccess);
				} else if (commands.get(index).getInt("isSend") == 1) {
					status.setText(R.string.commandsending);
				} else {
					status.setText(R.string.commandwaitsend);
				}
				// An empty response text hides the line completely, so the row takes no space for
				// it.
				if (commands.get(index).getString("responseText").length() > 0) {
					resCmd.setVisibility(View.VISIBLE);
					resCmd.setText(commands.get(index).getString("responseText"));
				} else {
					resCmd.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
