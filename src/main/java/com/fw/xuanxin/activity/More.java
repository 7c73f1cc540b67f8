/*
 * Shows the current device's features as a grid of icon buttons across one or two swipeable
 * panels, and keeps the title and an alarm bar updated with the device's status. While in the
 * foreground a background thread asks the main-thread statusHandler every 10 seconds to send a
 * GetDeviceStatus request. Every HttpRequest started here calls back onResponse, which picks a
 * branch by the action number given when the request was built: 0 status, 1 command sent, 2
 * response poll, 10 device settings. A command goes through sendCommand, then onResponse action 1
 * (progress dialog, 50-second timer, first poll), then polls via resendHandler and action 2, and
 * ends in commandResultHandler, which on success re-reads settings so gpsState is current.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.model.MenuItem;
import com.fw.util.Application;
import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener for swiping between panels, and as the listener for every
 * request it starts.
 */
public class More extends Activity implements GestureDetector.OnGestureListener,HttpRequest.RequestListener {
	/**
	 * Holds the device id the menu was last built for. It starts at 0 and onResume rebuilds the
	 * menu only when the stored id differs from it.
	 */
	int lastDeviceId;
	/**
	 * The left panel holds the first nine grid cells and the right panel holds any cells after
	 * them.
	 */
	LinearLayout leftPanel;
	LinearLayout rightPanel;
	/**
	 * Times out the command in flight after 50 seconds. It is cancelled and replaced on each new
	 * command, and its own task sets it back to null.
	 */
	Timer timer;
	/**
	 * A new thread is made on each onResume and interrupted in onPause.
	 */
	private Thread pollThread = null;
	private GestureDetector gestureDetector;
	private ViewFlipper flipper;
	/**
	 * Filled by addMenuItem inside buildMenu, in display order, then padded to a multiple of
	 * three.
	 */
	private List<MenuItem> menuItems;
	TextView titleView;
	LinearLayout alarmLayout;
	TextView alarmText;
	//厂家信息
	private String factoryName;
	/**
	 * These are set by loadFactoryInfo and read only when the customer service dialog is built.
	 */
	private String factoryPhone;
	private String distributorName;
	private String distributorPhone;
	/**
	 * Holds the isGPS text from the last settings reply; the GPS dialog uses it as a spinner
	 * index.
	 */
	private String gpsState;
	/**
	 * Set from the reply to SendCommandByAPP, and sent with every GetResponse poll for that
	 * command.
	 */
	private int commandId;
	/**
	 * Counts the GetResponse polls made for the current command, starting at 1 for the first poll.
	 */
	private int retryCount;
	/**
	 * Non-null only while the waiting dialog is showing; the timer task checks this to decide
	 * whether to report a timeout.
	 */
	private Dialog progressDialog;
	/**
	 * Set in buildMenu; the value 75 adds the GPS setting and remote control items.
	 */
	private int model=0;
	/**
	 * Created on the main thread, so the request and later UI updates run there even though the
	 * poll thread sends the messages.
	 */
	private Handler statusHandler = new Handler()
	{

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// Action 0 routes the reply to the status branch of onResponse.
				HttpRequest statusRequest = new HttpRequest(More.this,0,null,"GetDeviceStatus");
				HashMap<String,Object> hashMap = new HashMap<String , Object>();
				hashMap.put("DeviceID", AccountStore.getInstance(More.this).getDeviceId());
				hashMap.put("TimeZones", AccountStore.getInstance(More.this).getTimeZone());
				hashMap.put("FilterWarn", "0000");
				hashMap.put("Language", getResources().getConfiguration().locale.getLanguage());
				statusRequest.setListener(More.this);
				statusRequest.execute(hashMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	  /**
	   * Lets the dialog be built on the main thread; onResponse action 1 posts here before arming
	   * the timer.
	   */
	  private Handler showProgressHandler = new Handler()
	    {
	    	public void handleMessage(android.os.Message msg) {
	    		try {
	    			super.handleMessage(msg);
	    	    	progressDialog = More.createProgressDialog(More.this,getResources().getString(R.string.commandsendwaitresponse));
	    	    	progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	};
	    };
	    /**
	     * The null check and reset make a second hide request do nothing, since a poll result and
	     * the timeout can both ask for one.
	     */
	    private Handler hideProgressHandler = new Handler()
	    {
	    	public void handleMessage(android.os.Message msg) {
	    		try {
	    			super.handleMessage(msg);
	    			if (progressDialog!=null){
	    				progressDialog.dismiss();
	    				progressDialog = null;
	    			}
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	};
	    };
	    /**
	     * what 1 means the device answered, and any other value means no answer or a timeout. Both
	     * paths stop the timer so it cannot report a second result.
	     */
	    private Handler commandResultHandler = new Handler()
	    {
	    	public void handleMessage(android.os.Message msg) {
	    		try {
	    			super.handleMessage(msg);
	    			// Hides the dialog first, so it closes whatever the outcome.
	    			hideProgressHandler.sendEmptyMessage(0);
	    			if (msg.what==1){
	    				Toast.makeText(More.this, R.string.commandsendsuccess, 3000).show();
	    				if (timer!=null){
	    					timer.cancel();
	    					timer.purge();
	    				}
	    				// Re-reads the settings after a success so gpsState shows the state the
	    				// command just set.
	    				queryDeviceSettings();
	    			}else{
	    				Toast.makeText(More.this, R.string.commandsendtimeout, 3000).show();
	    				if (timer!=null){
	    					timer.cancel();
	    					timer.purge();
	    				}
	    			}
	    		
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	};
	    };
	    /**
	     * Polls GetResponse for the current commandId. Replies arrive in onResponse with
	     * action 2.
	     */
	    private Handler resendHandler = new Handler()
	    {
	    	public void handleMessage(android.os.Message msg) {
	    		try {
	    			super.handleMessage(msg);
	    			HttpRequest responseRequest = new HttpRequest(More.this, 2, false, "GetResponse"); 
	    			HashMap<String,Object> hashMap = new HashMap<String,Object>();
	    			// onResponse sets commandId before posting the first message here, and retries
	    			// reuse the same id.
	    			hashMap.put("CommandID", commandId);
	    			hashMap.put("TimeZones", AccountStore.getInstance(More.this).getTimeZone());
	    			responseRequest.setListener(More.this);
	    			responseRequest.execute(hashMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	};
	    };
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The panels are inflated without a parent; buildMenu attaches them to the flipper.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		gestureDetector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		leftPanel = (LinearLayout)this.getLayoutInflater().inflate(R.layout.more_left, null);
		rightPanel = (LinearLayout)this.getLayoutInflater().inflate(R.layout.more_right, null);
		titleView = (TextView)findViewById(R.id.textView_Title);
		alarmLayout = (LinearLayout)findViewById(R.id.linearlayout_alarm);
		// The alarm bar stays hidden until a status reply carries warning text.
		alarmLayout.setVisibility(View.GONE);
		alarmText = (TextView)findViewById(R.id.textView_alarm);
		menuItems = new LinkedList<MenuItem>();
		findViewById(R.id.linearlayout_alarm).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(More.this, DeviceMessage.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// The menu is rebuilt only when the selected device changed since the last build. The poll
		// thread and the factory info are renewed on every resume.
		super.onResume();
        if (lastDeviceId != AccountStore.getInstance(this).getDeviceId())
        {
        	lastDeviceId = AccountStore.getInstance(this).getDeviceId();
        	titleView.setText(AccountStore.getInstance(this).getDeviceName());
        	buildMenu();
        }
        pollThread = new Thread(new Runnable()
        {
        	@Override
        	public void run() {
        		try
        		{
        			while (true)
	    			{	
	    				// Reads the stored id on each pass, so no status request is made while it
	    				// is 0 or negative. The first request goes out at once, then one every 10
	    				// seconds.
	    				if (AccountStore.getInstance(More.this).getDeviceId() > 0)
	    				{
	    					statusHandler.sendEmptyMessage(0);
	    				}
	    				// The interrupt from onPause ends the loop here. If it arrives between
	    				// sleeps, the flag stays set and the next sleep throws at once.
	    				Thread.sleep(10000);
	    			}
	    		} catch (InterruptedException e)
	    		{
	    			e.printStackTrace();
	    		}
        	}
        });
        pollThread.start();
        loadFactoryInfo();
	}
	
	/**
	 * The order of the addMenuItem calls is the grid order: three per row, left to right, with
	 * cells 0–8 on the left panel and the rest on the right.
	 */
	private void buildMenu()
	{
		flipper.removeAllViews();
		flipper.addView(leftPanel);
		menuItems.clear();
		// With login type 0 the model comes from the matching entry in the device list. If no
		// entry matches, model keeps its previous value, which starts at 0.
		if (AccountStore.getInstance(this).getLoginType()==0){
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				JSONObject jso;
				try {
					jso = Application.getDeviceList().getJSONObject(i);
					if (AccountStore.getInstance(this).getDeviceId() == jso.getInt("id"))
					{
						model = jso.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			model = AccountStore.getInstance(this).getDeviceModel();
		}
		
		addMenuItem(R.drawable.tracking, R.string.Tracking, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	// Map type 1 picks the DeviceTrackingG screen. The same switch picks the
    	    	// Monitoring screen and hides the navigation and offline map items.
    	    	if (AccountStore.getInstance(More.this).getMapType()==1)
    	    		intent.setClass(More.this, DeviceTrackingG.class);
    	    	else
    	    		intent.setClass(More.this, PanoView.class);
    			startActivity(intent);
			}
		});
		
		addMenuItem(R.drawable.history, R.string.History, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				Intent intent = new Intent();
    			intent.setClass(More.this, DeviceHistory.class);
    			startActivity(intent);
			}
		});
		
		addMenuItem(R.drawable.electronic, R.string.Electronic, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
    	    	Intent intent = new Intent();
    	    	intent.setClass(More.this, DeviceZone.class);
    	    	startActivity(intent);
			}
		});
		
		addMenuItem(R.drawable.customer_service, R.string.customer_service, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
    			// Built at click time, so the text reflects the values from the latest
    			// loadFactoryInfo.
    			String message = getString(R.string.factoryName)+"："+factoryName+"\n"+getString(R.string.factoryPhone)+"："+factoryPhone+"\n"+
    							getString(R.string.distributorName)+"："+distributorName+"\n"+getString(R.string.distributorPhone)+"："+distributorPhone;
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
    	    	builder.setMessage(message);
    	    	builder.setTitle(R.string.customer_service);
    	    	builder.setPositiveButton(R.string.confirm,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    					}
    				});
    	    	builder.create().show();
			}
		});
		
		addMenuItem(R.drawable.recharge,R.string.recharge, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				Intent intent = new Intent();
    			intent.setClass(More.this, Pay.class);
    			startActivity(intent);
			}
		});
		
		addMenuItem(R.drawable.message, R.string.DeviceMessage, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(More.this, DeviceMessage.class);
				startActivity(intent);
			}
		});
		
		addMenuItem(R.drawable.illegal,R.string.illegal,new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				Intent intent = new Intent(More.this, Wed.class);
    			// Passes the string resource id as an int extra, not the text itself.
    			intent.putExtra("title", R.string.illegal);
    			intent.putExtra("url", AccountStore.getInstance(More.this).getString("weizhangUrl"));
    			startActivity(intent);
			}
		});
		
		if (AccountStore.getInstance(this).getMapType()!=1)
		{
			addMenuItem(R.drawable.navi, R.string.Navigation, new View.OnClickListener() {
				
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent();
	    			intent.setClass(More.this, Navigation.class);
	    			startActivity(intent);
				}
			});
		}
		// A user id of 0 leaves out the message center, user info and monitoring items, which
		// shrinks the grid.
		if (AccountStore.getInstance(this).getUserId()!=0)
		{
			addMenuItem(R.drawable.msg_center, R.string.msg_center, new View.OnClickListener() {
				
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent();
	    	    	intent.setClass(More.this, Message.class);
	    			startActivity(intent);
				}
			});
		}
		if (AccountStore.getInstance(this).getUserId()!=0)
		{
			addMenuItem(R.drawable.user, R.string.UserInfo, new View.OnClickListener() {
				
	    		@Override
				public void onClick(View v) {
					Intent intent = new Intent();
	    	    	intent.setClass(More.this, UserInfo.class);
	    			startActivity(intent);
				}
			});
		}
		if (AccountStore.getInstance(this).getUserId()!=0)
		{
			addMenuItem(R.drawable.monitoring, R.string.Monitoring, new View.OnClickListener() {
				
	    		@Override
				public void onClick(View v) {
	    			if (AccountStore.getInstance(More.this).getMapType()==1)
	    	    		{
	    				Intent intent1 = new Intent(More.this, MonitoringG.class);
	    				startActivity(intent1);
	    	    		}
	    	    	else
	    	    	{
	    	    		Intent intent1 = new Intent(More.this, Monitoring.class);
	    				startActivity(intent1);
	    	    	}
				}
			});
		}
		if (AccountStore.getInstance(this).getMapType()!=1){
			addMenuItem(R.drawable.offlinemap, R.string.offlinemap, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(More.this, OfflineMap.class);
					startActivity(intent);
				}
			});
		}
		if (model == 75)
		{
			addMenuItem(R.drawable.gps_setting, R.string.gps_setting, new View.OnClickListener() {
				
	    		@Override
				public void onClick(View v) {
					final LinearLayout linearLayout = new LinearLayout(More.this);
	    			linearLayout.setOrientation(LinearLayout.VERTICAL);
	    			String[] strings = new String[]{getResources().getString(R.string.close),getResources().getString(R.string.open)};
	    			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(More.this,android.R.layout.simple_list_item_1, strings);
	    			final Spinner spinner =new Spinner(More.this);
	    			spinner.setAdapter(spinnerAdapter);
	    			// "0" selects close and "1" selects open. Text that cannot be parsed leaves
	    			// the spinner on its first entry.
	    			if (gpsState!=null&&gpsState.length()>0){
	    				try {
	    					spinner.setSelection(Integer.parseInt(gpsState));
	    				} catch (Exception e) {
	    				}
	    			}
	    			linearLayout.addView(spinner);
	    			final AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
	    			builder.setTitle(R.string.gps_setting).setView(linearLayout)
	    					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
	    					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Position 0 sends S620 and any other position sends S621;
									// action 1 routes the reply to the command-sent branch.
									if (spinner.getSelectedItemPosition()==0)
	    							{
										sendCommand("S620","",1);
	    							}
	    						else
	    						{
	    							sendCommand("S621","",1);
	    						}
								}
							});
					builder.create();
					builder.show();

				}
			});
			addMenuItem(R.drawable.remote_control, R.string.remote_control, new View.OnClickListener() {
		    	
	    		@Override
				public void onClick(View v) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
	    			builder.setTitle(R.string.remote_control).setMessage(R.string.sure_send_command)
	    					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
	    					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									sendCommand("C87","",1);
								}
							});
					builder.create();
					builder.show();

				}
			});
		}
		addMenuItem(R.drawable.logout, R.string.logout, new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
    	    	builder.setMessage(R.string.sure_to_logout);
    	    	builder.setTitle(R.string.notice);
    	    	builder.setPositiveButton(R.string.confirm,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// Stops the Alert service before going back to Login, then finishes
    						// this screen.
    						Intent service = new Intent();
    						service.setClass(More.this, Alert.class);
    						stopService(service);
    						Intent intent = new Intent();
    						intent.setClass(More.this, Login.class);
    						startActivity(intent);
    						More.this.finish();
    					}
    				});
    	    	builder.setNegativeButton(R.string.cancel,
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}
        			});
    	    	builder.create().show();
			}
		});

		// Pads with blank items (textId 0) so the last row is full. Example: 11 items become 12,
		// so cells 9–11 fill one row on the right panel.
		while (menuItems.size() % 3 != 0)
		{
			menuItems.add(new MenuItem());
		}
		
		TableLayout layout = (TableLayout)leftPanel.findViewById(R.id.home_tableLayout_left);
		layout.removeAllViews();
		TableRow row = null;
		for (int i = 0; i < menuItems.size(); i++)
		{
			// Index 9 is also a multiple of three, so the first right-panel row is opened in this
			// same pass.
			if (i == 9)
			{
				layout = (TableLayout)rightPanel.findViewById(R.id.home_tableLayout_right);
				layout.removeAllViews();
			}
			if (i % 3 == 0)
			{
				row =  new TableRow(this);
				TableLayout.LayoutParams rowParms = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				rowParms.weight = 1;
				// Adds a top margin to every row except the first on each panel (i 0 and 9).
				if (i/3>0 && i != 9)
				{
					rowParms.setMargins(0, dpToPx(this, 10), 0, 0);
				}
				row.setLayoutParams(rowParms);
				layout.addView(row);
			}
			
			LinearLayout subLayout = new LinearLayout(this);
			subLayout.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			subLayout.setLayoutParams(layoutParams);
			// Blank padding cells get an empty text view the same size as a label, so the column
			// widths stay even.
			if (menuItems.get(i).textId!=0)
			{
				Button button = new Button(this);
				android.widget.LinearLayout.LayoutParams buttonParams = new android.widget.LinearLayout.LayoutParams(
						dpToPx(this, 70), dpToPx(this, 70));
				buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(buttonParams);
				button.setBackgroundResource(menuItems.get(i).iconId);
				button.setOnClickListener(menuItems.get(i).listener);
				subLayout.addView(button);
				TextView textView = new TextView(this);
				android.widget.LinearLayout.LayoutParams textViewLayoutParams = new android.widget.LinearLayout.LayoutParams(
						dpToPx(this, 100), dpToPx(this, 20));
				textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				textViewLayoutParams.setMargins(0, dpToPx(this, 5), 0, 0);
				textView.setLayoutParams(textViewLayoutParams);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextColor(Color.GRAY);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				textView.setText(menuItems.get(i).textId);
				textView.setOnClickListener(menuItems.get(i).listener);
				subLayout.addView(textView);
			}else{
				TextView textView = new TextView(this);
				android.widget.LinearLayout.LayoutParams textViewLayoutParams = new android.widget.LinearLayout.LayoutParams(
						dpToPx(this, 100), dpToPx(this, 20));
				textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				textViewLayoutParams.setMargins(0, dpToPx(this, 5), 0, 0);
				textView.setLayoutParams(textViewLayoutParams);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				subLayout.addView(textView);
			}
			// row is never null here, because index 0 always opens a row before the first cell.
			row.addView(subLayout);
		}
		// With nine cells or fewer the flipper holds only the left panel, so swiping has nowhere
		// to go.
		if (menuItems.size()>9)
		{
			flipper.addView(rightPanel);
		}
	}

	protected void showMessage(String title,String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	/**
	 * Rounds to the nearest pixel. Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	private void addMenuItem(int image, int string, View.OnClickListener onClickListener)
	{
		MenuItem menuItem = new MenuItem();
		menuItem.iconId = image;
		menuItem.textId = string;
		menuItem.listener = onClickListener;
		menuItems.add(menuItem);
	}
	/**
	 * Reads from the same two sources as buildMenu does for model. If a key is missing, the
	 * exception skips that entry, leaving any fields already set in place.
	 */
	private void loadFactoryInfo(){
		if (AccountStore.getInstance(this).getLoginType()==0){
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				JSONObject jso;
				try {
					jso = Application.getDeviceList().getJSONObject(i);
					if (AccountStore.getInstance(this).getDeviceId() == jso.getInt("id")){
	    				factoryName = jso.getString("factoryName");
	    				factoryPhone = jso.getString("factoryPhone");
	    				distributorName = jso.getString("distributorName");
	    				distributorPhone = jso.getString("distributorPhone");
	    				break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			factoryName = AccountStore.getInstance(this).getString("factoryName");
			factoryPhone = AccountStore.getInstance(this).getString("factoryPhone");
			distributorName = AccountStore.getInstance(this).getString("distributorName");
			distributorPhone = AccountStore.getInstance(this).getString("distributorPhone");
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("onDestroy", "onDestroy");
		Intent intent = new Intent();
		intent.setClass(this, Alert.class);
		stopService(intent);
	}
	@Override
	protected void onPause()
	{
		// Interrupting ends the polling, but status messages already queued on statusHandler still
		// run.
		super.onPause();
		if (pollThread != null)
			pollThread.interrupt();
	}
	@Override
	public void onResponse(String method, int action, String result) {
		try {
			if (action==0){
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state")==0){
					String stringStatus = "";
					String time = "";
					int status = 0;
					// status is either a bare code or a code and a time joined by a dash. Example:
					// "3-5min" gives status 3 and the offline text plus " 5min". An unknown code
					// leaves the status text empty.
					if (jsonObject.getString("status").indexOf("-")>=0){
						String[] statusParts = jsonObject.getString("status").split("-");
						status = Integer.parseInt(statusParts[0]);
						if (statusParts.length>1){
							time = statusParts[1];
						}
					}else{
						status = jsonObject.getInt("status");
					}
					switch (status) {
				    case 3:
				    	stringStatus = getResources().getString(R.string.offline)+" "+time;
				  	    break;
				    case 4:
				    	stringStatus = getResources().getString(R.string.arrears)+" "+time;
				  	    break;
				    case 0:
				    	stringStatus = getResources().getString(R.string.notenabled)+" "+time;
				   	    break;
				    case 1:
				    	stringStatus = getResources().getString(R.string.movement)+" "+time;
				  	    break;
				    case 2:
				    	stringStatus = getResources().getString(R.string.stationary)+" "+time;
				  	    break;
					}
					String text = AccountStore.getInstance(this).getDeviceName()+" "+stringStatus;
					titleView.setText(text);
					// Titles under 15 characters use 21 dip; longer ones drop to 16 sp to fit.
					if (text.length()<15)
						titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
					else
						titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					// Non-empty warning text shows the bar with warnTime before it; empty text
					// hides the bar.
					if (jsonObject.getString("warnTxt")!=null && jsonObject.getString("warnTxt").length()>0){
						alarmLayout.setVisibility(View.VISIBLE);
						alarmText.setText(jsonObject.getString("warnTime")+" "+jsonObject.getString("warnTxt"));
					}else{
						alarmLayout.setVisibility(View.GONE);
					}
				}
			}else if (action==10){
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state")==0){
					// gpsState changes only when the reply contains isGPS.
					if(jsonObject.has("isGPS")) gpsState = jsonObject.getString("isGPS");
				}
			}else if (action==1){
				// Codes -1 to -6 are send failures, and each shows its own toast with no dialog.
				// Any other reply is taken as the new command id.
				if (result.equals("-1")){
    				Toast.makeText(this, R.string.device_notexist, 3000).show();
    			}else if (result.equals("-2")){
    				Toast.makeText(this, R.string.device_offline, 3000).show();
    			}else if (result.equals("-3")){
    				Toast.makeText(this, R.string.command_send_failed, 3000).show();
    			}else if (result.equals("-4")){
    				Toast.makeText(this, R.string.command_invalid, 3000).show();
    			}else if (result.equals("-5")){
    				Toast.makeText(this, R.string.commandsave, 3000).show();
    			}else if (result.equals("-6")){
    				Toast.makeText(this, R.string.device_expired, 3000).show();
    			}else{
    				// Shows the dialog, re-arms the 50-second timeout, then sends the first poll
    				// at once.
    				showProgressHandler.sendEmptyMessage(0);
    				if (timer!=null){
    					timer.cancel();
    					timer.purge();
    				}
    				timer = new Timer();
    				timer.schedule(new TimerTask(){
    	    			@Override
    	    	    	public void run() {
    	    				// This runs on the timer's own thread; the timeout toast and the
    	    				// dialog's dismissal (which also sets progressDialog to null) run on the
    	    				// main thread through this handler.
    	    				if (progressDialog!=null)
    	    				{
    		    				commandResultHandler.sendEmptyMessage(0);
    	    				}
    	    				timer = null;
    	    			}
    	    		}, 50000);
    				// retryCount is set to 1 because the poll sent just below is the first.
    				retryCount = 1;
    				this.commandId = Integer.parseInt(result); 
    				resendHandler.sendEmptyMessage(0);
    			}
			}else if (action==2){
				JSONObject jsonObject = new JSONObject(result);
    			int state = jsonObject.getInt("state");
    			if (state==0)
    			{
    				// isResponse 0 means no answer yet. Up to three polls are made, 5 seconds
    				// apart. Trace: poll 1 (count 1) → poll 2 at 5 s (count 2) → poll 3 at 10 s
    				// (count 3) → result 0, well before the 50-second timer.
    				if (jsonObject.getInt("isResponse")==0){
    					if (retryCount<3){
							//resend command
							retryCount++;
							resendHandler.sendEmptyMessageDelayed(0, 5000);
    					}else{
    						commandResultHandler.sendEmptyMessage(0);
    					}
    				}else{
    					commandResultHandler.sendEmptyMessage(1);
    				}
    			}else{
    				// Both error paths stop the timer and close the dialog; only the toast text
    				// differs for state 2002.
    				if (state==2002)
    				{
    					if (timer!=null){
    						timer.cancel();
    						timer.purge();
    					}
    					hideProgressHandler.sendEmptyMessage(0);
    					Toast.makeText(this, R.string.no_result, 3000).show();
    				}else{
    					if (timer!=null){
    						timer.cancel();
    						timer.purge();
    					}
    					hideProgressHandler.sendEmptyMessage(0);
    					Toast.makeText(this, R.string.getdataerror, 3000).show();
    				}
    			}
			}else if (action==100){
				try {
					JSONObject jso = new JSONObject(result);
					// Shows the reply's info field after the recharge prefix text.
					String message = getString(R.string.recharge_PS)+jso.getString("info");
					showMessage(getString(R.string.recharge), message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (action==200){
				// A reply of 0 clears the saved user name and password and the remember flag,
				// stops the Alert service, and returns to Login.
				if(Integer.parseInt(result)==0){
					AccountStore.getInstance(this).setPassword("");
					AccountStore.getInstance(this).setUserName("");
					AccountStore.getInstance(this).setRemember(false);
					Intent intent = new Intent();
					intent.setClass(this, Alert.class);
					stopService(intent);
					Intent intent1 = new Intent();
					intent1.setClass(this, Login.class);
					startActivity(intent1);
					this.finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press without repeat opens the exit dialog and a held back key is dropped; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.showExitDialog();
            return true;
    	}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
    /**
     * Confirming stops the Alert service and then ends the whole process, not just this screen.
     */
    protected void showExitDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(More.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent service = new Intent();
						service.setClass(More.this, Alert.class);
						stopService(service);
						// 退出程序
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
		builder.setNegativeButton(R.string.cancel,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
        
    }
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal travel matters, in pixels, and velocity is ignored. Example: a swipe
		// from x 400 to x 250 moves 150, more than 100, so the next panel is shown.
		if (e1.getX() - e2.getX() > 100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}
		return false;
	}
	 	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here, so a swipe that starts on a button
		// does not flip the panel.
		return gestureDetector.onTouchEvent(event);
	}
	private void queryDeviceSettings(){
		// Action 10 sends the reply to the branch that updates gpsState.
		HttpRequest request = new HttpRequest(this,10,(String)getResources().getText(R.string.loading),"GetDeviceSetInfo");
		HashMap<String,Object> hashMap = new HashMap<String , Object>();
		hashMap.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		request.setListener(this);
		request.execute(hashMap);
	}

	/**
	 * The action argument decides which branch of onResponse handles the reply.
	 */
	private void sendCommand(String commandID,String parameter,int action){
		HttpRequest request = new HttpRequest(this,action,true,"SendCommandByAPP");
		HashMap<String,Object> hashMap = new HashMap<String , Object>();
		// SN and Model are always empty and 0 here, and every caller here passes an empty
		// parameter.
		hashMap.put("SN", "");
		hashMap.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		hashMap.put("CommandType", commandID);
		hashMap.put("Model", 0);
		hashMap.put("Paramter", parameter);
		request.setListener(this);
		request.execute(hashMap);
	}
	
	/**
	 * The dialog cannot be cancelled, so the back key does not close it. Only hideProgressHandler
	 * dismisses it in this activity.
	 */
	public static Dialog createProgressDialog(Context context, String text){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.progressdialog, null);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);
		ImageView loadingImage = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.progressdialog);
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(text);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setCancelable(false);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return dialog;
	}
}
