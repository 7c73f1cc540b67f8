/*
 * Exercises the Bluetooth control screen, Control, against Robolectric's Bluetooth shadows.
 * connect offers the module's service, connects and waits for Control's login frame, and reply
 * injects a notification as if the module had answered. A frame is FF 55, a length byte equal to
 * the frame size less 4, a type and its body, two CRC bytes and the low byte of a sum followed by
 * 0x00; the tests compare exact bytes for the login (type 0x30) and a fence command. One test
 * picks the module from BleList's scan and follows an accepted login; the other reaches Control
 * from Login and Home, has the password refused and checks that commands wait for a login.
 */
package com.fw.xuanxin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fw.xuanxin.AppTest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.activity.Home;
import com.fw.xuanxin.activity.Login;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Bluetooth shadows act as the car module: service fff0, write fff1, notify fff4. */
public class ControlTest extends AppTest {
	private static final String CAR = "11:22:33:44:55:66";
	private BluetoothAdapter adapter;

	@Before
	public void enableBluetooth() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Every media source reports a 100 ms length with no preparation delay, so the sound
		// played on a reply can start and be checked with isPlaying.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so 0xFF can be written as an int and stored as byte
			// -1.
			result[i] = (byte) values[i];
		}
		return result;
	}

	private static UUID uuid(String shortId) {
		// The Bluetooth base UUID: "fff1" becomes 0000fff1-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	/** The GATT Control opened to CAR, once it has one. */
	private BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(CAR)).getBluetoothGatts();
		waitUntil(() -> !gatts.isEmpty());
		// If Control has opened more than one GATT to the car, the last one opened is used.
		return gatts.get(gatts.size() - 1);
	}

	/** Offers the module's service, connects, and waits for Control's login frame; returns the notify characteristic. */
	private BluetoothGattCharacteristic connect(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff1"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fff4"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).notifyConnection(CAR);
		// The first write is the 2902 descriptor's enable value; the login frame follows from a timer.
		waitUntil(() -> written(gatt) != null && written(gatt)[0] == (byte) 0xFF);
		return notify;
	}

	private static byte[] written(BluetoothGatt gatt) {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** The module notifies a reply of this type and status. */
	private static void reply(BluetoothGatt gatt, BluetoothGattCharacteristic notify, int type, int status) {
		// A reply is FF 55, length 3, the type and a status; 0 is taken as accepted and 1 as
		// refused in these tests.
		notify.setValue(bytes(0xFF, 0x55, 0x03, type, status));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
	}

	@Test
	public void pickedDeviceLogsInStoresTheAddressAndTakesCommands() {
		store().setPassword("888888");
		Control control = Robolectric.buildActivity(Control.class).setup().get();
		control.findViewById(R.id.button_list).performClick();
		Intent scan = shadowOf(control).getNextStartedActivityForResult().intent;

		ActivityController<BleList> scanning = Robolectric.buildActivity(BleList.class, scan).setup();
		BluetoothDevice car = adapter.getRemoteDevice(CAR);
		shadowOf(car).setName("Car module");
		BluetoothAdapter.LeScanCallback found = shadowOf(adapter).getSingleLeScanCallback();
		found.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -70, new byte[0]);
		found.onLeScan(car, -50, new byte[0]);
		found.onLeScan(car, -48, new byte[0]);
		ListView list = (ListView) scanning.get().findViewById(R.id.listView);
		// Two reports for the car (-50 and -48) still give one row, and the unnamed device shows
		// as "Unknown device".
		assertEquals(2, list.getCount());
		assertEquals("Unknown device\nAA:BB:CC:DD:EE:FF", list.getItemAtPosition(0));
		assertEquals("Car module\n" + CAR, list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		assertTrue(scanning.get().isFinishing());
		scanning.pause();
		// Picking the car's row finishes BleList, and once it is paused no scan callback remains
		// registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		Intent picked = shadowOf(scanning.get()).getResultIntent();
		assertEquals(CAR, picked.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		// The picked address is handed back to Control by hand through receiveResult.
		shadowOf(control).receiveResult(scan, shadowOf(scanning.get()).getResultCode(), picked);

		BluetoothGatt gatt = gatt();
		BluetoothGattCharacteristic notify = connect(gatt);
		// 0x30 with "888888", then the CRC-16 of bytes 0..9 from seed 0x5AA5 (low, high) and the sum of bytes 2..11.
		assertArrayEquals(bytes(0xFF, 0x55, 0x0A, 0x30, '8', '8', '8', '8', '8', '8', 0x95, 0x11, 0x30, 0x00), written(gatt));
		reply(gatt, notify, 0x30, 0);
		// A frame of type 0x09 follows the accepted login; waiting for it means the reply was
		// handled before the stored address is checked.
		waitUntil(() -> written(gatt)[3] == 0x09);
		assertEquals(CAR, store().getDeviceAddress());
		// The change-password button becomes visible after the accepted login.
		assertEquals(View.VISIBLE, control.findViewById(R.id.button_changepassword).getVisibility());

		control.findViewById(R.id.rl_set_fence).performClick();
		// The fence tap sends type 0x01 with three zero bytes; 0x07 + 0x01 + 0x74 + 0x3C = 0xB8
		// gives the sum byte.
		assertArrayEquals(bytes(0xFF, 0x55, 0x07, 0x01, 0x00, 0x00, 0x00, 0x74, 0x3C, 0xB8, 0x00), written(gatt));
		reply(gatt, notify, 2, 0);
		// Reply type 2 with status 0 makes Control play its sound.
		assertTrue(control.mediaPlayer.isPlaying());
	}

	@Test
	public void rejectedPasswordIsAskedAgainAndCommandsWaitForTheLogin() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.button_bluetooth).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(Control.class.getName(), open.getComponent().getClassName());
		Home home = Robolectric.buildActivity(Home.class).create().get();
		home.findViewById(R.id.ib_bluetooth).performClick();
		assertEquals(".ble.Control", startedClass(home));

		// With an address already stored, Control connects at once without a scan.
		store().saveDeviceAddress(CAR);
		store().setPassword("888888");
		Control control = Robolectric.buildActivity(Control.class, open).setup().get();
		BluetoothGatt gatt = gatt();
		BluetoothGattCharacteristic notify = connect(gatt);
		// Status 1 refuses the password, and Control then asks for another in a dialog whose first
		// child is the text field.
		reply(gatt, notify, 0x30, 1);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("4321");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the confirm posted, so the new login frame has been written before it
		// is compared.
		shadowOf(Looper.getMainLooper()).idle();
		// Four ASCII bytes give length byte 8 and a 12-byte frame; 8 + 0x30 + 0x34 + 0x33 + 0x32 +
		// 0x31 + 0x0B + 0xDF = 0x1EC, so the sum byte is 0xEC.
		byte[] login4321 = bytes(0xFF, 0x55, 0x08, 0x30, '4', '3', '2', '1', 0x0B, 0xDF, 0xEC, 0x00);
		assertArrayEquals(login4321, written(gatt));

		control.findViewById(R.id.rl_set_fence).performClick();
		AlertDialog connectFirst = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(control.getString(R.string.ble_connect_fist), shadowOf(connectFirst).getTitle());
		// Before a login is accepted the fence tap only asks to connect first: the last written
		// frame is still the login.
		assertArrayEquals(login4321, written(gatt));
		connectFirst.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming that dialog opens BleList to pick a device.
		assertEquals(BleList.class.getName(), shadowOf(control).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// A password with a letter of two bytes: the frame makes room for every byte.
		reply(gatt, notify, 0x30, 1);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != connectFirst);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(again).getView()).getChildAt(0)).setText("43\u00e921");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		byte[] frame = written(gatt);
		// é takes two UTF-8 bytes, so "43é21" is 6 bytes: length byte 10 and 14 bytes in all, as
		// with "888888".
		assertEquals(14, frame.length);
		assertEquals(10, frame[2]);
		assertArrayEquals("43\u00e921".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(frame, 4, 10));
	}
}
