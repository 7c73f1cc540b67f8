/*
 * Lists the cities that the Baidu offline map module offers and downloads the one the user taps.
 * onCreate fills cities and rows in the same order, so a row's position is also the index of its
 * city record. A tap passes that city's id to start. Progress comes back through
 * onGetOfflineMapState, which rewrites the matching row with the download ratio and refreshes the
 * adapter. offlineMap is created and initialised with this activity as listener in onCreate and is
 * destroyed in onDestroy.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.fw.xuanxin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Baidu offline city list; a tap starts that city's download, and its row shows the progress.
 */
public class OfflineMap extends Activity implements MKOfflineMapListener {
	private MKOfflineMap offlineMap;
	private List<MKOLSearchRecord> cities;
	/**
	 * These are the texts backing the adapter. Entry i always describes cities.get(i), because
	 * rows are only added in onCreate and only replaced at the same index.
	 */
	private List<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlinemap);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		offlineMap = new MKOfflineMap();
		offlineMap.init(this);
		cities = offlineMap.getOfflineCityList();
		for (MKOLSearchRecord city : cities) {
			rows.add(city.cityName);
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		ListView listView = (ListView) findViewById(R.id.listView_city);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				offlineMap.start(cities.get(position).cityID);
			}
		});
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// For download updates, the code treats state as the id of the city whose progress
		// changed: it is passed to getUpdateInfo and compared with each cityID.
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
			for (int i = 0; i < cities.size(); i++) {
				if (cities.get(i).cityID == state) {
					// Example: the Beijing row at ratio 40 becomes "Beijing  40%". Each update
					// rebuilds the whole row from cityName, so the text never grows.
					rows.set(i, cities.get(i).cityName + "  " + update.ratio + "%");
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the offline module created in onCreate, before the activity goes.
		offlineMap.destroy();
		super.onDestroy();
	}
}
