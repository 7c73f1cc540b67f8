/*
 * Shows the outcome of a payment and rebroadcasts it within the app. onCreate and onNewIntent pass
 * the launching intent to the SDK's IWXAPI, which calls back onResp. onResp turns a pay response
 * into message 1 (success) or 0 (failure). The handler then updates the status text and image and
 * broadcasts "com.fw.xuanxin.pay" with that value as "Result".
 */
package com.fw.xuanxin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.util.Application;
import com.fw.xuanxin.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI wxApi;  
	private TextView statusText;
	private ImageView statusImage;
	/**
	 * Set only by the handler on a success message; read by the back button's listener.
	 */
	private boolean paySucceeded;
	private Handler resultHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{  	
    		
    		try
    		{
    			super.handleMessage(msg);
    		
    			// Message 1 means success; any other value is treated as failure.
    			if(msg.what == 1)
    			{
    				Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "recharge_success");
    				statusText.setText(R.string.recharge_success);
    				statusImage.setBackgroundResource(R.drawable.recharge_success);
    				paySucceeded = true;
    			}
    			else
    			{
    				Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "recharge_fail");
    				statusText.setText(R.string.recharge_fail);
    				statusImage.setBackgroundResource(R.drawable.recharge_fail);
    			}	
    			Intent intent = new Intent();
				intent.setAction("com.fw.xuanxin.pay");
				// Limiting the broadcast to this package means only receivers inside the app get
				// the result.
				intent.setPackage(WXPayEntryActivity.this.getPackageName());
				intent.putExtra("Result",msg.what);
				WXPayEntryActivity.this.sendBroadcast(intent);
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}					
    	}		
    	
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payresult);
		statusText = (TextView) findViewById(R.id.textView_status);
		statusImage = (ImageView) findViewById(R.id.imageView_status);
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
				
				if(paySucceeded)
				{
				}
			}
			
		});
		wxApi = WXAPIFactory.createWXAPI(this, Application.wxAppId);
    	wxApi.handleIntent(getIntent(), this);
    	// "Result" defaults to 1, so the layout's initial state stays unless a caller passes 0,
    	// which shows failure before any SDK callback.
    	int result = getIntent().getIntExtra("Result", 1);
    	if(result == 0)
    	{
    		statusText.setText(R.string.recharge_fail);
    		statusImage.setBackgroundResource(R.drawable.recharge_fail);
    	}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent calls in step with the newest launch.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
	}
	
	@Override
	public void onResp(BaseResp resp) {
		Log.i("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
		
		// Only pay responses are handled; other response types leave the screen unchanged.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			
			if(resp.errCode == BaseResp.ErrCode.ERR_OK)
			{
				resultHandler.sendEmptyMessage(1);
			}
			else
			{
				resultHandler.sendEmptyMessage(0);
			}
				
		}
	}
}
