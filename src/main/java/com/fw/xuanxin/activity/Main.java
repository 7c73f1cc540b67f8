/*
 * Main screen for a logged-in session, built as tabs that each embed an activity: Home, a
 * DeviceList tab only for user-name logins (login type 0), SettingNew and More. Home is always tab
 * 0, so the device broadcast receiver can return to it by index whichever tabs exist. On creation
 * it asks for location and storage permissions on Android M and later. The receiver is active only
 * while the screen is resumed, and back opens the same exit confirmation as the login screen.
 */
package com.fw.xuanxin.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.util.AccountStore;
import com.fw.xuanxin.R;

/**
 * Lets the M-only permission calls pass lint; the SDK check in
 * requestLocationAndStoragePermissions keeps them from running on older systems.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {
	private TabHost tabHost;
    /**
     * Sent with the permission request and handed back as requestCode in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabHost = getTabHost();
		View homeTabView = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
	    ((TextView)homeTabView.findViewById(R.id.tab_item_view_textview)).setText(R.string.Home);
	    ((ImageView)homeTabView.findViewById(R.id.tab_item_view_imageview)).setImageResource(R.drawable.main_tab_home);
	    Intent homeIntent = new Intent().setClass(this, Home.class);
        tabHost.addTab(tabHost.newTabSpec("tab_home")
        		.setIndicator(homeTabView)
                .setContent(homeIntent));
        // Plate logins (type 1) get three tabs instead of four, so the index of the setting and
        // more tabs differs by one between the two login types.
        if(AccountStore.getInstance(this).getLoginType() == 0){//Device list tab only for login by user name.
	        View listTabView = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
	        ((TextView)listTabView.findViewById(R.id.tab_item_view_textview)).setText(R.string.DeviceList);
	        ((ImageView)listTabView.findViewById(R.id.tab_item_view_imageview)).setImageResource(R.drawable.main_tab_list);
	        Intent listIntent = new Intent().setClass(this, DeviceList.class);
	        tabHost.addTab(tabHost.newTabSpec("tab_list")            
	                .setIndicator(listTabView)
	                .setContent(listIntent));
        }
        View settingTabView = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        ((TextView)settingTabView.findViewById(R.id.tab_item_view_textview)).setText(R.string.Command);
        ((ImageView)settingTabView.findViewById(R.id.tab_item_view_imageview)).setImageResource(R.drawable.main_tab_setting);
        Intent settingIntent = new Intent();
        settingIntent.setClass(this, SettingNew.class);
        tabHost.addTab(tabHost.newTabSpec("tab_setting")            
                .setIndicator(settingTabView)
                .setContent(settingIntent));
        View moreTabView = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        ((TextView)moreTabView.findViewById(R.id.tab_item_view_textview)).setText(R.string.more);
        ((ImageView)moreTabView.findViewById(R.id.tab_item_view_imageview)).setImageResource(R.drawable.main_tab_more);
        Intent moreIntent = new Intent().setClass(this, More.class);
        tabHost.addTab(tabHost.newTabSpec("tab_more")            
                .setIndicator(moreTabView)
                .setContent(moreIntent));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
			}
        });
        requestLocationAndStoragePermissions();
	}

	/**
	 * Both permissions are requested together whenever either one is missing; nothing is asked
	 * when both are already granted.
	 */
	private void requestLocationAndStoragePermissions() {
		// Request location and storage permissions if either is not granted
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ){
			int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (locationPermission != PackageManager.PERMISSION_GRANTED
					|| storagePermission != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				requestPermissions(permissions, permissionRequestCode);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of closing the screen; a held back key is dropped and
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	// Registered while Main is in the foreground; switches back to the home tab on a device broadcast.
	private BroadcastReceiver gpsDeviceReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){
			// Home.firstLoad is set to true before tab 0, which is always Home, is selected.
			if(intent.getAction().equals("com.fw.gps.device")){
				Home.firstLoad = true;
				tabHost.setCurrentTab(0);
			}
		}
	};
	
	/**
	 * Paired with the registration in onResume, so each pause unregisters exactly the receiver
	 * that the previous resume registered.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(gpsDeviceReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		registerReceiver(gpsDeviceReceiver, filter);
	}

	/**
	 * Same confirmation as on the login screen: confirming kills the app's process, and cancel
	 * only closes the dialog.
	 */
	protected void showExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
