/*
 * Polls a server for new warnings and shows each one as a status-bar notification. onCreate builds
 * a broadcast PendingIntent with the action package name + ".MService" and registers a receiver
 * for that same action. onStart arms a repeating alarm with that intent, and each firing reaches
 * the handler. The handler sends a "GetNewWarn" request carrying lastId, and onResponse advances
 * lastId and posts the notification. onDestroy cancels the alarm, unregisters the receiver and
 * clears notifications, undoing onCreate and onStart.
 */
package com.fw.xuanxin.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.util.HttpRequest;
import com.fw.util.HttpRequest.RequestListener;
import com.fw.xuanxin.R;
import com.fw.xuanxin.activity.DeviceMessage;
import com.fw.xuanxin.activity.Main;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements RequestListener{
	/**
	 * Incremented before each notification so every content PendingIntent gets its own request
	 * code and is not reused for the next warning.
	 */
	private int requestCode;
	/**
	 * Id of the newest warning seen, sent as "LastID"; starts at 0 and is overwritten from every
	 * response's "id" field, whatever its "state".
	 */
	private int lastId;
	AlarmManager alarmManager;
	PendingIntent alarmIntent;
	private Notification.Builder builder = null;
	/**
	 * Hands each alarm tick to the handler, so the request is built on the main thread.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(0);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("Alert onCreate");
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String myServiceAction=this.getPackageName()+".MService";
        Intent serviceIntent=new Intent();
        serviceIntent.setAction(myServiceAction);
        alarmIntent = PendingIntent.getBroadcast(this, 0, serviceIntent, 0);
        IntentFilter filter=new IntentFilter();
		filter.addAction(myServiceAction);
		// Registered for the same action the alarm broadcasts, so ticks only arrive while this
		// receiver is registered (until onDestroy).
		registerReceiver(receiver, filter);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// Each start re-arms the same PendingIntent, replacing any earlier schedule rather than
		// adding one; the trigger time is now, so the first poll fires at once.
		super.onStart(intent, startId);
		// poll for new warnings every 10 seconds
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),10000 ,alarmIntent);
	}
	@Override
	public void onDestroy() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		alarmManager.cancel(alarmIntent);
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{  	
    		try
    		{
    			super.handleMessage(msg);
    		
    			// With alerts disabled the tick is skipped but the alarm keeps firing, so polling
    			// resumes as soon as the setting is turned back on.
    			if(!AccountStore.getInstance(Alert.this).isAlertEnabled())
    			{
    				return;
    			}

    	   		HttpRequest request = new HttpRequest(Alert.this,0,false,"GetNewWarn");
    	   		HashMap<String, Object> params = new HashMap<String, Object>();		   		
    	   		// Login type 0 identifies by user id, any other type by device id; the type itself
    	   		// is also sent as "TypeID".
    	   		if(AccountStore.getInstance(Alert.this).getLoginType()==0)
    	   		{
    	   			params.put("ID", AccountStore.getInstance(Alert.this).getUserId());
    	   		}
    	   		else
    	   		{
    	   			params.put("ID", AccountStore.getInstance(Alert.this).getDeviceId());
    	   		}
    	   		params.put("TypeID", AccountStore.getInstance(Alert.this).getLoginType());	    
    	   		params.put("LastID", lastId);	
    	   		params.put("TimeZones", AccountStore.getInstance(Alert.this).getTimeZone());
    	   		params.put("Language", Alert.this.getResources().getConfiguration().locale.getLanguage());
    	   		request.setListener(Alert.this);
    			request.execute(params);
    		
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}					
    	}		
    	
    };
	
	@Override
	public void onResponse(String method, int id, String result) {
		JSONObject warnObject = null;
		try 
    	{
			warnObject = new JSONObject(result);
			// State 0 carries a warning to show; any other state only advances lastId, if the
			// response has one.
			if(warnObject.getInt("state") == 0)
			{				
			try
			{
				lastId = warnObject.getInt("id");
				
				NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				builder = new Notification.Builder(this);
				builder.setSmallIcon(R.drawable.icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
				Intent intent = new Intent();
				String devName = "";
				if(AccountStore.getInstance(this).getLoginType()==0){
					intent.setClass(this, Main.class);	
					// For user logins the title is prefixed with the name of the device whose "id"
					// equals the warning's "deviceID"; with no match devName stays empty and the
					// title is the warning text alone.
					for(int i = 0;i<Application.getDeviceList().length();i++)
					{
						try
						{
						JSONObject devObj = Application.getDeviceList().getJSONObject(i);
						if(warnObject.getInt("deviceID")==devObj.getInt("id"))
						{
							devName = devObj.getString("name");
							break;
						}
						}catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}else{
					intent.setClass(this, DeviceMessage.class);
				}
				requestCode++;
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, intent,0);
				builder.setContentIntent(contentIntent);
				builder.setContentTitle(devName +warnObject.getString("warnTxt"));
				builder.setContentText(warnObject.getString("warnTime"));
				Notification notification = builder.getNotification();
				if(AccountStore.getInstance(this).isVibrateEnabled())
				{
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				if(AccountStore.getInstance(this).isSoundEnabled())
				{
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				// The fixed id 1 means each new warning replaces the one already shown instead of
				// stacking.
				notificationManager.notify(1,notification);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}			
			}
			else
			{
				try
				{
					lastId = warnObject.getInt("id");
				}
				catch(JSONException e)
				{
				}
			}
    	}catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
