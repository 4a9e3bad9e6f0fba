/*
 * Hosts the two post-login tabs, resources and user, which a bottom radio group swaps into one
 * fragment container. It also reacts to VPN service status. The handler is registered with the
 * shared VPNServiceManager in onCreate and removed in onDestroy. Each message is a JSON string
 * whose result either toggles the reconnect notice or leads back to login through a dialog.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import org.json.JSONObject;

/**
 * 登录后显示的资源/用户信息 tab页面；
 * 
 *
 */
public class MainActivity extends Activity implements Handler.Callback ,RadioGroup.OnCheckedChangeListener{
	private static final String TAG = "MainActivity";
	/**底部图标*/
	private RadioGroup radiogroup;
	private RadioButton resource,user;
	/**底部对应的控件*/	
	private FragmentManager fragmentManager;
	private FragmentTransaction beginTransaction;
	private Resource_Fragment resourceFragment;
	private User_Fragment userFragment;
	
	/**用于显示提示信息*/
	private TextView textView;
	
	/**接收VPN服务消息的handler*/	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if(null == handler){
			handler = new Handler(this);
		}
		VPNServiceManager.getVpnServiceManager().addHandler(handler);
		
		textView = (TextView) findViewById(R.id.reconnect_tip);
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
		radiogroup.setOnCheckedChangeListener(this);
		resource = (RadioButton) findViewById(R.id.resource_radiobutton);
		user = (RadioButton) findViewById(R.id.user_radiobutton);
		
		changeRadioButtonImageSize(new RadioButton[]{resource,user});
		
		fragmentManager = getFragmentManager();
		// Both fragments are created once, so each tab change swaps the same instances back in
		// with replace.
		resourceFragment = new Resource_Fragment();
		userFragment = new User_Fragment();
		
		// Checking this button fires onCheckedChanged, which shows the resources tab first.
		resource.setChecked(true);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.resource_radiobutton:
			resource.setTextColor(Color.parseColor("#1c86ee"));
			user.setTextColor(Color.parseColor("#838b8b"));
			
			beginTransaction = fragmentManager.beginTransaction();
			beginTransaction.replace(R.id.fragment, resourceFragment);
			beginTransaction.commit();
			break;

		case R.id.user_radiobutton:
			user.setTextColor(Color.parseColor("#1c86ee"));
			resource.setTextColor(Color.parseColor("#838b8b"));
			
			beginTransaction = fragmentManager.beginTransaction();
			beginTransaction.replace(R.id.fragment, userFragment);
			beginTransaction.commit();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		try {
			
			// Any obj that is not a valid JSON string makes this throw, and the catch only logs
			// it.
			final JSONObject jsonObj = new JSONObject((String) msg.obj);
			LogTool.Log(Log.INFO, TAG, "handleMessage-->"+jsonObj.toString());
			
			// A missing result reads as 0, and a missing reason reads as null.
			int resultCode = jsonObj.optInt("result");
			String errorMsg = jsonObj.optString("reason", null);
			switch (resultCode) {
			case VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN:
			case VPNServiceManager.VPN_SERVICE_TIME_OUT_ERROR:
			case VPNServiceManager.VPN_SERVICE_ONLINT_TIME_OVER:
				alertDialog(R.string.tip, errorMsg, R.string.ok);
				break;
			case VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS:
				textView.setVisibility(View.GONE);
				break;
			case VPNServiceManager.VPN_SERVICE_RECONNECT:
				textView.setVisibility(View.VISIBLE);
				break;
			// For any other result, a reason shows the dialog that leads to login; without a
			// reason the activity just finishes.
			default:
				if (errorMsg != null) {
					alertDialog(R.string.tip, errorMsg, R.string.ok);
				} else {
					if(!isFinishing()){
						finish();
					}
				}
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		VPNServiceManager.getVpnServiceManager().removeHandler(handler);
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must press the button, which opens LoginActivity
	 * and finishes this activity.
	 */
	private void alertDialog(int title, String message, int positiveButton){
		new AlertDialog.Builder(MainActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				if (!isFinishing()) {
					finish();
				}
			}
		})
		.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the home screen instead of finishing, so this activity and its registered
		// handler stay alive.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	public void changeRadioButtonImageSize(RadioButton[] rbs){
		for(RadioButton rb:rbs){
			Drawable[] drawables= rb.getCompoundDrawables();
			// Draws each button's top drawable at half size, for example 96×96 as 48×48. The other
			// three drawables are cleared, and a missing top drawable makes this throw.
			Rect r = new Rect(0, 0, drawables[1].getMinimumWidth() * 1 / 2, drawables[1].getMinimumHeight()* 1 / 2);
			drawables[1].setBounds(r);
			rb.setCompoundDrawables(null, drawables[1], null, null);
		}
	}
}
