/*
 * Loads the logged-in user's profile with the GetUserInfo request, sending the stored user id and
 * time zone, and fills six text fields from the reply. A non-zero state shows a generic error
 * message. Malformed JSON is only printed, which leaves the fields as the layout defines them.
 */
package com.fw.xuanxin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements HttpRequest.RequestListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		HttpRequest request = new HttpRequest(this, 1, (String) getResources().getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AccountStore.getInstance(this).getUserId());
		params.put("TimeZones", AccountStore.getInstance(this).getTimeZone());
		request.setListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			// Every key is read with getString. One missing key throws and stops the filling at
			// that field, so fields after it stay unset.
			if (state == 0) {
				((TextView) findViewById(R.id.textView_customername)).setText(json.getString("name"));
				((TextView) findViewById(R.id.textView_username)).setText(json.getString("loginName"));
				((TextView) findViewById(R.id.textView_contact)).setText(json.getString("contact"));
				((TextView) findViewById(R.id.textView_contactphone)).setText(json.getString("phone"));
				((TextView) findViewById(R.id.textView_email)).setText(json.getString("email"));
				((TextView) findViewById(R.id.textView_address)).setText(json.getString("address"));
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
