/*
 * Lets the user pick a nearby Bluetooth LE device. Scanning runs only between onResume and
 * onPause. Each scan callback is moved to the UI thread, where addresses and the adapter grow
 * together, so both hold the same number of entries in the same order. A tap looks up the address
 * at the tapped position and finishes with it as the result.
 */
package com.fw.xuanxin.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.xuanxin.R;

import java.util.ArrayList;

/**
 * Scans for Bluetooth LE devices while shown and lists each one once, by name and address. A tap
 * returns the address under BluetoothDevice.EXTRA_DEVICE with RESULT_OK.
 */
public class BleList extends Activity implements BluetoothAdapter.LeScanCallback, AdapterView.OnItemClickListener {
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Holds the addresses seen, in display order. It both drops duplicates and maps a row position
	 * back to its address.
	 */
	private ArrayList<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blelist);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter is created with no backing list, so rows are added only through
		// listAdapter.add.
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The scan starts again on each resume and stops on each pause, so it does not run while
		// the screen is hidden. Devices reported again by a new scan are dropped in onLeScan.
		bluetoothAdapter.startLeScan(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bluetoothAdapter.stopLeScan(this);
	}

	/** Called on a Bluetooth thread; the list is changed on the UI thread. */
	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check and the add both run on the UI thread, so two callbacks for the same
				// device cannot both pass it.
				if (!addresses.contains(device.getAddress())) {
					addresses.add(device.getAddress());
					// A device that reports no name is listed under the ble_unknown_device text.
					// Each row holds the name, a line break, then the address.
					String name = device.getName() == null ? getString(R.string.ble_unknown_device) : device.getName();
					listAdapter.add(name + "\n" + device.getAddress());
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// position indexes addresses directly, because each row was added together with its
		// address.
		data.putExtra(BluetoothDevice.EXTRA_DEVICE, addresses.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
