/*
 * Login screen with two tabs that share one pair of account and password fields: the plate tab
 * (index 0, login type 1) and the user-name tab (index 1, login type 0). onCreate restores the
 * remembered map type, tab, name and password from AccountStore, and on Chinese locales it may
 * show a privacy dialog that must be answered. onClick validates the input and sends a "Login"
 * HttpRequest with id 0, and onResponse dispatches replies by that id. A plate login stores the
 * device details and opens Main directly. A user-name login stores the user details, then issues
 * "GetDeviceList" (id 1) and opens Main only after a device has been picked from that list;
 * AccountStore carries all these choices on to Main and later screens.
 */
package com.fw.xuanxin.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.util.Application;
import com.fw.util.AccountStore;
import com.fw.util.HttpRequest;
import com.fw.xuanxin.R;
import com.fw.xuanxin.ble.Control;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both to its own login button and to every HttpRequest it starts; each reply comes back
 * through onResponse tagged with the id given when the request was built.
 */
public class Login extends TabActivity implements View.OnClickListener, HttpRequest.RequestListener{
	private TabHost tabHost;    
    private static String tabUsername = "tab_username";
    private static String tabPlate = "tab_plate";
    /**
     * One field pair serves both tabs; the change listener swaps the hint and the contents on
     * every switch.
     */
    private EditText accountInput;
    private EditText passwordInput;
    private Spinner mapTypeSpinner;
    private CheckBox rememberCheckBox;
    private Button loginButton;
    private final int loginMode = 2;
    /**
     * Hold the hidden tab's trimmed entries while the other tab is showing, so each tab keeps its
     * own name and password across switches; they start null, which leaves a field empty the first
     * time its tab is entered.
     */
    private String savedUserName;
    private String savedUserPassword;
    private String savedPlateName;
    private String savedPlatePassword;
    /**
     * Set only by a reply with id 2, just before it is shown in a dialog.
     */
    String loginText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login); 
	    tabHost = getTabHost();
        
	    // The plate tab is added first so it gets index 0; onClick, onResponse and the default-tab
	    // logic below all rely on index 0 meaning plate and index 1 meaning user name.
	    View plateTabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
	    ((ImageView)plateTabView.findViewById(R.id.iv)).setImageResource(R.drawable.login_car);
	    ((TextView)plateTabView.findViewById(R.id.tab_item_view_textview)).setText(R.string.loginbyPlate);
        tabHost.addTab(tabHost.newTabSpec(tabPlate)
        		.setIndicator(plateTabView)
                .setContent(R.id.login_layout_plate));
        View userTabView = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        ((ImageView)userTabView.findViewById(R.id.iv)).setImageResource(R.drawable.login_user);
	    ((TextView)userTabView.findViewById(R.id.tab_item_view_textview)).setText(R.string.loginbyUserName);
        tabHost.addTab(tabHost.newTabSpec(tabUsername)            
                .setIndicator(userTabView)
                .setContent(R.id.login_layout_user));
        // On each switch, saves what is typed under the tab being left and restores what was saved
        // for the tab being entered. The link to Forgot1 is shown only on the plate tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				if(tabId == tabUsername){
					accountInput.setHint(R.string.username);
					savedPlateName = accountInput.getText().toString().trim();
					savedPlatePassword = passwordInput.getText().toString().trim();
					accountInput.setText(savedUserName);
					passwordInput.setText(savedUserPassword);
					findViewById(R.id.tv_login_problem).setVisibility(View.GONE);
				}else{
					accountInput.setHint(R.string.plate);
					savedUserName = accountInput.getText().toString().trim();
					savedUserPassword = passwordInput.getText().toString().trim();
					accountInput.setText(savedPlateName);
					passwordInput.setText(savedPlatePassword);
					findViewById(R.id.tv_login_problem).setVisibility(View.VISIBLE);
				}
			}
        });
        // Assigned after the listener is registered but before any tab is selected below, which is
        // the first point at which the listener can read these fields.
        accountInput = (EditText)findViewById(R.id.editText_UserName);
        passwordInput = (EditText)findViewById(R.id.editText_Password);
        mapTypeSpinner = (Spinner)findViewById(R.id.spinner_mapType);
        // Spinner position p is stored as map type p + 1, so position 0 (Google) is type 1 and
        // position 1 (Baidu) is type 2.
        String[] mapTypes = new String[]{getResources().getString(R.string.googleMap),
        		getResources().getString(R.string.baiduMap)};
        ArrayAdapter<String> mapTypesAdapter = new ArrayAdapter<String>(this,
        		R.layout.spinner_item, mapTypes);
        mapTypeSpinner.setAdapter(mapTypesAdapter);
        // A stored type above 0 is restored as position type - 1; for example, type 2 selects
        // Baidu at position 1. Type 0 means nothing was stored yet, so a default is picked from
        // the phone language and saved at once.
        if(AccountStore.getInstance(this).getMapType()>0&&mapTypeSpinner.getCount()>1){
        	mapTypeSpinner.setSelection(AccountStore.getInstance(this).getMapType()-1);
        }else{
        	if(getResources().getConfiguration().locale.getLanguage().indexOf("zh")>-1){
        		AccountStore.getInstance(this).setMapType(2);// default for baidu Map if phone language is zh
        		mapTypeSpinner.setSelection(1);
        	}else{
        		AccountStore.getInstance(this).setMapType(1);// default for google Map if phone language is not zh
        		mapTypeSpinner.setSelection(0);
        	}
        }
        // Every selection is written straight to AccountStore, where onClick reads it to decide
        // whether Google Play services are required.
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				AccountStore.getInstance(Login.this).setMapType(position+1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        rememberCheckBox = (CheckBox)findViewById(R.id.checkBox_Remember);
        rememberCheckBox.setChecked(AccountStore.getInstance(this).isRemember());
        loginButton = (Button)findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
        // set default page for tab host
        if(AccountStore.getInstance(this).getLoginType() == 1){// login by plate
        	accountInput.setHint(R.string.plate);
            tabHost.setCurrentTab(0);
            findViewById(R.id.tv_login_problem).setVisibility(View.VISIBLE);
        }else{// login by user name
        	accountInput.setHint(R.string.username);
            tabHost.setCurrentTab(1);
            findViewById(R.id.tv_login_problem).setVisibility(View.GONE);
        }
        // Filled only after the tab is chosen, because choosing the user-name tab runs the change
        // listener, which sets this field from the saved values. The password is restored only
        // when remember is on.
        accountInput.setText(AccountStore.getInstance(this).getUserName());
        if(AccountStore.getInstance(this).isRemember()){
        	passwordInput.setText(AccountStore.getInstance(this).getPassword());
        }
        // Opens Forgot1; the link is visible only while the plate tab is selected.
        findViewById(R.id.tv_login_problem).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setClass(Login.this, Forgot1.class);
                startActivity(intent);
			}
        });
        // Opens Control directly, with no login needed.
        findViewById(R.id.button_bluetooth).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setClass(Login.this, Control.class);
                startActivity(intent);
			}
        });
        
        // set privacy policy textview
        TextView tvPrivacy = (TextView)findViewById(R.id.tv_privacy);
        // The policy text is shown only when the default locale contains "zh"; LinkMovementMethod
        // makes the HTML links in it clickable.
        if(Locale.getDefault().toString().toLowerCase().contains("zh")){
        	tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
			tvPrivacy.setText(Html.fromHtml(getResources().getString(R.string.privacy_content2)));
        }else{
        	tvPrivacy.setVisibility(View.GONE);
        }
        
        // ask for privacy policy agreement once on Chinese locales
        if(Locale.getDefault().toString().toLowerCase().contains("zh")&&!AccountStore.getInstance(this).isPrivacyAgreed()){
        	TextView textView = new TextView(this);
        	textView.setPadding(20, 20, 20, 20);
        	textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(getResources().getString(R.string.privacy_content)));
			AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
			builder.setTitle(R.string.privacy_title);
			builder.setView(textView);
			builder.setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					AccountStore.getInstance(Login.this).setPrivacyAgreed(true);
				}
			});
			builder.setNegativeButton(R.string.privacy_disagree, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Login.this.finish();
				}
			});
			AlertDialog privacyDialog = builder.create();
			// Not cancelable, so back and outside touches cannot dismiss it. Agreeing stores the
			// choice so the dialog is skipped on later launches, and disagreeing finishes the
			// login screen.
			privacyDialog.setCancelable(false);
			privacyDialog.show();
        }
	}

	/**
	 * Validates and submits a login. With Google Maps selected (type 1), the attempt stops early
	 * when Google Play services are missing, before anything is saved. The remember flag is stored
	 * on every attempt that passes that check, even if the name or password check below then
	 * fails.
	 */
	@Override
	public void onClick(View v) {
		if(AccountStore.getInstance(this).getMapType() == 1){
			if(!isGooglePlayAvailable()){
				Toast.makeText(this, R.string.not_support_google_map, Toast.LENGTH_LONG).show();
				return;
			}
		}
		AccountStore.getInstance(this).setRemember(rememberCheckBox.isChecked());
		String username = accountInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		// Trimmed text is never null here. An empty name picks its message by the current tab's
		// tag, while an empty password uses one message for both tabs.
		if(username==null||username.length()==0){
			if(tabHost.getCurrentTabTag() == tabUsername)
				Toast.makeText(Login.this, R.string.username_cannot_be_null,
					Toast.LENGTH_LONG).show();
			else
				Toast.makeText(Login.this, R.string.plate_cannot_be_null,
						Toast.LENGTH_LONG).show();
			return;
		}
		if(password==null||password.length()==0){
			Toast.makeText(Login.this, R.string.password_cannot_be_null,
					Toast.LENGTH_LONG).show();
			return;
		}
    	Calendar cal = Calendar.getInstance(); 
    	// Offset from UTC in minutes, including daylight saving. For example, UTC+5:30 gives 330,
    	// which becomes hh 5 and mm 30 and is sent as "5:30". UTC-5 gives -300 and is sent as
    	// "-5:00"; UTC-3:30 gives -210, sent as "-3:30".
    	int zone = (cal.get(Calendar.DST_OFFSET) + cal.get(Calendar.ZONE_OFFSET))/(1000 * 60);
    	int hh = zone/60;
    	int mm = zone - hh * 60;
		// Id 0 routes the reply to the login branch of onResponse; "Login" is the method name
		// handed to HttpRequest.
		HttpRequest loginRequest = new HttpRequest(this, 0, (String)getResources().getText(R.string.loging), "Login");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Name", username);
		params.put("Pass", password);
		// LoginType is 1 for the plate tab (index 0) and 0 for the user-name tab, the same values
		// onCreate and Main read back from AccountStore.getLoginType.
		params.put("LoginType", tabHost.getCurrentTab()==0 ? 1 : 0);
		params.put("GMT", hh+":"+String.format("%02d", Math.abs(mm)));
		params.put("LoginAPP", "XuanXin");
		loginRequest.setListener(this);
		loginRequest.execute(params);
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
	
	/**
	 * Shows a one-button notice; used for the login text carried by a reply with id 2.
	 */
	protected void showMessage(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Confirming kills the whole process rather than finishing this activity, so every activity in
	 * it ends together.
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
	
	/**
	 * Handles every reply from requests this screen started, keyed by id: 0 is the login, 1 the
	 * device list and 2 a login text. A JSONException outside the inner warn blocks, such as a
	 * missing field, skips all remaining steps and is only logged, so the user stays on this
	 * screen.
	 */
	@Override
	public void onResponse(String method, int id,String content) {
		try {
			JSONObject jResult = new JSONObject(content);
			if(id==0){
				// State 0 means success; any other state shows a name-or-password or
				// plate-or-password error, depending on the current tab.
				if(jResult.getInt("state") == 0){
					// The name is kept only when remember is checked, but the password is saved
					// either way; onCreate puts the password back only when remember is on.
					if(rememberCheckBox.isChecked()){
						AccountStore.getInstance(this).setUserName(accountInput.getText().toString());
					}else{
						AccountStore.getInstance(this).setUserName("");
					}
					AccountStore.getInstance(this).setPassword(passwordInput.getText().toString());
					// Stores the same 0/1 mapping that onClick sent, so the next launch opens on
					// the tab used now and Main knows which tabs to build.
					AccountStore.getInstance(this).setLoginType(tabHost.getCurrentTab()==1 ? 0 : 1);
					if(tabHost.getCurrentTabTag().equals(tabUsername)){
						try{
							JSONObject userObj = new JSONObject(jResult.getString("userInfo"));
							String warnStr = userObj.getString("warnStr");
							// An empty warn string falls back to a default. Only its first three
							// dash-separated fields are read, each true only when it parses to 1;
							// for example, "1-0-1" turns engine and GPS warnings on and the door
							// warning off.
							if(warnStr==null||warnStr.length()==0) warnStr="0-0-0-1-1-1-1-1-1-1-1-1-1";
							String[] warns = warnStr.split("-");
							AccountStore.getInstance(this).setWarnEngine(Integer.parseInt(warns[0])==1);
							AccountStore.getInstance(this).setWarnDoor(Integer.parseInt(warns[1])==1);
							AccountStore.getInstance(this).setWarnGps(Integer.parseInt(warns[2])==1);
						}catch(JSONException e){
							e.printStackTrace();
						}
						// When a different user logs in, the remembered device id and name are
						// cleared, so the device-list reply cannot keep a device that belongs to
						// another account.
						int userid = new JSONObject(jResult.getString("userInfo")).getInt("userID");
						if(AccountStore.getInstance(this).getUserId() != userid){
							AccountStore.getInstance(this).setDeviceId(0);
							AccountStore.getInstance(this).setDeviceName(null);
						}
						AccountStore.getInstance(this).setUserId(userid);
						AccountStore.getInstance(this).setTimeZone(new JSONObject(jResult.getString("userInfo")).getString("timeZone"));
						AccountStore.getInstance(this).setInstructionsUrl(jResult.getJSONObject("userInfo").getString("instructionsUrl"));
						AccountStore.getInstance(this).saveString("weizhangUrl", 
								jResult.getJSONObject("userInfo").getString("weizhangUrl"));
						AccountStore.getInstance(this).saveString("tishitext", 
								jResult.getJSONObject("userInfo").getString("tishitext"));
						// User-name logins do not open Main yet. Request id 1 fetches every device
						// in one page (page 1 with page size 999999), and its reply picks the
						// device and moves on.
						HttpRequest deviceRequest = new HttpRequest(this, 1, (String)getResources().getText(R.string.loading), "GetDeviceList");
	    				HashMap<String, Object> params = new HashMap<String, Object>();
	    				params.put("ID", AccountStore.getInstance(this).getUserId());
	    				params.put("PageNo", 1);
	    				params.put("PageCount", 999999);
	    				params.put("TypeID", 0);
	    				params.put("IsAll", true);
	    				params.put("Language", getResources().getConfiguration().locale.getLanguage());
	    				deviceRequest.setListener(this);
	    				deviceRequest.execute(params);
					}else{
						//-----login by plate-----
						try{
							JSONObject deviceObj = new JSONObject(jResult.getString("deviceInfo"));
							String warnStr = deviceObj.getString("warnStr");
							if(warnStr==null||warnStr.length()==0) warnStr="0-0-0-1-1-1-1-1-1-1-1-1-1";
							String[] warns = warnStr.split("-");
							AccountStore.getInstance(this).setWarnEngine(Integer.parseInt(warns[0])==1);
							AccountStore.getInstance(this).setWarnDoor(Integer.parseInt(warns[1])==1);
							AccountStore.getInstance(this).setWarnGps(Integer.parseInt(warns[2])==1);
						}catch(JSONException e){
							e.printStackTrace();
						}
						// A plate login is bound to a single device, so its id and name are stored
						// directly and the user id is set to 0.
						int deviceid = new JSONObject(jResult.getString("deviceInfo")).getInt("deviceID");
						AccountStore.getInstance(this).setDeviceId(deviceid);
						AccountStore.getInstance(this).setDeviceName(new JSONObject(jResult.getString("deviceInfo")).getString("deviceName"));
						AccountStore.getInstance(this).setSendCommand(new JSONObject(jResult.getString("deviceInfo")).getString("sendCommand"));
						AccountStore.getInstance(this).setUserId(0);
						AccountStore.getInstance(this).setTimeZone(new JSONObject(jResult.getString("deviceInfo")).getString("timeZone"));
						AccountStore.getInstance(this).setInstructionsUrl(jResult.getJSONObject("deviceInfo").getString("instructionsUrl"));
						AccountStore.getInstance(this).saveString("weizhangUrl", 
								jResult.getJSONObject("deviceInfo").getString("weizhangUrl"));
						AccountStore.getInstance(this).saveString("tishitext", 
								jResult.getJSONObject("deviceInfo").getString("tishitext"));
						AccountStore.getInstance(this).saveString("maintainDate", 
								jResult.getJSONObject("deviceInfo").getString("maintainDate"));
						AccountStore.getInstance(this).saveString("insuranceDate", 
								jResult.getJSONObject("deviceInfo").getString("insuranceDate"));
						AccountStore.getInstance(this).saveString("speedLimit", 
								jResult.getJSONObject("deviceInfo").getString("speedLimit"));
						AccountStore.getInstance(this).saveString("factoryName", 
								jResult.getJSONObject("deviceInfo").getString("factoryName"));
						AccountStore.getInstance(this).saveString("factoryPhone", 
								jResult.getJSONObject("deviceInfo").getString("factoryPhone"));
						AccountStore.getInstance(this).saveString("distributorName", 
								jResult.getJSONObject("deviceInfo").getString("distributorName"));
						AccountStore.getInstance(this).saveString("distributorPhone", 
								jResult.getJSONObject("deviceInfo").getString("distributorPhone"));
						AccountStore.getInstance(this).saveString("money", 
								jResult.getJSONObject("deviceInfo").getString("money"));
						AccountStore.getInstance(this).saveString("carNum", 
								jResult.getJSONObject("deviceInfo").getString("carNum"));
						AccountStore.getInstance(this).saveString("cellPhone", 
								jResult.getJSONObject("deviceInfo").getString("cellPhone"));
						// model is optional; fall back to 0
						try{
							AccountStore.getInstance(this).setDeviceModel(new JSONObject(jResult.getString("deviceInfo")).getInt("model"));
						}catch(Exception e){
							AccountStore.getInstance(this).setDeviceModel(0);
						}
						// Plate logins go straight to Main; finishing removes this screen, so back
						// from Main does not return here.
						Intent intent = new Intent();
	                    intent.setClass(Login.this, Main.class);
	                    Login.this.startActivity(intent);
	                    Login.this.finish();
					}
				}else {
					if(tabHost.getCurrentTabTag().equals(tabUsername))
						Toast.makeText(Login.this, R.string.username_or_password_error,
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(Login.this, R.string.plate_or_password_error,
								Toast.LENGTH_LONG).show();
				}
			}else if(id == 1){
				int state = jResult.getInt("state");
				if(state == 0){
					((Application)getApplication()).saveDeviceList(jResult.getJSONArray("arr"),content);
					// Keeps the previously chosen device if it is still listed, otherwise falls
					// back to the first entry. For example, an old id of 7 with listed ids 3 and 7
					// keeps 7, while an old id of 0 (after a user change) gives 3. With an empty
					// list the id stays 0 and Main still opens.
					int oldDeviceid=AccountStore.getInstance(this).getDeviceId();
					AccountStore.getInstance(this).setDeviceId(0);
					for(int i=0;i<Application.getDeviceList().length();i++){
						JSONObject deviceObj = Application.getDeviceList().getJSONObject(i);
						if(oldDeviceid==deviceObj.getInt("id")){
							AccountStore.getInstance(this).setDeviceId(deviceObj.getInt("id"));
							AccountStore.getInstance(this).setDeviceName(deviceObj.getString("name"));
							AccountStore.getInstance(this).setSendCommand(deviceObj.getString("sendCommand"));
							break;
						}
					}
					if(AccountStore.getInstance(Login.this).getDeviceId()==0&&Application.getDeviceList().length()>0){
						JSONObject deviceObj = Application.getDeviceList().getJSONObject(0);
						AccountStore.getInstance(Login.this).setDeviceId(deviceObj.getInt("id"));
						AccountStore.getInstance(Login.this).setDeviceName(deviceObj.getString("name"));
						AccountStore.getInstance(Login.this).setSendCommand(deviceObj.getString("sendCommand"));
					}
					Intent intent = new Intent();
                    intent.setClass(Login.this, Main.class);
                    Login.this.startActivity(intent);
                    Login.this.finish();
				}else{
					// State 2002 shows the nodevice message; any other failure shows a generic
					// data error, and the user stays on this screen.
					if(state == 2002)
						Toast.makeText(Login.this, R.string.nodevice,
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(Login.this, R.string.getdataerror,
							Toast.LENGTH_LONG).show();
				}
			}
			else if(id == 2)
            {
                // A vertical bar in the server text marks a line break, so "a|b" is shown on two
                // lines.
                loginText=jResult.getString("logintext");
                showMessage(loginText.replace("|","\n"));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called only by onClick, and only when the Google map type is selected.
	 */
	public boolean isGooglePlayAvailable(){
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(Login.this
				) == ConnectionResult.SUCCESS;
	}
	
}
