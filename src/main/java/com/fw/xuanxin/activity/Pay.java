/*
 * Shows a device's serial number, service expiry and amount due, and lets the user pay that amount
 * through WeChat Pay. onCreate starts two server requests, GetDeviceDetail and GetAmountMoney, and
 * their callbacks fill the screen and set the shared fields simNum and money. Until those
 * responses arrive, the fields stay null and 0. Tapping confirm sends both fields to the server's
 * WxPay call. The reply arrives in onResponse, which builds a PayReq and hands it to the WeChat
 * app. The pay button's enabled state is then driven by a broadcast with action
 * "com.fw.xuanxin.pay".
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.fw.util.AccountStore;
import com.fw.util.Application;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends Activity implements View.OnClickListener,HttpRequest.RequestListener{
    private CheckBox weixinCheckBox;
    private RadioButton moneyRadioButton;
    private RadioGroup moneyGroup;
    private Button payButton;
    IWXAPI wxApi;
    private double money;
    private int deviceId;
    private String simNum;
	/**
	 * Reads the "Result" extra, which defaults to 0 when absent. A value of 1 leaves the button
	 * disabled and turns it gray. Any other value re-enables it, so the user can try again after a
	 * failed or cancelled payment.
	 */
	private BroadcastReceiver payResultReceiver=new BroadcastReceiver() {
        public void onReceive(Context context,Intent intent) 
        {
            if(intent.getAction().equals("com.fw.xuanxin.pay"))
            {
                int resultCode=intent.getIntExtra("Result", 0);
                if(resultCode==1)
                {
                	payButton.setEnabled(false);
                	payButton.setBackgroundResource(R.drawable.bg_btn_gray_r);
                }
                else
                {
                	payButton.setEnabled(true);
                }
            }
        }
    };
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what != 1) {
				payButton.setEnabled(true);
			}
			else {
				payButton.setEnabled(false);
				payButton.setBackgroundResource(R.drawable.bg_btn_gray_r);
			}
			Intent intent = new Intent();
			intent.setClass(Pay.this, WXPayEntryActivity.class);
			intent.putExtra("Result", msg.what);
			startActivity(intent);
		};
	};

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pay);
        findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.cb_weixin).setOnClickListener(this);
        findViewById(R.id.button_confrim).setOnClickListener(this);
        // An intent extra of -1 means no device was passed, so the stored account's device id is
        // used instead.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = AccountStore.getInstance(this).getDeviceId();
		}
        // The API object is created here, but the app id is registered only later, in onResponse,
        // just before a request is sent.
        wxApi = WXAPIFactory.createWXAPI(this, Application.wxAppId);
        payButton = (Button) findViewById(R.id.button_confrim);
        moneyGroup = (RadioGroup) findViewById(R.id.rg_money);
        weixinCheckBox = (CheckBox) findViewById(R.id.cb_weixin);
        // WeChat is the only payment path that onClick acts on, so its box starts checked.
        weixinCheckBox.setChecked(true);
        moneyRadioButton = (RadioButton) findViewById(R.id.rbtn_money);
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.fw.xuanxin.pay");
        // The receiver must be registered before any payment is sent, or a result broadcast would
        // have no listener to update the button.
        registerReceiver(payResultReceiver, filter);
        // Both requests carry their own anonymous listeners, so their replies never reach this
        // activity's onResponse and never mix with the pay reply.
        loadDeviceDetail();
        loadAmountMoney();
    }
	
	private void loadAmountMoney() {
		HttpRequest request = new HttpRequest(this, 0, (String)this.getResources().getText(R.string.loading), "GetAmountMoney");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		request.setListener(new HttpRequest.RequestListener(){
			@Override
			public void onResponse(String method, int id, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int state = json.getInt("state");
					if(id == 0){
						if(state == 0){
							// The amount comes back as a string and is parsed to a double. It is
							// kept in the field for the fee sent in onClick.
							money = Double.parseDouble(json.getString("money"));
							// The "#n" placeholder is replaced with the whole-number part of the
							// amount; for example, "30.50" is shown as 30.
							moneyRadioButton.setText(getResources().getString(R.string.pay_type).replace("#n", String.valueOf((int)money)));
						}else{
							Toast.makeText(Pay.this, R.string.getdataerror, 3000).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.execute(params);
	}

	private void loadDeviceDetail() {
		HttpRequest request = new HttpRequest(this, 0, (String)this.getResources().getText(R.string.loading), "GetDeviceDetail");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		params.put("TimeZones", AccountStore.getInstance(this).getTimeZone());
		request.setListener(new HttpRequest.RequestListener(){
			@Override
			public void onResponse(String method, int id, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int state = json.getInt("state");
					if(id == 0){
						if(state == 0){
							((TextView)findViewById(R.id.tv_sn)).setText(json.getString("sn"));
							((TextView)findViewById(R.id.tv_deviceexpreid)).setText(json.getString("hireExpireTime"));
							// The SIM phone number is kept only so the WxPay request can send it.
							simNum = json.getString("phone");
						}else{
							Toast.makeText(Pay.this, R.string.getdataerror, 3000).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.execute(params);
	}
	
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_left:
			this.finish();
			break;
		case R.id.button_confrim:
			// When WeChat is not installed, the tap does nothing and shows no message.
			if(wxApi.isWXAppInstalled()){
				// Request id 1 routes the reply to the id == 1 branch of onResponse.
				HttpRequest request = new HttpRequest(this, 1, true, "WxPay");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceId", AccountStore.getInstance(this).getDeviceId());
				params.put("SimNum", simNum);
				// The fee is sent in the smallest currency unit and truncated, not rounded: 30.5
				// becomes "3050", and an amount not yet loaded becomes "0".
				params.put("TotalFee", String.valueOf((int)(money * 100)));
				params.put("BusinessType", "1");
				request.setListener(this);
				request.execute(params);
			}
			break;
		}
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			// Every field of the reply is copied into the PayReq as is. If a key is missing,
			// getString throws, and the JSONException is only printed.
			if(id == 1){
				if(state == 0){
					PayReq request = new PayReq();
					request.appId = Application.wxAppId;
					request.partnerId = json.getString("partnerid");
					request.prepayId= json.getString("prepay_id");
					request.nonceStr= json.getString("nonce_str");
					request.timeStamp= json.getString("timestamp");
					request.packageValue = json.getString("package");
					request.sign= json.getString("sign");
					// If registration fails, no request is sent and the button stays enabled.
					if(wxApi.registerApp(Application.wxAppId)){
						// The button is disabled before sending so a second tap cannot start
						// another payment. Only the broadcast re-enables it.
						payButton.setEnabled(false);
						wxApi.sendReq(request);
					}
				}else{
					// On a non-zero state the server's own "Message" text is shown to the user.
					Toast.makeText(this, json.getString("Message"), 3000).show();
				}
			}else if(id == 2){
				if(state == 0){
					final String orderInfo = json.getString("result");
					payButton.setEnabled(false);
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(Pay.this);
							// 调用支付接口
							String payInfo = alipay.pay(orderInfo, true);
							Log.i("Pay", payInfo);
							String resultStatus = payInfo.substring(payInfo.indexOf("resultStatus=") + "resultStatus={".length(), payInfo.indexOf("};memo="));
							if(resultStatus.equals("9000") || resultStatus.equals("8000")){
								handler.sendEmptyMessage(1);
							}else{
								handler.sendEmptyMessage(0);
							}
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}else{
					Toast.makeText(this, json.getString("Message"), 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
