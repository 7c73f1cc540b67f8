/*
 * Shows details of the account's current device. onCreate sends a GetDeviceDetail request with the
 * stored device id and time zone, and onResponse fills the serial, expiry, model, phone and
 * balance fields from the reply. Tapping the recharge row opens a dialog that quotes the balance
 * shown on screen.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements HttpRequest.RequestListener
{
	private ImageButton saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);

		saveButton = (ImageButton) findViewById(R.id.button_save);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		// The phone edit field stays hidden; onResponse still fills it.
		findViewById(R.id.editText_devicephone).setVisibility(View.GONE);

		// Request code 0 must match the act check in onResponse.
		HttpRequest httpRequest = new HttpRequest(this, 0, (String) getResources().getText(R.string.loading),
				"GetDeviceDetail");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AccountStore.getInstance(this).getDeviceId());
		params.put("TimeZones", AccountStore.getInstance(this).getTimeZone());
		httpRequest.setListener(this);
		httpRequest.execute(params);

		findViewById(R.id.rl_recharge).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				String content = getString(R.string.recharge_PS);

				// The "##" mark in the recharge text is replaced by the balance shown, padded with
				// spaces; before the reply arrives this is whatever the layout holds.
				content = content.replace("##", " " + ((TextView) findViewById(R.id.textView_recharge_amount)).getText().toString()
						+ " ");

				AlertDialog.Builder tDialog = new AlertDialog.Builder(DeviceInfo.this);
				tDialog.setMessage(content);
				tDialog.setTitle(R.string.recharge);
				tDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				tDialog.create().show();
			}
		});
	}

	@Override
	public void onResponse(String method, int act, String message)
	{
		JSONObject json;
		try
		{
			json = new JSONObject(message);
			// state is read before act is checked, so a reply without state throws, is only logged
			// and shows no toast.
			int state = json.getInt("state");
			if (act == 0)
			{
				if (state == 0)
				{
					((TextView) findViewById(R.id.textView_devicesn)).setText(json.getString("sn"));
					((TextView) findViewById(R.id.textView_deviceexpreid)).setText(json.getString("hireExpireTime"));
					((TextView) findViewById(R.id.textView_devicemodel)).setText(json.getString("type"));
					((TextView) findViewById(R.id.textView_devicephone)).setText(json.getString("phone"));
					((TextView) findViewById(R.id.textView_recharge_amount)).setText(json.getString("money"));

					((EditText) findViewById(R.id.editText_devicephone)).setText(json.getString("phone"));
				}
				else
				{
					// A non-zero state leaves the fields as they are and only shows the data error
					// toast.
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
