/*
 * Runs the control screen for one BLE-connected device. It connects through BluetoothGatt, logs in
 * with a password, sends command frames and reacts to reply frames with sounds and icon changes. A
 * connection starts either from a saved address in onCreate or from an address picked in BleList
 * through connectHandler; gattCallback then enables notifications on the receive characteristic
 * and sends the login frame. Button taps build frames with sendCommand or sendPassword, writeFrame
 * writes them to the transmit characteristic, and replies come back as notifications into
 * handleResponse. GATT callbacks and worker threads post to Handlers created with the activity,
 * which change views and show dialogs on the main thread, and the connected flag turns true only
 * when the device accepts the login.
 */
package com.fw.xuanxin.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.CrcUtil;
import com.fw.xuanxin.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The annotation marks the class for API 23 so lint accepts checkSelfPermission and
 * requestPermissions; checkPermissions still returns early on older releases before calling them.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Control extends Activity implements View.OnClickListener {
    /**
     * Service that holds both data characteristics; writeFrame and onServicesDiscovered look it up
     * on the current client and stop with a log line if the device does not offer it.
     */
    public final static UUID serviceUuid = UUID
            .fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic that writeFrame fills with each outgoing frame.
     */
    public final static UUID txCharacteristicUuid = UUID
            .fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic the device notifies with reply frames; only values from this UUID reach
     * handleResponse.
     */
    public final static UUID rxCharacteristicUuid = UUID
            .fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it on the receive characteristic makes the device push replies.
     */
    public final static UUID clientConfigUuid = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * One GATT client per device address, so picking the same device again reconnects the existing
     * client instead of opening another; onDestroy closes all of them.
     */
    private HashMap<String, BluetoothGatt> gattByAddress = new HashMap<String, BluetoothGatt>();
    /**
     * The client in current use; writeFrame, the back button and disconnectHandler act on it, and
     * connectHandler replaces it when another device is chosen.
     */
    private BluetoothGatt gatt;
    private ImageButton listButton;
    /**
     * Address being connected; it comes from AccountStore in onCreate or from the BleList result,
     * and is written back to AccountStore only after a successful login.
     */
    private String deviceAddress;
    private BluetoothDevice device = null;
    /**
     * Set only through setConnected: true once reply 0x30 reports status 0, false on link loss, so
     * a linked device that has not yet accepted the password still counts as not connected.
     */
    private boolean connected;// 连接状态
    private ImageView lightImage, doorImage;
    /**
     * Worker that blinks the Bluetooth icon while a connection is pending; it is interrupted on
     * link-up, on cancelling the password dialog and in onDestroy.
     */
    private Thread heartbeatThread;
    /**
     * Device state taken from reply frames in handleResponse; doorOpen and lightOn drive
     * iconRefreshHandler.
     */
    private boolean doorOpen, lightOn, locked;
    /**
     * Password sent in the login frame; loaded from AccountStore, replaced by what the user types
     * in either password dialog, and saved back only after the device accepts it.
     */
    private String password;
    /**
     * Player for the reply sounds; playSound releases the previous one before creating the next,
     * and onDestroy releases the last.
     */
    MediaPlayer mediaPlayer;

    /**
     * Builds the screen and wires the buttons, and if an address is saved starts connecting to it
     * at once; the stored password read at the end is what onServicesDiscovered later sends as the
     * login frame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.home);
        findViewById(R.id.rl_set_fence).setOnClickListener(this);
        findViewById(R.id.rl_remove_fence).setOnClickListener(this);
        findViewById(R.id.rl_tail_box).setOnClickListener(this);
        findViewById(R.id.rl_find_car).setOnClickListener(this);
        doorImage = (ImageView) findViewById(R.id.iv_door);
        lightImage = (ImageView) findViewById(R.id.iv_light);
        findViewById(R.id.relativeLayout_title).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_status).setVisibility(View.GONE);
        listButton = (ImageButton) findViewById(R.id.button_list);
        // 获取蓝牙适配器
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter there is no Bluetooth at all; the early return keeps the later
        // isEnabled and getRemoteDevice calls from running on null.
        if (this.bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The on-screen back button disconnects and closes the current client before
                // leaving; hardware Back is routed here through onKeyDown.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                Control.this.finish();
            }
        });
        findViewById(R.id.button_list).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Request code 1 asks the system to turn Bluetooth on, and onActivityResult opens
                // the device list once that returns RESULT_OK; request code 2 is the device list
                // itself, whose result starts the connection.
                if (Control.this.bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(Control.this, BleList.class);
                    startActivityForResult(intent, 2);
                } else {
                    Log.i("Bluetooth", "onClick - BT not enabled yet");
                    Intent enableIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 1);
                }
            }
        });
        // Starts in the not-connected state, so the icon is gray and the change-password button
        // hidden until a login succeeds.
        setConnected(false);
        this.findViewById(R.id.ll).setVisibility(View.GONE);
        ((ImageButton) this.findViewById(R.id.btn_start)).setImageResource(R.drawable.start_blue);
        this.findViewById(R.id.imageView_online).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_start).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.cb_find_car)).setButtonDrawable(R.drawable.stalled);
        ((TextView) findViewById(R.id.textView_find_car)).setText(R.string.stalled);
        // A non-empty saved address means a device was logged into before: the icon starts
        // blinking and a client is opened with autoConnect true, which lets Android connect
        // whenever the device becomes available, and it is cached so connectHandler can reuse it.
        if (AccountStore.getInstance(this).getDeviceAddress() != null
                && AccountStore.getInstance(this).getDeviceAddress().length() > 0) {
            startHeartbeat();
            deviceAddress = AccountStore.getInstance(this).getDeviceAddress();
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            gatt = device.connectGatt(this, true, gattCallback);
            gattByAddress.put(deviceAddress, gatt);
        }
        findViewById(R.id.button_changepassword).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Changing the password needs an accepted login; otherwise the user is offered the
                // device list through the same dialog the command buttons use.
                if (Control.this.connected) {
                    LinearLayout layout = new LinearLayout(Control.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText passwordField = new EditText(Control.this);
                    passwordField.setFocusable(true);
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setHint("请输入4-20位密码");
                    final EditText confirmField = new EditText(Control.this);
                    confirmField.setFocusable(true);
                    confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmField.setHint("请确认密码");
                    layout.addView(passwordField);
                    layout.addView(confirmField);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Control.this);
                    builder.setTitle("修改蓝牙密码").setView(layout)
                            .setNegativeButton(
                                    Control.this.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setPositiveButton(Control.this.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Both fields must match and hold 4 to 20 characters;
                                            // on failure a click on the same button opens a new,
                                            // empty dialog instead of showing an error.
                                            if (passwordField.getText().toString().length() < 4
                                                    || passwordField.getText().toString().length() > 20
                                                    || !passwordField.getText().toString()
                                                    .equals(confirmField.getText().toString())) {
                                                findViewById(R.id.button_changepassword).performClick();
                                                return;
                                            }
                                            // The new password is kept in the field and sent with
                                            // command 0x31, but it is not written to AccountStore
                                            // here; that happens only after a later login reply
                                            // 0x30 with status 0.
                                            Control.this.password = passwordField.getText().toString();
                                            Control.this.sendPassword((byte) 0x31, Control.this.password);
                                        }
                                    });
                    builder.create();
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Control.this);
                    builder.setTitle(R.string.ble_connect_fist).setNegativeButton(
                            Control.this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(Control.this.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Control.this.listButton.performClick();
                                        }
                                    });
                    builder.create();
                    builder.show();
                }
            }
        });

        password = AccountStore.getInstance(this).getPassword();
        checkPermissions();
    }
    /**
     * 请求权限
     */
    private int permissionRequestCode = 1;

    /**
     * Asks for fine location and external storage in one request when either is missing; below API
     * 23 these are granted at install time, hence the early return.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        //如果是版本大于23即android6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            //检查是否是否授权
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)
                    ) {
                //进行权限请求
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
    }

    // 添加权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissionRequestCode == requestCode) {

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each command button follows one pattern: if logged in, send a frame, in two cases after
        // a confirm dialog; if not, offer to open the device list. The four row buttons first
        // uncheck their check boxes.
        switch (v.getId()) {
            case R.id.btn_start:
                // Command 0x05 with first parameter 1 and third parameter 0xB0, sent only after
                // the user confirms the PS_turned_off message.
                if (connected)
                {
                    showConfirmDialog(getString(R.string.PS_turned_off), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            sendCommand(0x05, 0x01, 0, 0xB0);
                        }
                    });
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ble_connect_fist).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            listButton.performClick();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                break;
            case R.id.rl_find_car:
                ((CheckBox) findViewById(R.id.cb_find_car)).setChecked(false);
                if (connected) {
                    // Same command 0x05 and third parameter 0xB0 as the start button, but with
                    // first parameter 0, after confirming the PS_start_up message.
                    showConfirmDialog(getString(R.string.PS_start_up), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            sendCommand(0x05, 0, 0, 0xB0);
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ble_connect_fist).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            listButton.performClick();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                break;
            case R.id.rl_remove_fence:
                ((CheckBox) findViewById(R.id.cb_remove_fence)).setChecked(false);
                if (connected) {
                    // Command 0x01 with parameter 1, sent at once without confirmation; the
                    // set-fence row sends the same command with 0.
                    sendCommand(0x01, 1, 0, 0);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ble_connect_fist).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            listButton.performClick();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                break;
            case R.id.rl_set_fence:
                ((CheckBox) findViewById(R.id.cb_set_fence)).setChecked(false);
                if (connected) {
                    sendCommand(0x01, 0, 0, 0);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ble_connect_fist).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            listButton.performClick();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                break;
            case R.id.rl_tail_box:
                ((CheckBox) findViewById(R.id.cb_tail_box)).setChecked(false);
                if (connected) {
                    // Command 0x10 with all parameters zero; its reply, 16, plays the unlock sound
                    // when the status is 0.
                    sendCommand(0x10, 0, 0, 0);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ble_connect_fist).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            listButton.performClick();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives what 1 or 0 from setConnected and from the heartbeat thread; created with the
     * activity, it runs on the main thread, which is why the worker thread posts here instead of
     * touching views.
     */
    private Handler statusHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // What 1 turns the icon blue and shows change-password only when logged in, so the
                // blinking during a connection attempt never reveals the button; any other value
                // turns it gray and hides it.
                if (msg.what == 1) {
                    if (connected)
                        Control.this.findViewById(R.id.button_changepassword).setVisibility(View.VISIBLE);
                    ((ImageView) Control.this.findViewById(R.id.imageView_online))
                            .setImageResource(R.drawable.ic_bluetooth_blue);
                } else {
                    ((ImageView) Control.this.findViewById(R.id.imageView_online))
                            .setImageResource(R.drawable.ic_bluetooth_gray);
                    Control.this.findViewById(R.id.button_changepassword).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ;
    };

    /**
     * Interrupting the previous worker first makes the old loop end at its next sleep, so two
     * loops do not keep alternating the icon.
     */
    private void startHeartbeat() {
        if (heartbeatThread != null)
            heartbeatThread.interrupt();
        heartbeatThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Alternates blue and gray every 300 ms, a 600 ms blink cycle; Thread.sleep
                    // throws InterruptedException whether the interrupt comes during the sleep or
                    // before it, and that is the only way out of the loop.
                    while (true) {
                        statusHandler.sendEmptyMessage(1);
                        Thread.sleep(300);
                        statusHandler.sendEmptyMessage(0);
                        Thread.sleep(300);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        heartbeatThread.start();
    }

    /**
     * Builds the fixed 11-byte command frame: bytes 0 and 1 are the 0xFF 0x55 header that
     * handleResponse also checks, byte 2 the length, byte 3 the command, bytes 4 to 6 the
     * parameters, bytes 7 and 8 the CRC, byte 9 the sum and byte 10 left at 0.
     */
    private void sendCommand(int id, int param1, int param2, int param3) {
        // Counts frames from both builders, wrapping from 65535 to 0 because ++ gives 65536 and
        // the modulo brings it back; the value is not put into the frame.
        frameSequence = (++frameSequence) % 0x10000;

        byte[] txData = new byte[11];
        txData[0] = (byte) 0xFF;
        txData[1] = (byte) 0x55;
        // The length leaves out four bytes of the array: 11 minus 4 gives 7.
        txData[2] = (byte) (txData.length - 4);
        txData[3] = (byte) id;
        // Each int is cast to a byte, keeping its low 8 bits; 0xB0 is stored as the signed value
        // -80 and logs as b0.
        txData[4] = (byte) param1;
        txData[5] = (byte) param2;
        txData[6] = (byte) param3;

        // add crc
        short crc = CrcUtil.computeCrc(txData, 0, txData.length - 4, (short) 23205);
        Log.i("CRC", "" + crc);
        // The CRC is computed over bytes 0 through 6, with 23205 passed as its last argument, and
        // elements 3 and 2 of CrcUtil.shortToBytes go into bytes 7 and 8 in that order.
        byte[] crcBytes = CrcUtil.shortToBytes(crc);
        txData[txData.length - 4] = crcBytes[3];
        txData[txData.length - 3] = crcBytes[2];

        // add sum
        for (int i = 2; i < txData.length - 2; i++) {
            // Byte 9 accumulates bytes 2 through 8 in byte arithmetic, so the sum wraps modulo
            // 256; for set-fence the first five terms give 0x07 + 0x01 = 0x08 before the two CRC
            // bytes are added. Byte 10 is never written and stays 0.
            txData[txData.length - 2] += txData[i];
        }

        //create a transmit packet

        Log.i("Bluetooth", "Send:" + bytesToHex(txData));
        // The result of writeFrame is dropped, so a frame that could not be written shows up only
        // in the log.
        writeFrame(txData);

    }

    /**
     * Builds a variable-length frame with the same header, CRC and sum scheme as sendCommand, but
     * with the password bytes in place of the three parameters; 0x30 is sent to log in and 0x31 to
     * change the password.
     */
    private void sendPassword(byte cmd, String pswd) {
        frameSequence = (++frameSequence) % 0x10000;

        // getBytes uses the platform default charset, so the byte count can be larger than the
        // character count for non-ASCII text.
        byte[] pswdBytes = pswd.getBytes();
        // Eight bytes of framing plus the payload: a 6-character ASCII password gives 14 bytes,
        // length byte 10, password at 4 to 9, CRC at 10 and 11, sum at 12 and a zero at 13.
        byte[] txData = new byte[8 + pswdBytes.length];
        txData[0] = (byte) 0xFF;
        txData[1] = (byte) 0x55;
        txData[2] = (byte) (txData.length - 4);
        txData[3] = cmd;

        for (int i = 0; i < pswdBytes.length; i++) {
            txData[4 + i] = pswdBytes[i];
        }


        // add crc
        short crc = CrcUtil.computeCrc(txData, 0, txData.length - 4, (short) 23205);
        byte[] crcBytes = CrcUtil.shortToBytes(crc);
        txData[txData.length - 4] = crcBytes[3];
        txData[txData.length - 3] = crcBytes[2];

        // add sum
        for (int i = 2; i < txData.length - 2; i++) {
            // The sum runs from byte 2 through both CRC bytes, the same span as in sendCommand.
            txData[txData.length - 2] += txData[i];
        }

        // create a transmit packet

        // the frame carries the password, so only its command and length are logged
        Log.i("Bluetooth", "Send: password frame, cmd=" + cmd + ", length=" + txData.length);
        writeFrame(txData);

    }

    /**
     * Renders each byte as two lowercase hex digits; masking with 0xFF turns signed -1 into 255,
     * giving ff, and single digits get a leading zero, so 0x0A becomes 0a. An empty array yields
     * an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hexStr = Integer.toHexString(b & 0xFF);
            if (hexStr.length() == 1)
                hexStr = "0" + hexStr;
            sb.append(hexStr);
        }
        return sb.toString();
    }

    private int frameSequence;

    /**
     * Activity result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the enable-Bluetooth prompt and request 2 the device list; other codes are
        // only logged.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(Control.this, BleList.class);
                    startActivityForResult(intent, 2);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The chosen address arrives as a string extra under the EXTRA_DEVICE key;
                    // connectHandler then drops the current link and connects to it.
                    deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    connectHandler.sendEmptyMessage(0);
                }
                break;
            default:
                Log.e("Bluetooth", "wrong request code");
                break;
        }
    }

    /**
     * The flag is set before the message is posted, so statusHandler, which reads it later on the
     * main thread, shows the change-password button only after a login.
     */
    private void setConnected(boolean connected) {
        this.connected = connected;
        if (connected)
            statusHandler.sendEmptyMessage(1);
        else
            statusHandler.sendEmptyMessage(0);
    }

    /**
     * Shown after a login with one of the two passwords handleResponse treats as too simple;
     * confirming opens the change-password dialog, which lets the user in because the accepting
     * login already set connected before posting here.
     */
    private Handler passwordTooSimpleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                AlertDialog.Builder builder = new AlertDialog.Builder(Control.this);
                builder.setMessage(R.string.ble_password_is_too_simple)
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        findViewById(R.id.button_changepassword).performClick();
                                    }
                                });
                builder.create();
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dispatches a reply on its command byte 3, with its status in byte 4; frames without the 0xFF
     * 0x55 header and commands other than 2, 6, 16, 17 and 0x30 are ignored. It runs on the GATT
     * callback thread, so view changes and dialogs go through Handlers.
     */
    private void handleResponse(byte[] data) {
        if (data == null || data[0] != (byte) 0xFF || data[1] != 0x55) {
            return;
        }

        // Reply 2 with status 0 sets the locked state and also marks the door closed; any other
        // status marks it unlocked and the door open.
        switch (data[3]) {
            case 2:
                if (data[4] == 0) {
                    locked = true;
                    doorOpen = false;
                    this.playSound(R.raw.lock);
                } else {
                    locked = false;
                    doorOpen = true;
                    this.playSound(R.raw.unlock);
                }
                iconRefreshHandler.sendEmptyMessage(0);
                break;
            case 6:
                // Only status 1 plays the engine-on sound and lights the light icon. Every other
                // value plays the engine-off one.
                lightOn = data[4] == 1;
                if (data[4] == 1) {
                    this.playSound(R.raw.eng_on);
                } else {
                    this.playSound(R.raw.eng_off);
                }
                iconRefreshHandler.sendEmptyMessage(0);
                break;//电机状态
            // Reply 16 changes no state; status 0 plays the unlock sound, and the icons are
            // redrawn from the current flags.
            case 16:
                if (data[4] == 0) {
                    this.playSound(R.raw.unlock);
                }
                iconRefreshHandler.sendEmptyMessage(0);
                break;
            // Reply 17 only blinks the light icon through blinkHandler.
            case 17:
                blinkHandler.sendEmptyMessage(0);
                break;
            case 0x30:
                if (data[4] == 0) {
                    // Status 0 means the device accepted the password; only now are the address
                    // and password stored for the next start, so a rejected password is not saved.
                    AccountStore.getInstance(this).saveDeviceAddress(deviceAddress);
                    AccountStore.getInstance(this).setPassword(password);
                    setConnected(true);
                    // Command 0x09 goes out 500 ms after the login is accepted, off the callback
                    // thread, through a one-shot Timer, cancelled in its task to end its thread.
                    final Timer configTimer = new Timer();
                    configTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            sendCommand(0x09, 0, 0, 0);
                            configTimer.cancel();
                        }
                    }, 500);
                    // Compares the exact text, so only these two passwords bring up the warning.
                    if (password.equals("123456") || password.equals("654321"))
                        passwordTooSimpleHandler.sendEmptyMessage(0);
                } else {
                    // Any non-zero status shows the wrong-password toast and a fresh password
                    // prompt.
                    wrongPasswordHandler.sendEmptyMessage(0);
                }
                break;
        }
    }

    /**
     * Writes one frame to the transmit characteristic on the current client and returns whether
     * Android accepted the write request; false also covers a missing service or characteristic,
     * as before service discovery has finished.
     */
    private boolean writeFrame(byte[] data) {
        BluetoothGattService writeService = gatt.getService(serviceUuid);
        if (writeService == null) {
            Log.i("Bluetooth", "Rx service not found!");
            return false;
        }
        BluetoothGattCharacteristic writeCharacteristic = writeService.getCharacteristic(txCharacteristicUuid);
        if (writeCharacteristic == null) {
            Log.i("Bluetooth", "Tx charateristic not found!");
            return false;
        }
        writeCharacteristic.setValue(data);
        // writeCharacteristic only queues the request; true does not mean the device received the
        // frame.
        boolean status = gatt.writeCharacteristic(writeCharacteristic);
        Log.i("Bluetooth", "write TXchar - status=" + status);
        return status;
    }

    /**
     * Default adapter, set in onCreate; it is null on hardware without Bluetooth, and then the
     * activity finishes at once.
     */
    private BluetoothAdapter bluetoothAdapter = null;// BLE设备适配器
    /**
     * Receives GATT events on a Binder thread, not the main thread; connection changes start
     * discovery, discovery sets up notifications and the login, and notified values are parsed by
     * handleResponse.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * 连接状态改变时会回调此函数
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Link-up stops the blinking, leaving the icon at its last color until the login
            // reply, and starts discovery, whose result arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (heartbeatThread != null)
                    heartbeatThread.interrupt();
                Log.i("Bluetooth", "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i("Bluetooth", "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("Bluetooth", "Disconnected from GATT server.");
                // A lost link, including one caused by disconnectHandler, clears the connected
                // flag so commands are refused until the next login.
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("Bluetooth", "mBluetoothGatt = " + Control.this.gatt);
                BluetoothGattService RxService = gatt.getService(serviceUuid);
                if (RxService == null) {
                    Log.i("Bluetooth", "Rx service not found!");
                    return;
                }
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(rxCharacteristicUuid);
                if (RxChar == null) {
                    Log.i("Bluetooth", "Rx charateristic not found!");
                    return;
                }
                // Notifications need both steps: setCharacteristicNotification enables delivery on
                // the phone, and the descriptor write tells the device to send them.
                gatt.setCharacteristicNotification(RxChar, true);
                BluetoothGattDescriptor descriptor = RxChar.getDescriptor(clientConfigUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);

                // A stored password logs in after 100 ms on a Timer thread, leaving the descriptor
                // write time to finish because Android's GATT client handles one request at a
                // time; cancelling the Timer inside its task ends that thread. Without a stored
                // password the prompt is posted to the main thread.
                if (password != null && password.length() > 0) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            sendPassword((byte) 0x30, password);
                            timer.cancel();
                        }
                    }, 100);
                } else {
                    reopenPasswordHandler.sendEmptyMessage(0);
                }
            } else {
                Log.w("Bluetooth", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Explicit reads of the receive characteristic are parsed the same way as
            // notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (rxCharacteristicUuid.equals(characteristic.getUuid())) {
                    Log.i("Bluetooth", "Receive:" + bytesToHex(characteristic.getValue()));
                    handleResponse(characteristic.getValue());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are ignored.
            if (rxCharacteristicUuid.equals(characteristic.getUuid())) {
                Log.i("Bluetooth", "Receive:" + bytesToHex(characteristic.getValue()));
                handleResponse(characteristic.getValue());
            }
        }

    };
    /**
     * Runs on the main thread so the toast and prompt for a rejected password can be shown from
     * the GATT callback.
     */
    private Handler wrongPasswordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                Toast.makeText(Control.this, "密码错误,请重新输入密码", Toast.LENGTH_LONG).show();
                showPasswordDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Prompts for the login password; each call builds a new dialog, so typed text is lost when it
     * reopens. Cancelling stops the blinking and drops the link without closing the client.
     */
    private void showPasswordDialog() {
        LinearLayout layout = new LinearLayout(Control.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText passwordField = new EditText(Control.this);
        passwordField.setFocusable(true);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint("请输入4-20位密码");
        layout.addView(passwordField);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入密码").setView(layout)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (heartbeatThread != null)
                            heartbeatThread.interrupt();
                        disconnectHandler.sendEmptyMessage(0);
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // A length outside 4 to 20 opens a new prompt; unlike the change-password dialog
                // there is no confirmation field.
                if (passwordField.getText().toString().length() < 4 || passwordField.getText().toString().length() > 20) {
                    showPasswordDialog();
                    return;
                }
                password = passwordField.getText().toString();
                // Sent as command 0x30, whose reply goes through handleResponse again, so a wrong
                // password leads back to this dialog.
                sendPassword((byte) 0x30, password);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Lets onServicesDiscovered, which runs off the main thread, show the password prompt when no
     * password is stored.
     */
    private Handler reopenPasswordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                showPasswordDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Leaving the screen stops the blinking icon, closes every GATT client opened here and
     * releases the sound player.
     */
    @Override
    protected void onDestroy() {
        if (heartbeatThread != null)
            heartbeatThread.interrupt();
        // Every client assigned to gatt was put in this map when opened or taken from it, so the
        // loop closes the current one too.
        for (BluetoothGatt cached : gattByAddress.values()) {
            cached.close();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware Back goes through the same path as the on-screen back button.
        // A held back key is dropped; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            findViewById(R.id.button_back).performClick();
            return true;
        } else {
            return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Blinks the light icon three times at 500 ms steps on a new thread, about 2.5 s in all, then
     * restores it from lightOn; the views themselves change only in lightBlinkHandler and
     * iconRefreshHandler on the main thread.
     */
    private Handler blinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            lightBlinkHandler.sendEmptyMessage(1);
                            Thread.sleep(500);
                            lightBlinkHandler.sendEmptyMessage(0);
                            Thread.sleep(500);
                            lightBlinkHandler.sendEmptyMessage(1);
                            Thread.sleep(500);
                            lightBlinkHandler.sendEmptyMessage(0);
                            Thread.sleep(500);
                            lightBlinkHandler.sendEmptyMessage(1);
                            Thread.sleep(500);
                            lightBlinkHandler.sendEmptyMessage(0);
                            // The last blink step hides the icon, so without this refresh it would
                            // stay hidden even when lightOn is true.
                            iconRefreshHandler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Any sound still playing is stopped and its player released before the next one starts, so
     * replies do not overlap. MediaPlayer.create returns a prepared player, so start can follow at
     * once.
     */
    public void playSound(int resid) {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
        }
        this.mediaPlayer = MediaPlayer.create(Control.this, resid);
        mediaPlayer.start();
    }

    /**
     * Mirrors the flags set in handleResponse: the light icon is visible only when lightOn and the
     * door icon only when doorOpen.
     */
    private Handler iconRefreshHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (lightOn)
                lightImage.setVisibility(View.VISIBLE);
            else
                lightImage.setVisibility(View.GONE);
            if (doorOpen)
                doorImage.setVisibility(View.VISIBLE);
            else
                doorImage.setVisibility(View.GONE);
        }
    };
    /**
     * What 1 shows the light icon and any other value hides it, whatever lightOn holds.
     */
    private Handler lightBlinkHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1)
                lightImage.setVisibility(View.VISIBLE);
            else
                lightImage.setVisibility(View.GONE);
        }
    };

    /**
     * Shared confirm dialog: the caller's listener runs on confirm, and cancel just closes it.
     */
    protected void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, listener);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Disconnects without closing, so the client stays cached in gattByAddress for a later
     * connect; the resulting disconnect callback clears the connected flag.
     */
    private Handler disconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (gatt != null)
                gatt.disconnect();
        }
    };
    /**
     * Switches to deviceAddress: the old link is dropped, the icon starts blinking, and the cached
     * client for that address is reconnected or a new autoConnect client is opened and cached.
     */
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (gatt != null) {
                gatt.disconnect();
            }
            startHeartbeat();
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            // Reusing the cached client keeps a second client from being opened for the same
            // device.
            if (gattByAddress.containsKey(deviceAddress)) {
                gatt = gattByAddress.get(deviceAddress);
                gatt.connect();
            } else {
                gatt = device.connectGatt(Control.this, true, gattCallback);
                gattByAddress.put(deviceAddress, gatt);
            }
        }
    };
}
