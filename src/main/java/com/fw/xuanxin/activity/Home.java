/*
 * Shows the main vehicle screen: engine, lock and tail-box commands, signal, voltage and
 * temperature readouts, and a warning banner for the selected device. onResume starts a worker
 * that every 10 seconds posts to deviceStatusHandler on the main thread, which requests the device
 * status and the device set info; both replies come back through onResponse, which redraws the
 * icons and check boxes. A command runs as confirm dialog, pending flag, sendCommand, then a reply
 * carrying a command id that starts responseThread. That thread polls for the device's answer
 * every 5 seconds through pollResponseHandler for at most 20 rounds while a progress dialog blocks
 * the screen. When a later set-info report shows the requested state, the matching pending flag is
 * cleared and a sound plays.
 */
package com.fw.xuanxin.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.ble.Control;
import com.fw.xuanxin.service.Alert;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener both for its own views and for every HttpRequest it starts, so all four request
 * kinds arrive in the one onResponse and are told apart by their result type id.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Home extends Activity implements OnClickListener, HttpRequest.RequestListener {

    /**
     * Static, so it keeps its value while the process lives: the password and owner-details
     * prompts in checkOwnerInfo show on the first resume only, not each time the screen comes
     * back.
     */
    public static boolean firstLoad = true;
    /**
     * Taken from the last successful set-info report; it decides whether the start button sends
     * C960 or C961.
     */
    boolean engineRunning;
    /**
     * Also from set info; it decides which of the two fence check boxes is checked and whether the
     * door icon shows.
     */
    boolean doorOpen;

    private ImageView gsmIcon;

    private ImageView gpsIcon;

    private ImageView bottomIcon;// 底盘

    private ImageView doorIcon;// 车门

    private ImageView lightIcon;// 灯

    private TextView nameText;

    private TextView voltageText;// 电压

    private TextView temperatureText;// 温度

    private CheckBox setFenceBox;

    private CheckBox removeFenceBox;

    private CheckBox tailBoxCheck;

    private CheckBox findCarBox;

    private ImageButton startButton;

    private Activity activity;

    private String ownerName;
    private String carNumber;
    private String cellPhone;
    /**
     * Model number of the selected device, reloaded in onResume; only a value of 75 lets the
     * tail-box command through.
     */
    private int deviceModel;

    //alert panel
    LinearLayout alarmLayout;
    TextView alarmText;

    /**
     * Each pending flag is set when the user confirms a command and cleared, with its sound, once
     * a set-info report shows the matching state; a report with non-zero state clears the engine
     * and lock flags without playing anything.
     */
    boolean engineOnPending;
    boolean engineOffPending;
    boolean unlockPending;
    boolean lockPending;
    boolean tailBoxPending;

    MediaPlayer mediaPlayer;

    String lastCommandType;

    /**
     * Passed to requestPermissions, and the same code comes back in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        activity = this;
        // These five views share this activity's onClick, which switches on the view id; the
        // banner and the bluetooth button get their own listeners below.
        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.rl_set_fence).setOnClickListener(this);
        findViewById(R.id.rl_remove_fence).setOnClickListener(this);
        findViewById(R.id.rl_tail_box).setOnClickListener(this);
        findViewById(R.id.rl_find_car).setOnClickListener(this);

        nameText = (TextView) this.findViewById(R.id.tv_name);
        voltageText = (TextView) this.findViewById(R.id.tv_voltage);
        temperatureText = (TextView) this.findViewById(R.id.tv_temperature);
        gsmIcon = (ImageView) this.findViewById(R.id.iv_GSM);
        gpsIcon = (ImageView) this.findViewById(R.id.iv_GPS);
        bottomIcon = (ImageView) this.findViewById(R.id.iv_bottom);
        doorIcon = (ImageView) this.findViewById(R.id.iv_door);
        lightIcon = (ImageView) this.findViewById(R.id.iv_light);
        setFenceBox = (CheckBox) this.findViewById(R.id.cb_set_fence);
        removeFenceBox = (CheckBox) this.findViewById(R.id.cb_remove_fence);
        tailBoxCheck = (CheckBox) this.findViewById(R.id.cb_tail_box);
        findCarBox = (CheckBox) this.findViewById(R.id.cb_find_car);
        startButton = (ImageButton) this.findViewById(R.id.btn_start);

        // The Alert service started here is stopped only from the exit dialog, just before the
        // process ends.
        startService(new Intent(Home.this, Alert.class));

        //set up alert panel
        alarmLayout = (LinearLayout) this.findViewById(R.id.linearlayout_alarm);
        // The banner stays hidden until a device-status reply carries warning text.
        alarmLayout.setVisibility(View.GONE);
        alarmText = (TextView) this.findViewById(R.id.textView_alarm);
        alarmLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                Home.this.startActivity(intent);
            }
        });


        findViewById(R.id.ib_bluetooth).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, Control.class);
                Home.this.startActivity(intent);
            }
        });

        checkPermissions();
    }

    private void checkPermissions() {
        // Runtime permission requests exist only from Android 6 (API 23); below that permissions
        // are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Both permissions are requested together when either one is missing, e.g. location
        // granted but storage not granted still asks for both.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_start:
                // engineRunning comes from the last set-info report, so the button sends C960
                // while the engine is reported running and C961 otherwise; the choice is only as
                // current as that report.
                if (engineRunning) {
                    showConfirmDialog(getString(R.string.PS_turned_off),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // The flag is set before the request so that the set-info
                                    // report showing the engine stopped plays R.raw.eng_off.
                                    engineOffPending = true;
                                    sendCommand("C960", "");
                                }
                            });
                } else {
                    showConfirmDialog(getString(R.string.PS_start_up),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    engineOnPending = true;
                                    sendCommand("C961", "");
                                }
                            });
                }
                break;
            case R.id.rl_set_fence:
                // Setting the fence sends C981; the lock sound plays once a report has isOpen not
                // equal to "1".
                showConfirmDialog(getString(R.string.lock_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                lockPending = true;
                                //check state follows the next status report
                                sendCommand("C981", "");
                            }
                        });
                break;
            case R.id.rl_remove_fence:
                // Removing the fence sends C980; the unlock sound plays once a report has isOpen
                // equal to "1".
                showConfirmDialog(getString(R.string.unlock_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                unlockPending = true;
                                //check state follows the next status report
                                sendCommand("C980", "");
                            }
                        });
                break;
            case R.id.rl_tail_box:
                // Only device model 75 gets C931 with parameter "2,10"; every other model sees the
                // under-development notice and nothing is sent.
                if (deviceModel == 75) {
                    showConfirmDialog(getString(R.string.tail_box_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    tailBoxPending = true;
                                    //check state follows the next status report
                                    sendCommand("C931", "2,10");
                                }
                            });
                } else {
                    showAlertDialog(getString(R.string.under_development));
                }
                break;
            case R.id.rl_find_car:
                intent = new Intent();
                // Map type 1 opens DeviceTrackingG. Every other value opens PanoView.
                if (AccountStore.getInstance(this).getMapType() == 1) {
                    intent.setClass(this, DeviceTrackingG.class);
                } else {
                    intent.setClass(this, PanoView.class);
                }
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    //alert Dialog with yes / no
    protected void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive) {
        // The positive listener comes from the caller, and every caller in this class dismisses
        // the dialog in it before acting; the cancel button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, onPositive);
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //alert dialog with ok only
    protected void showAlertDialog(String message) {
        // One-button variant for notices that need no action, such as the tail-box notice.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills ownerName, carNumber and cellPhone for the selected device; with login type 0 they
     * come from the shared device list matched by id, otherwise from the single-device values kept
     * in AccountStore.
     */
    private void checkOwnerInfo() {
        if (AccountStore.getInstance(this).getLoginType() == 0) {
            // The loop stops at the first entry whose "id" equals the stored device id; an entry
            // that fails to parse is skipped and the search goes on, and if nothing matches the
            // three fields keep their earlier values.
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject obj = Application.getDeviceList().getJSONObject(i);
                    if (AccountStore.getInstance(this).getDeviceId() == obj.getInt("id")) {
                        ownerName = obj.getString("name");
                        carNumber = obj.getString("carNum");
                        cellPhone = obj.getString("cellPhone");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ownerName = AccountStore.getInstance(this).getDeviceName();
            carNumber = AccountStore.getInstance(this).getString("carNum");
            cellPhone = AccountStore.getInstance(this).getString("cellPhone");
        }

        // Both prompts can appear on the same first load, one over the other; firstLoad is cleared
        // after them even if the user cancels both.
        if (firstLoad) {
            if (AccountStore.getInstance(this).getPassword() != null) {
                // A stored password equal to "123456" leads to a dialog whose confirm button opens
                // Password.
                if (AccountStore.getInstance(this).getPassword().equals("123456")) {
                    showConfirmDialog(
                            getString(R.string.password_is_too_simple),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(activity,
                                            Password.class));
                                }
                            });
                }
            }
            // An empty car number or phone number shows the text stored in AccountStore under
            // "tishitext", with each "|" turned into a line break, and a button that opens
            // OwnerInfo.
            if (TextUtils.isEmpty(carNumber) || TextUtils.isEmpty(cellPhone)) {
                if (firstLoad) {
                    showConfirmDialog(AccountStore.getInstance(this).getString("tishitext").replace("|", "\n"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(activity, OwnerInfo.class));
                                }
                            });
                }
            }
            firstLoad = false;
        }
        // Set on every call, so the shown name follows whichever device is selected when the
        // screen resumes.
        nameText.setText(ownerName);
    }

    /**
     * The previous player is stopped and released before a new one is created, so only the latest
     * sound is heard.
     */
    public void playSound(int resource) {
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        // MediaPlayer.create returns a prepared player, so start follows directly; this player is
        // released on the next call or in onDestroy.
        mediaPlayer= MediaPlayer.create(activity, resource); // select the sound file
        mediaPlayer.start();
    }

     /*车辆状态查询函数*/

    private void requestDeviceSetInfo() {
        // Its reply is handled under requestDeviceSetInfo in onResponse and is the only source of
        // engineRunning, doorOpen, the signal icons and the readouts. It is called on every
        // refresh tick and once more right after a command is answered.
        HttpRequest request = new HttpRequest(this, requestDeviceSetInfo, false, "GetDeviceSetInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AccountStore.getInstance(activity).getDeviceId());
        request.setListener(this);
        request.execute(params);
    }

    /**
     * waitCount is written by the poll worker and read in onResponse on the main thread.
     */
    private int waitCount;
    /**
     * Id the server returned for the last accepted command; pollResponseHandler sends it as
     * CommandID on each poll.
     */
    private int commandId;

    /**
     * Every command goes through this one request; its reply is either a negative error code or
     * the new command id, both handled in the requestSendCommand branch of onResponse. The device
     * id is read from AccountStore at send time.
     */
    private void sendCommand(String command, String parameter) {
        lastCommandType = command;
        HttpRequest request = new HttpRequest(this, requestSendCommand, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AccountStore.getInstance(activity).getDeviceId());
        params.put("CommandType", command);
        params.put("Model", 0);
        params.put("Paramter", parameter);
        request.setListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String operation, int resultType, String JSONString) {
        try {
            if (resultType == requestDeviceSetInfo) {
                JSONObject jObject = new JSONObject(JSONString);
                // Every update below needs state 0; any other state leaves icons and readouts as
                // they were.
                if (jObject.getInt("state") == 0) {
                    //车辆启动状态
                    engineRunning = jObject.get("isStartUp").equals("1");
                    doorOpen = jObject.get("isOpen").equals("1");
                    if (engineRunning) {
                        startButton.setImageResource(R.drawable.start_red);
                        lightIcon.setVisibility(View.VISIBLE);
                        if (engineOnPending) {
                            playSound(R.raw.eng_on);
                            engineOnPending = false;
                        }
                    } else {
                        startButton.setImageResource(R.drawable.start_blue);
                        lightIcon.setVisibility(View.GONE);
                        if (engineOffPending) {
                            playSound(R.raw.eng_off);
                            engineOffPending = false;
                        }
                    }
                    //车辆锁定状态
                    if (doorOpen) {
                        setFenceBox.setChecked(false);
                        removeFenceBox.setChecked(true);
                        doorIcon.setVisibility(View.VISIBLE);
                        if (unlockPending) {
                            playSound(R.raw.unlock);
                            unlockPending = false;
                        }
                    } else {
                        setFenceBox.setChecked(true);
                        removeFenceBox.setChecked(false);
                        doorIcon.setVisibility(View.GONE);
                        if (lockPending) {
                            playSound(R.raw.lock);
                            lockPending = false;
                        }
                    }
                    //GPS换图标
                    if (jObject.has("gpsxh")) {
                        int signalLevel = jObject.getInt("gpsxh");
                        switch (signalLevel) {
                            case 1:
                                gpsIcon.setImageResource(R.drawable.pic_gps_1);
                                break;
                            case 2:
                                gpsIcon.setImageResource(R.drawable.pic_gps_2);
                                break;
                            case 3:
                                gpsIcon.setImageResource(R.drawable.pic_gps_3);
                                break;
                            case 4:
                                gpsIcon.setImageResource(R.drawable.pic_gps_4);
                                break;
                        }
                    }

                    //显示最新电压值
                    if (jObject.has("dy")) {
                        // The value is shown as given with a "V" suffix, e.g. "12.6" shows as
                        // "12.6V"; without a "dy" key the old text stays.
                        voltageText.setText(jObject.getString("dy") + "V");
                    }
                    //显示最新温度值
                    if (jObject.has("wd")) {
                        temperatureText.setText(jObject.getString("wd") + "℃");
                    }


                    //GSM换图标，现在是4G
                    if (jObject.has("gsmxh")) {
                        // Same 1 to 4 mapping as for GPS, using the 4G icon set.
                        int signalLevel = jObject.getInt("gsmxh");
                        switch (signalLevel) {
                            case 1:
                                gsmIcon.setImageResource(R.drawable.pic_4g_1);
                                break;
                            case 2:
                                gsmIcon.setImageResource(R.drawable.pic_4g_2);
                                break;
                            case 3:
                                gsmIcon.setImageResource(R.drawable.pic_4g_3);
                                break;
                            case 4:
                                gsmIcon.setImageResource(R.drawable.pic_4g_4);
                                break;
                        }
                    }
                }else{
                    // With these flags cleared, a later report in the requested state plays no
                    // sound.
                    engineOnPending = false;
                    engineOffPending = false;
                    lockPending  = false;
                    unlockPending = false;
                }
            } else if (resultType == requestSendCommand) {
                // Codes -1 to -6 each map to one toast and end the command there, with no progress
                // dialog and no polling; any other reply is taken as the command id.
                if (JSONString.equals("-1")) {
                    Toast.makeText(this, R.string.device_notexist, 3000).show();
                } else if (JSONString.equals("-2")) {
                    Toast.makeText(this, R.string.device_offline, 3000).show();
                } else if (JSONString.equals("-3")) {
                    Toast.makeText(this, R.string.command_send_failed, 3000).show();
                } else if (JSONString.equals("-4")) {
                    Toast.makeText(this, R.string.command_invalid, 3000).show();
                } else if (JSONString.equals("-5")) {
                    Toast.makeText(this, R.string.commandsave, 3000).show();
                } else if (JSONString.equals("-6")) {
                    Toast.makeText(this, R.string.device_expired, 3000).show();
                } else {
                    // Reset before the new worker starts so rounds from an earlier command do not
                    // count against this one.
                    waitCount = 0;
                    responseThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each round sleeps 5 seconds and then posts one poll, so 20 rounds
                            // give the device about 100 seconds to answer. An interrupt skips that
                            // round's poll; the loop then finds responseThread null and ends.
                            while (waitCount < 20) {
                                if (responseThread == null) {
                                    break;
                                }
                                try {
                                    Thread.sleep(5000);
                                    pollResponseHandler.sendEmptyMessage(0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                waitCount++;
                                // On the 20th round the worker clears responseThread and closes
                                // the progress dialog itself; the reply to that last poll, seen
                                // with waitCount at 20, then shows the timeout toast.
                                if (waitCount >= 20) {
                                    if (responseThread != null) {
                                        responseThread.interrupt();
                                        responseThread = null;
                                    }
                                    dismissProgressHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    });
                    // commandId is set before the worker starts, so the first poll, 5 seconds
                    // later, sends the new id.
                    commandId = Integer.valueOf(JSONString);
                    responseThread.start();
                    // The progress dialog opens through a handler message, the same path the
                    // worker uses to close it.
                    showProgressHandler.sendEmptyMessage(0);
                }
            } else if (resultType == requestCommandResult) {
                JSONObject jobj = new JSONObject(JSONString);
                int state = jobj.getInt("state");
                if (state == 0) {
                    // isResponse 0 means no answer yet: while fewer than 20 rounds have passed the
                    // reply is ignored and polling goes on.
                    if (jobj.getInt("isResponse") == 0) {
                        if (waitCount < 20) {
                            return;
                        }
                        Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
                        dismissProgressHandler.sendEmptyMessage(0);
                    } else {
                        // On an answer the set info is fetched again at once, so the new state and
                        // its pending sound show without waiting for the next 10-second tick.
                        requestDeviceSetInfo();
                        Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
                        if (responseThread != null) {
                            responseThread.interrupt();
                            responseThread = null;
                        }
                        dismissProgressHandler.sendEmptyMessage(0);
                    }
                } else if (state == 2002) {
                    if (responseThread != null) {
                        responseThread.interrupt();
                        responseThread = null;
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    if (responseThread != null) {
                        responseThread.interrupt();
                        responseThread = null;
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } else if (resultType == requestDeviceStatus) {
                JSONObject jObject = new JSONObject(JSONString);
                if (jObject.getInt("state") == 0) {
                    // A non-empty warnTxt shows warnTime, one space and warnTxt in the banner; an
                    // empty one hides it. With a non-zero state the banner is left as it is.
                    if (jObject.getString("warnTxt") != null
                            && jObject.getString("warnTxt").length() > 0) {
                        alarmText.setText(
                                jObject.getString("warnTime")
                                        + " "
                                        + jObject.getString("warnTxt"));
                        alarmLayout.setVisibility(View.VISIBLE);
                    } else {
                        alarmLayout.setVisibility(View.GONE);

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the model lookup, so on the first resume it may open the password or
        // owner-info prompts.
        checkOwnerInfo();
        // deviceModel is looked up again on every resume the same way as the owner details, so a
        // device switch takes effect here.
        //current car type
        if (AccountStore.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject obj = Application.getDeviceList().getJSONObject(i);
                    if (AccountStore.getInstance(this).getDeviceId() == obj.getInt("id")) {
                        deviceModel = obj.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = AccountStore.getInstance(this).getDeviceModel();
        }
        // A new refresh worker starts on every resume and is interrupted in onPause; the first
        // status request goes out at once, then every 10 seconds, and only while a device id above
        // 0 is stored.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (AccountStore.getInstance(Home.this).getDeviceId() > 0) {
                            deviceStatusHandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10 * 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting ends the refresh loop, so no status requests are made while the screen is
        // paused.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is kept after each sound finishes, so it is released here.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Back is consumed: it opens the exit dialog only on the first press, not on key repeats, so
     * holding it down shows one dialog. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    showExitDialog();
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming stops the Alert service started in onCreate and then ends the whole process;
     * cancel only closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(Home.this, Alert.class);
                        stopService(intent);
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                        System.exit(0);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * onResponse dispatches on these ids, so they must stay distinct.
     */
    private final int requestDeviceSetInfo = 1;
    private final int requestSendCommand = 2;
    private final int requestCommandResult = 3;
    private final int requestDeviceStatus = 4;

    /**
     * Created by showProgressHandler and set back to null when dismissed, so null means no wait
     * dialog is open.
     */
    private ProgressDialog progressDialog;
    /**
     * Handlers built with the no-argument constructor bind to the looper of the thread that
     * creates them, here the main thread setting up the activity; worker threads post to them so
     * the UI work runs on the main thread.
     */
    private Handler showProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = new ProgressDialog(Home.this);
                progressDialog.setMessage(getResources().getString(
                        R.string.commandsendwaitresponse));
                // Not cancelable, so Back or a tap outside cannot close it; it closes only on an
                // answer, an error state or the 20th round.
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    private Handler dismissProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The null check lets the worker and onResponse both dismiss without a second
                // dismiss on a dialog that is already gone.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Each message sends one GetResponse request for commandId with the stored time zone; the
     * reply is handled in the requestCommandResult branch.
     */
    private Handler pollResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                HttpRequest request = new HttpRequest(Home.this, requestCommandResult, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones", AccountStore.getInstance(Home.this).getTimeZone());
                request.setListener(Home.this);
                request.execute(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Set when a command is accepted and cleared by whichever side ends the polling first; the
     * worker checks it each round to know whether to stop.
     */
    Thread responseThread;

    /**
     * Replaced with a new thread on every resume.
     */
    private Thread refreshThread = null;
    /**
     * Each refresh tick sends a GetDeviceStatus request for the warning banner, then a set-info
     * request, so the banner and the vehicle state refresh together.
     */
    private Handler deviceStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                HttpRequest request = new HttpRequest(Home.this, requestDeviceStatus, null, "GetDeviceStatus");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AccountStore.getInstance(Home.this).getDeviceId());
                params.put("TimeZones", AccountStore.getInstance(Home.this).getTimeZone());
                params.put("FilterWarn", "0000");
                // The device's language code, e.g. "en" or "zh", goes with the request.
                params.put("Language", getResources().getConfiguration().locale.getLanguage());

                request.setListener(Home.this);
                request.execute(params);

                requestDeviceSetInfo();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
