/*
 * Shows a device's settings as a list, lets the user change them through dialogs, and sends each
 * change to the server. onResume rebuilds the rows only when the selected device id changes. It
 * takes stored values from the shared device list (login type 0) or from AccountStore, then
 * loadDeviceSettings (request code 0) fetches s54Time, isGPS and lockSet. A tap goes to
 * showItemDialog, which matches the row label and opens a dialog or another activity. A device
 * command goes out through sendCommand (code 1) and returns a command id; the screen then shows a
 * progress dialog, starts a 50-second timer and polls GetResponse through queryHandler (code 2).
 * Speed, maintenance and insurance updates use codes 3 to 5 and commit their pending values only
 * when the reply has state 2005.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.service.Alert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every HttpRequest started here names this activity as its listener, so all replies arrive in
 * onResponse and are told apart only by their request code.
 */
public class SettingNew extends Activity implements View.OnClickListener, HttpRequest.RequestListener {   
	/**
	 * The rows come from items: either a label string or the marker "v", which SettingAdapter
	 * draws as a divider.
	 */
	private ListView listView;
	private List<String> items;
	private SettingAdapter adapter;
	private Dialog progressDialog;
	
	/**
	 * Compared with the stored device id in onResume. The list is rebuilt and reloaded only when
	 * the two differ, so coming back to this screen with the same device keeps the current rows
	 * and values.
	 */
	int lastDeviceId;
	/**
	 * Model 75 adds the window, startup, lock and BLE password rows at the top of the list.
	 */
	private int deviceModel = 0;
	/**
	 * The plain field holds the value shown and used to prefill the dialog. The pending field
	 * holds the value the user chose while the update request is in flight, and is copied over
	 * only on success.
	 */
	private String maintainDate, pendingMaintainDate;
	private String insuranceDate, pendingInsuranceDate;
	private String speedLimit, pendingSpeedLimit;	
	/**
	 * Raw strings from the GetDeviceSetInfo reply. They stay null until that reply arrives, and
	 * both getView and the dialogs check for null or empty before using them.
	 */
	private String s54Time, isGpsEnabled, lockSetting;	
	/**
	 * dateTimeFormat parses the stored dates and formats what the picker returns. dateFormat shows
	 * only the day part in the list rows.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	
	/**
	 * Holds the 50-second timeout for the command being waited on. It is cancelled and replaced
	 * when a new command id arrives, and reset to null when it fires.
	 */
	Timer timer;
	private String commandType;
	/**
	 * Id returned by SendCommandByAPP. queryHandler sends it to GetResponse on every poll.
	 */
	private int commandId;
	/**
	 * Number of GetResponse polls made for the current command. onResponse sets it to 1 before the
	 * first poll and stops polling once it reaches 3.
	 */
	private int retryCount;
	
	/**
	 * The request codes for the three update calls. Codes 0, 1, 2 and 10 are used as literals in
	 * the request calls and in onResponse.
	 */
	private final int speedRequestCode = 3;
	private final int maintainRequestCode = 4;
	private final int insuranceRequestCode = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The list is only wired up here. Its rows are filled in onResume, which runs after
		// onCreate, so the first draw uses an empty items list.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_list).setOnClickListener(this);
		// With the back button hidden, leaving this screen goes through the back key, which
		// onKeyDown turns into the exit prompt.
		findViewById(R.id.button_back).setVisibility(View.GONE);
		items = new ArrayList<String>();
		listView = (ListView)findViewById(R.id.listView);		
	
		// The adapter reads items straight from this activity, so items must exist before the list
		// view is shown.
		adapter = new SettingAdapter(this);		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showItemDialog(position);
			}
		});	
		
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		// lastDeviceId starts at 0, so the first resume rebuilds unless the stored device id is
		// also 0.
		if(lastDeviceId != AccountStore.getInstance(this).getDeviceId()){	
			lastDeviceId = AccountStore.getInstance(this).getDeviceId();
			if(AccountStore.getInstance(this).getLoginType() == 0){
				// Scans the cached device list for the entry whose id matches the selected device.
				// The break stops at the first match, and if nothing matches, the previous values
				// stay.
				for(int i = 0; i < Application.getDeviceList().length(); i++){
					try {
						JSONObject jsonObject = Application.getDeviceList().getJSONObject(i);
						if(AccountStore.getInstance(this).getDeviceId() == jsonObject.getInt("id")){
							deviceModel = jsonObject.getInt("model");
							maintainDate = jsonObject.getString("maintainDate");
							insuranceDate = jsonObject.getString("insuranceDate");
							speedLimit = jsonObject.getString("speedLimit");
							break;							
						}
					} catch (JSONException e) {
						// A malformed entry is logged and skipped, and the scan goes on with the
						// next one.
						e.printStackTrace();
					}	
				}
			}else{
				// For other login types the device's fields were stored in AccountStore, and
				// onResponse writes updates back there.
				deviceModel = AccountStore.getInstance(this).getDeviceModel();
				maintainDate = AccountStore.getInstance(this).getString("maintainDate");
				insuranceDate = AccountStore.getInstance(this).getString("insuranceDate");
				speedLimit = AccountStore.getInstance(this).getString("speedLimit");
			}
			
			// "v" entries are shown as separators
			items.clear();
			// For model 75 with login type 0 the list holds 13 rows (five control rows, two info
			// rows, two alarm rows, two account rows and three dividers). Other models get 8 rows,
			// and model 75 with another login type gets 12.
			if(deviceModel == 75){
				items.add(getString(R.string.startup_setting));
				items.add(getString(R.string.window_control));
				if(AccountStore.getInstance(this).getLoginType() == 0){
					items.add(getString(R.string.lock_setting));
				}
				
				items.add(getString(R.string.reset_ble_password));
				items.add("v");
			}
			
			items.add(getString(R.string.owner_info));
			items.add(getString(R.string.deviceinfo));
			items.add("v");
			
			items.add(getString(R.string.alarmSpeeding));
			items.add(getString(R.string.AlarmSetting));	
			
			
			items.add("v");
			items.add(getString(R.string.change_password));
			items.add(getString(R.string.instructions));
			// The refresh happens before the request, so the rows show right away with whatever
			// setting values are cached. The request then fills in the device-side values when its
			// reply arrives.
			adapter.notifyDataSetChanged();
			loadDeviceSettings();				
		}		
			
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only a first, non-repeated back press opens the exit prompt; a held back key is dropped
		// and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			showExitConfirm();
			return true;
		}
		else
			return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		
	}

	/**
	 * Confirming stops the Alert service first and then ends the whole process, not just this
	 * activity.
	 */
	protected void showExitConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(SettingNew.this, Alert.class);
				stopService(intent);
				Process.killProcess(Process.myPid());    //获取PID 
				System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.create().show();
	}
	@Override
	public void onClick(View v) {
		// Only the two header buttons are registered with this listener in onCreate.
		switch (v.getId())
		{
			case R.id.button_back:
			{
				finish();
				break;
			}
			case R.id.button_list:
			{
				Intent intent = new Intent(this, SettingRecord.class);
				startActivity(intent);
				break;
			}		
		}
	}
	/**
	 * Request code 0 routes the reply to the branch of onResponse that reads s54Time, isGPS and
	 * lockSet.
	 */
	private void loadDeviceSettings() {		
		HttpRequest request = new HttpRequest(this, 0, (String)this.getResources().getText(R.string.loading), "GetDeviceSetInfo");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());	
		request.setListener(this);
		request.execute(params);		
	}	
	/**
	 * Picks the action by comparing the tapped row's text with each label string, not by position,
	 * so rows can be reordered or left out without changing this method. A divider row "v" matches
	 * no branch, so tapping it does nothing.
	 */
	private void showItemDialog(int i){
		if(items.get(i).equals(getString(R.string.tail_close))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each confirm-only branch sends a fixed command type with a fixed parameter
					// through sendCommand, and the rest of the flow is the same for all of them.
					sendCommand("C930", "2,10", 1);
				}				
			});
			builder.create();
			builder.show();
		}else if(items.get(i).equals(getString(R.string.remote_control))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendCommand("C87", "", 1);
				}				
			});
			builder.create();
			builder.show();
			
		}else if(items.get(i).equals(getString(R.string.startup_setting))){								
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			String[] text = new String[]
		        { 
					getResources().getString(R.string.startup_setting_10),
					getResources().getString(R.string.startup_setting_20),
					getResources().getString(R.string.startup_setting_30),
					getResources().getString(R.string.startup_setting_40),
					getResources().getString(R.string.startup_setting_50),
					getResources().getString(R.string.startup_setting_60),
		        };
			ArrayAdapter<String> adapter =
		               new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text);
		
		           adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		           final Spinner spinner = new Spinner(this, Spinner.MODE_DIALOG);
		           spinner.setAdapter(adapter);
		           // Preselects the spinner from the device's current value. 10 to 60 map to
		           // positions 0 to 5, and any other or unparsable value leaves the first entry
		           // selected.
		           if(s54Time != null && s54Time.length() > 0){
					   try{
						   	int s54TimeValue = Integer.parseInt(s54Time);
						   	switch(s54TimeValue){
				    			case 10:
				    				spinner.setSelection(0);
				    			break;
				    			case 20:
				    				spinner.setSelection(1);
				    			break;
				    			case 30:
				    				spinner.setSelection(2);
				    			break;
				    			case 40:
				    				spinner.setSelection(3);
				    			break;
				    			case 50:
				    				spinner.setSelection(4);
				    			break;
				    			case 60:
				    				spinner.setSelection(5);
				    			break;
				    		}
					   }catch(Exception ex){}					
		           }
		           layout.addView(spinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setView(layout)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {		
					// Turns the chosen position back into minutes with (position + 1) * 10. For
					// example, position 2 sends "30", the reverse of the mapping used when the
					// dialog opens.
					sendCommand("S54", String.valueOf((spinner.getSelectedItemPosition() + 1)*10), 1);
				}				
			});
			builder.create();
			builder.show();
		}else if(items.get(i).equals(getString(R.string.window_control))){								
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);			
			String[] text = new String[]
		        { 
					getResources().getString(R.string.rising_window),
					getResources().getString(R.string.drop_window),
		        };
			ArrayAdapter<String> adapter =
		               new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text);
		
		          
		           final Spinner spinner = new Spinner(this);
		           spinner.setAdapter(adapter);		           
		           layout.addView(spinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setView(layout)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					// Position 0 is the first entry in text (rising_window) and sends C861. The
					// other entry sends C860.
					if(spinner.getSelectedItemPosition() == 0){
						sendCommand("C861", "", 1);
					}else{
						sendCommand("C860", "", 1);
					}
					
				}				
			});
			builder.create();
			builder.show();
		}else if(items.get(i).equals(getString(R.string.lock_setting))){								
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);		
			// layoutParams spaces out each label-and-checkbox row, and checkBoxParams puts a gap
			// between the label and its box.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(30, 20, 30, 20);
			
			LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			checkBoxParams.setMargins(20, 0, 0, 0);
			
			LinearLayout layout1 = new LinearLayout(this);
			layout1.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout layout3 = new LinearLayout(this);
			layout3.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout layout4 = new LinearLayout(this);
			layout4.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView textView1 = new TextView(this);
			CheckBox checkBox1 = new CheckBox(this);
			textView1.setText(R.string.lock_setting_1);
			checkBox1.setButtonDrawable(R.drawable.alarm_enable);
			layout1.addView(textView1);
					        
			 layout1.addView(checkBox1, checkBoxParams);	
			 
			 TextView textView2 = new TextView(this);
				CheckBox checkBox2 = new CheckBox(this);
				textView2.setText(R.string.lock_setting_2);
				checkBox2.setButtonDrawable(R.drawable.alarm_enable);
				layout2.addView(textView2);
						        
				layout2.addView(checkBox2, checkBoxParams);
				
				TextView textView3 = new TextView(this);
				CheckBox checkBox3 = new CheckBox(this);
				textView3.setText(R.string.lock_setting_3);
				checkBox3.setButtonDrawable(R.drawable.alarm_enable);
				layout3.addView(textView3);
						        
				layout3.addView(checkBox3, checkBoxParams);	
				
				TextView textView4 = new TextView(this);
				CheckBox checkBox4 = new CheckBox(this);
				textView4.setText(R.string.lock_setting_4);
				checkBox4.setButtonDrawable(R.drawable.alarm_enable);
				layout4.addView(textView4);
						        
				layout4.addView(checkBox4, checkBoxParams);	
			 
			 layout.addView(layout1, layoutParams);
			 layout.addView(layout2, layoutParams);
			 layout.addView(layout3, layoutParams);
			 layout.addView(layout4, layoutParams);
		           
		           // lockSetting is a comma-separated list of "1"/"0" flags, one for each checkbox
		           // in order. Each "1" checks the matching box, and a parse failure is logged and
		           // leaves the boxes unchecked.
		           if(lockSetting != null && lockSetting.length() > 0){
					   try{
						   String[] values = lockSetting.split(",");
						   if(values.length >= 1 && values[0].equals("1")){
							   checkBox1.setChecked(true);
						   }
						   if(values.length >= 1 && values[1].equals("1")){
							   checkBox2.setChecked(true);
						   }
						   if(values.length >= 1 && values[2].equals("1")){
							   checkBox3.setChecked(true);
						   }
						   if(values.length >= 1 && values[3].equals("1")){
							   checkBox4.setChecked(true);
						   }
						   
					   }catch(Exception ex){
						   ex.printStackTrace();
					   }					
		           }
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setView(layout)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					StringBuilder sb = new StringBuilder(); 
					// Builds the same comma-separated flag format from the four boxes. For
					// example, boxes 1 and 3 checked give "1,0,1,0".
					sb.append((checkBox1.isChecked() ? "1" : "0")).append(",").
					append((checkBox2.isChecked() ? "1" : "0")).append(",").
					append((checkBox3.isChecked() ? "1" : "0")).append(",").
					append((checkBox4.isChecked() ? "1" : "0"));
					
				
					sendCommand("S64", sb.toString(), 1);
				}				
			});
			builder.create();
			builder.show();
		}else if(items.get(i).equals(getString(R.string.gps_setting))){								
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);			
			String[] text = new String[]
		        { 
					getResources().getString(R.string.close),
					getResources().getString(R.string.open),
		        };
			ArrayAdapter<String> adapter =
		               new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text);
		
		          
		           final Spinner spinner = new Spinner(this);
		           spinner.setAdapter(adapter);		  
		           // The isGPS value is used directly as the spinner position, so "0" selects
		           // close and "1" selects open. A non-numeric value is ignored by the empty
		           // catch.
		           if(isGpsEnabled != null && isGpsEnabled.length() > 0){
					   try{
						   	int gpsValue = Integer.parseInt(isGpsEnabled);
						   	spinner.setSelection(gpsValue);
					   }catch(Exception ex){}					
		           }
		           layout.addView(spinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setView(layout)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					// Position 0 (close) sends S620 and position 1 (open) sends S621, which
					// matches the values read back from isGPS.
					if(spinner.getSelectedItemPosition() == 0){
						sendCommand("S620", "", 1);
					}else{
						sendCommand("S621", "", 1);
					}
					
				}				
			});
			builder.create();
			builder.show();
		}else if(items.get(i).equals(getString(R.string.reset_ble_password))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i)).
			setMessage(R.string.sure_send_command)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendCommand("S65", "", 1);
				}				
			});
			builder.create();
			builder.show();
		}else if(items.get(i).equals(getString(R.string.maintenance_due))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle(items.get(i));
			LinearLayout layout = new LinearLayout(SettingNew.this);	
			layout.setOrientation(LinearLayout.VERTICAL);
			// The calendar starts at the current time and stays there if the stored date does not
			// parse, so the pickers then open at now.
			final Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(dateTimeFormat.parse(maintainDate));
			} catch (ParseException e1) {				
				e1.printStackTrace();
			}
			DatePicker datePicker = new DatePicker(SettingNew.this);
			datePicker.setCalendarViewShown(false);
			if(calendar != null){
				datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
			}
			layout.addView(datePicker);
			final TimePicker timePicker = new TimePicker(this);		
			timePicker.setIs24HourView(true);
			if(calendar != null){
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
			builder.setView(layout);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Copies the pickers' fields into the same calendar, so seconds keep their old
					// value. The result is then formatted back into the yyyy-MM-dd HH:mm:ss form
					// the server receives.
					calendar.set(Calendar.YEAR, datePicker.getYear());
					calendar.set(Calendar.MONTH, datePicker.getMonth());
					calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());	
					
					// The new value is kept pending until the server confirms it; maintainDate
					// changes only on state 2005 in onResponse.
					pendingMaintainDate = dateTimeFormat.format(calendar.getTime());					
					updateMaintainDate(pendingMaintainDate);					
				}
			});	
			builder.create().show();
		}else if(items.get(i).equals(getString(R.string.insurance_due))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(items.get(i));
			LinearLayout layout = new LinearLayout(SettingNew.this);	
			layout.setOrientation(LinearLayout.VERTICAL);
			// Works the same way as the maintenance branch, but on insuranceDate with its own
			// pending field and request code.
			final Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(dateTimeFormat.parse(insuranceDate));
			} catch (ParseException e1) {				
				e1.printStackTrace();
			}
			DatePicker datePicker = new DatePicker(SettingNew.this);
			datePicker.setCalendarViewShown(false);
			if(calendar != null){
				datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
			}
			layout.addView(datePicker);
			final TimePicker timePicker = new TimePicker(this);		
			timePicker.setIs24HourView(true);
			if(calendar != null){
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}
			builder.setView(layout);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					calendar.set(Calendar.YEAR, datePicker.getYear());
					calendar.set(Calendar.MONTH, datePicker.getMonth());
					calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					
					// insuranceDate itself changes only when onResponse sees state 2005 for
					// insuranceRequestCode.
					pendingInsuranceDate = dateTimeFormat.format(calendar.getTime());					
					updateInsuranceDate(pendingInsuranceDate);
				}
			});	
			builder.create().show();
		}else if(items.get(i).equals(getString(R.string.alarmSpeeding))){
			LinearLayout layout = new LinearLayout(SettingNew.this);
			layout.setOrientation(LinearLayout.VERTICAL);		
			final EditText speedText = new EditText(this);
			speedText.setHint("km/h");
			speedText.setFocusable(true);
			// The number input type limits the keyboard to digits. The text is still sent to the
			// server as a string.
			speedText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Prefills the last value the server confirmed, not one still pending.
			speedText.setText(speedLimit);
			layout.addView(speedText);
			AlertDialog.Builder al = new AlertDialog.Builder(SettingNew.this).setView(layout);
			al.setTitle(items.get(i));
			al.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pendingSpeedLimit = speedText.getText().toString().trim();	
					// An empty field sends nothing, and speedLimit keeps its old value.
					if(TextUtils.isEmpty(pendingSpeedLimit)){
						return;
					}
					updateSpeedLimit(pendingSpeedLimit);
					dialog.dismiss();
				}
			});
			al.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			al.create().show();	
	    }else if(items.get(i).equals(getString(R.string.deviceinfo))){
			Intent intent = new Intent(SettingNew.this, DeviceInfo.class);
			startActivity(intent);
		}else if(items.get(i).equals(getString(R.string.owner_info))){
			Intent intent = new Intent(SettingNew.this, OwnerInfo.class);
			startActivity(intent);
		}else if(items.get(i).equals(getString(R.string.AlarmSetting))){
			Intent intent = new Intent(SettingNew.this, AlarmSet.class);
			startActivity(intent);
		}else if(items.get(i).equals(getString(R.string.change_password))){
			Intent intent = new Intent(SettingNew.this, Password.class);
			startActivity(intent);
		}else if(items.get(i).equals(getString(R.string.instructions))){
			// Wed receives the title as a string resource id and the page address from
			// AccountStore.
			Intent intent = new Intent();
			intent.putExtra("title", R.string.instructions);
			intent.putExtra("url", AccountStore.getInstance(this).getInstructionsUrl());
			intent.setClass(SettingNew.this, Wed.class);
			startActivity(intent);
		}
		
	}
	/**
	 * Reads items and the setting fields of the enclosing activity directly, so every change to
	 * them needs a notifyDataSetChanged call to show up.
	 */
	private class SettingAdapter extends BaseAdapter{
		private Context context;
		public SettingAdapter(Context context){
			this.context = context;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself. Callers get the label from items instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Inflates a new row on every call and ignores the recycled view, so the row always
			// starts from the layout's default visibility.
			ViewHolder holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.setting_new_item, parent, false);
			holder.nameView = (TextView)v.findViewById(R.id.tv_name);
			holder.contentView = (TextView)v.findViewById(R.id.tv_content);			
			holder.rightIcon = (ImageView)v.findViewById(R.id.iv_right);
			holder.divider = v.findViewById(R.id.v);
			// A divider row hides its label and arrow and shows the divider view from the item
			// layout.
			if(items.get(position).equals("v")){
				holder.nameView.setVisibility(View.GONE);
				holder.rightIcon.setVisibility(View.GONE);				
				holder.divider.setVisibility(View.VISIBLE);
			}else if(items.get(position).equals(getString(R.string.maintenance_due))){
				holder.contentView.setVisibility(View.VISIBLE);
				holder.nameView.setText(items.get(position));
				try {
					// Shows only the date part of the stored yyyy-MM-dd HH:mm:ss value. If parsing
					// fails, the content view keeps the layout's text.
					Date date = dateTimeFormat.parse(maintainDate);	
					holder.contentView.setText(dateFormat.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else if(items.get(position).equals(getString(R.string.insurance_due))){
				holder.contentView.setVisibility(View.VISIBLE);
				holder.nameView.setText(items.get(position));
				// Shows the raw value first. The parsed date-only form replaces it only if parsing
				// succeeds, so an unparsable value is still visible.
				holder.contentView.setText(insuranceDate);
				try {
					Date date = dateTimeFormat.parse(insuranceDate);	
					holder.contentView.setText(dateFormat.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else if(items.get(position).equals(getString(R.string.startup_setting))){
				holder.contentView.setVisibility(View.VISIBLE);
				holder.nameView.setText(items.get(position));
				
				// An empty value or "0" shows nothing. Any other value is shown with the minute
				// suffix, for example "30" plus that string.
				if(s54Time != null && s54Time.length() > 0 && !s54Time.equals("0")){	
					holder.contentView.setText(s54Time + getResources().getString(R.string.minute));
				}else{
					holder.contentView.setText("");
				}				
			}else if(items.get(position).equals(getString(R.string.gps_setting))){
				holder.contentView.setVisibility(View.VISIBLE);
				holder.nameView.setText(items.get(position));
				
				if(isGpsEnabled != null && isGpsEnabled.length() > 0 ){	
					// Only "1" shows open. Every other non-empty value shows close.
					if(isGpsEnabled.equals("1")){
						holder.contentView.setText(R.string.open);
					}else{
						holder.contentView.setText(R.string.close);
					}
				}else{
					holder.contentView.setText("");
				}				
			}else{
				holder.nameView.setText(items.get(position));
			}
			
			return v;
		}
		
	}
	class ViewHolder{
		TextView nameView;
		TextView contentView;
		ImageView rightIcon;
		View divider;
	}
	
	
	/**
	 * Every caller passes request code 1. The reply is either a refusal code or a command id, and
	 * onResponse handles both.
	 */
	private void sendCommand(String commandType, String parameter, int requestCode){
		// Stores the command type on the activity before the request starts.
		this.commandType = commandType;
		HttpRequest request = new HttpRequest(this, requestCode, true , "SendCommandByAPP");		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		// Identifies the device by the selected id. SN is sent empty and Model as 0.
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());	
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		request.setListener(this);
		request.execute(params);	
	}
	
	/**
	 * Each update uses its own request code, so onResponse knows which pending value to commit
	 * when the reply arrives.
	 */
	private void updateSpeedLimit(String speed){
		HttpRequest request = new HttpRequest(this, speedRequestCode, true , "UpdateDeviceSpeed");		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());	
		params.put("SpeedLimit", speed);
		request.setListener(this);
		request.execute(params);	
	}
	private void updateMaintainDate(String maintainDate){
		HttpRequest request = new HttpRequest(this, maintainRequestCode, true , "UpdateDeviceMaintainDate");		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		params.put("MaintainDate", maintainDate);
		request.setListener(this);
		request.execute(params);	
	}
	private void updateInsuranceDate(String insuranceDate){
		HttpRequest request = new HttpRequest(this, insuranceRequestCode, true , "UpdateDeviceInsuranceDate");		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		params.put("InsuranceDate", insuranceDate);
		request.setListener(this);
		request.execute(params);	
	}
	
	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {	
			// State 0 updates only the keys present in the reply, and keys that are missing keep
			// their earlier values. Any other state changes nothing.
			if(requestCode == 0){
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.getInt("state") == 0){
					if(jsonObject.has("s54Time")){
						s54Time = jsonObject.getString("s54Time");
					}	
					if(jsonObject.has("isGPS")){
						isGpsEnabled = jsonObject.getString("isGPS");
					}
					if(jsonObject.has("lockSet")){
						lockSetting = jsonObject.getString("lockSet");
					}					
					adapter.notifyDataSetChanged();
				}
			}else if(requestCode == 1){
				// "-1" to "-6" are refusal codes, each shown as a toast. Any other reply is
				// treated as the numeric command id and starts the wait.
				if(result.equals("-1")){
					Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
				}else if(result.equals("-2")){
					Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
				}else if(result.equals("-3")){
					Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
				}else if(result.equals("-4")){
					Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
				}else if(result.equals("-5")){
					Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();	
				}else if(result.equals("-6")){
					Toast.makeText(this, R.string.device_expired, Toast.LENGTH_LONG).show();	
				}else{		
					// Sent through the handler so the progress dialog is created in the
					// main-thread handler, which dismissProgressHandler later closes.
					showProgressHandler.sendEmptyMessage(0);
					// Cancels a timer left from an earlier command, so only one timeout is
					// running.
					if(timer != null){
						timer.cancel();
						timer.purge();
					}
					// gives up waiting for the device response after 50 seconds
					timer = new Timer();
					timer.schedule(new TimerTask(){

						@Override
						public void run() {
							if(progressDialog != null) {
								// The dialog was created on the main thread, so the timeout toast
								// and the dialog's closing run there, through the handler, rather
								// than on this timer thread. A null progressDialog means a result
								// or an error already closed it, so no timeout toast is shown in
								// that case.
								resultHandler.sendEmptyMessage(0);
							}
							
							timer = null;							
						}
						
					}, 50 * 1000);
					// The 1 counts the poll queryHandler sends at once. Later polls go out 5
					// seconds apart.
					retryCount = 1;
					commandId = Integer.parseInt(result);					
					
					queryHandler.sendEmptyMessage(0);
				}					
			}else if(requestCode == 10){
				// The same refusal codes as code 1, but any other reply only shows a "sending"
				// toast, with no progress dialog, timer or polling.
				if(result.equals("-1")){
					Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
				}else if(result.equals("-2")){
					Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
				}else if(result.equals("-3")){
					Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
				}else if(result.equals("-4")){
					Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
				}else if(result.equals("-5")){
					Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();	
				}else if(result.equals("-6")){
					Toast.makeText(this, R.string.device_expired, Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(this, R.string.commandsending, Toast.LENGTH_LONG).show();	
				}					
				
			}else if(requestCode == 2){
				JSONObject jsonobject = new JSONObject(result);
				int errorCode = jsonobject.getInt("state");
				if(errorCode == 0){						
					// A non-zero isResponse means the device answered, and resultHandler shows
					// success and reloads the settings.
					if(jsonobject.getInt("isResponse") != 0){		
						resultHandler.sendEmptyMessage(1);
					}else{
						// With no answer, retryCount goes 1 to 2 and then 2 to 3, each time with a
						// new poll after 5 seconds. A third unanswered reply reports a timeout, so
						// a command gets at most three polls, about 10 seconds apart from first to
						// last. The 50-second timer stays as a backstop.
						if (retryCount < 3)
						{
							retryCount++;
							queryHandler.sendEmptyMessageDelayed(0, 1000 * 5);
						}
						else
						{
							resultHandler.sendEmptyMessage(0);
						}	
					}
				}else{					
					// State 2002 shows no_result and any other error shows getdataerror. Both stop
					// the timer and close the progress dialog through the handler.
					if(errorCode == 2002){
						if(timer != null){
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();	
					}else{
						if(timer != null){
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();	
					}						
				}
			}else if(requestCode == speedRequestCode){
				JSONObject jsonobject = new JSONObject(result);
				int errorCode = jsonobject.getInt("state");
				// State 2005 is the only reply that commits the pending value.
				if(errorCode == 2005){
					speedLimit = pendingSpeedLimit;
					// The value is written to AccountStore only for logins that are not type 0,
					// because type 0 rereads its values from the shared device list in onResume.
					// The list is not refreshed here because no row shows the speed.
					if(AccountStore.getInstance(this).getLoginType() != 0){
						AccountStore.getInstance(this).saveString("speedLimit", speedLimit);
					}					
					Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
			}else if(requestCode == maintainRequestCode){
				JSONObject jsonobject = new JSONObject(result);
				int errorCode = jsonobject.getInt("state");
				if(errorCode == 2005){
					// The refresh after the commit redraws the maintenance row, if one is listed,
					// with the new date.
					maintainDate = pendingMaintainDate;
					if(AccountStore.getInstance(this).getLoginType() != 0){
						AccountStore.getInstance(this).saveString("maintainDate", maintainDate);
					}
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
			}else if(requestCode == insuranceRequestCode){
				JSONObject jsonobject = new JSONObject(result);
				int errorCode = jsonobject.getInt("state");
				if(errorCode == 2005){
					insuranceDate = pendingInsuranceDate;		
					if(AccountStore.getInstance(this).getLoginType() != 0){
						AccountStore.getInstance(this).saveString("insuranceDate", insuranceDate);
					}
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Builds a dialog that cannot be cancelled and shows the given text beside a spinning image.
	 * The caller must show it and later dismiss it.
	 */
	public static Dialog createProgressDialog(Context context,String text) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字

		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(text);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}
	
	
	/**
	 * A Handler built with no looper argument runs on the thread that creates the activity, its
	 * main thread, so the dialog is created and shown there.
	 */
	private Handler showProgressHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			
			try
			{
				super.handleMessage(msg);
				// Replaces the progressDialog reference, which the timer checks and
				// dismissProgressHandler clears.
				progressDialog = createProgressDialog(SettingNew.this, getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.show();				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
			}
			
		}
	};
	/**
	 * Clears progressDialog after dismissing it, so the timer sees the wait is over and shows no
	 * timeout toast. A second dismiss request then does nothing.
	 */
	private Handler dismissProgressHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			
			try
			{
				super.handleMessage(msg);
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * what 1 means the device answered, and any other value means the wait ran out. Both close the
	 * progress dialog and cancel the timeout.
	 */
	private Handler resultHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			
			try
			{
				super.handleMessage(msg);					
				dismissProgressHandler.sendEmptyMessage(0);
				if (msg.what == 1)
				{
					Toast.makeText(SettingNew.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
					if(timer != null){
						timer.cancel();
						timer.purge();		
					}	
					
					// Reloads the device settings so the rows show the values the device now
					// reports.
					loadDeviceSettings();	
					
					
				}
				else
				{
					// Reached from the third unanswered poll and from the 50-second timer, which
					// only sends this while the progress dialog is still open.
					Toast.makeText(SettingNew.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
					if(timer != null){
						timer.cancel();
						timer.purge();		
					}					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	};
	/**
	 * Sends one GetResponse poll for the current commandId. onResponse sends the first message at
	 * once and later ones after a 5-second delay.
	 */
	private Handler queryHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			
			try
			{			
				super.handleMessage(msg);
				// Request code 2 routes the reply to the polling branch of onResponse.
				HttpRequest request = new HttpRequest(SettingNew.this, 2, false, "GetResponse");			
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				// Sends the stored time zone along with the command id on each poll.
				params.put("TimeZones", AccountStore.getInstance(SettingNew.this).getTimeZone());			
				request.setListener(SettingNew.this);		
				request.execute(params);
				
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
					
			}
			
		}
	}; 
}
