/*
 * Changes the VPN account password through the shared VPNServiceManager, in a mode read from the
 * CHANGEPASSWORDTYPE intent extra. In first-time mode, a background thread fetches the user's info
 * over HTTP, parses the JSON reply into a UserInfo and hands it to the manager. The OK button
 * checks that the new and confirm fields match before calling changePassword. Outcomes arrive as
 * Message.what codes on a Handler registered in onCreate, and each code maps to a dialog. After a
 * successful change the service is stopped and a once-a-second Timer waits until the manager
 * reports offline, or about five seconds pass, then restarts LoginActivity in a cleared task.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.example.sslvpn_android_sdk.FakeX509TrustManager;
import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.UserInfo;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements
		Handler.Callback {
	private EditText oldPasswordView;
	private EditText newPasswordView;
	private EditText confirmPasswordView;
	private Button okButton;
	private Button cancelButton;
	VPNServiceManager vpnServiceManager;
	public static Handler handler;
	private ProgressDialog progressDialog;
	private static final String TAG = "ChangePasswordActivity";
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	private int changePasswordType;
	/**
	 * Created eagerly; stopTimer nulls it and startTimer recreates it when needed.
	 */
	private Timer mTimer = new Timer();
	private TimerTask mTimerTask = null;
	/**
	 * Counts timer ticks since polling started; stopTimer resets it to 0.
	 */
	private int alertTimerCount = 0;

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout, so a request may wait
	 * up to 30 s for each.
	 */
	private static final int CONN_TIMEOUT_COUNT = 30000;

	public final static String urlUserInfo = "/sslvpn/action/UserInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		ChangePasswordActivity.this
				.setTitle(getString(R.string.change_password));
		
		// Assigned before the fetch thread below starts, because getUserInfo posts to this handler
		// when the request fails.
		handler = new Handler(this);
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		vpnServiceManager.addHandler(handler);
		// A missing extra gives 0.
		changePasswordType = getIntent().getIntExtra("CHANGEPASSWORDTYPE", 0);
		oldPasswordView = (EditText) findViewById(R.id.oldpassword);
		newPasswordView = (EditText) findViewById(R.id.newpassword);
		confirmPasswordView = (EditText) findViewById(R.id.confirmpassword);
		this.progressDialog = new ProgressDialog(ChangePasswordActivity.this);
		this.progressDialog.setMessage(getString(R.string.connecting));
		this.progressDialog.setCancelable(false);
		okButton = (Button) findViewById(R.id.change_password_ok);

		new Thread(new Runnable() {
			public void run() {
				// The user info is fetched only in the first-time mode, and off the UI thread
				// because it does blocking network I/O.
				if(changePasswordType == VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST){
					getUserInfo();
				}
			}
		}).start();

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				oldPassword = oldPasswordView.getText().toString();
				newPassword = newPasswordView.getText().toString();
				confirmPassword = confirmPasswordView.getText().toString();
				// The strings come from toString, so this is an equality test; two empty fields
				// are equal and pass it.
				if (newPassword != null && confirmPassword != null
						&& newPassword.equals(confirmPassword)) {
					LogTool.Log(Log.INFO, TAG, "onClick()");
					// The progress dialog is shown after the call and is dismissed by whichever
					// result code handleMessage receives.
					vpnServiceManager.changePassword(ChangePasswordActivity.this, oldPassword,
							newPassword, changePasswordType,handler);
					progressDialog.show();
				}else{
					alertDialog(R.string.tip, R.string.password_not_consistent,
							R.string.ok);
				}
			}
		});
		cancelButton = (Button) findViewById(R.id.change_password_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ChangePasswordActivity.this.isFinishing()) {
					ChangePasswordActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Reads the whole stream, putting a newline before each line (JSON treats it as whitespace),
	 * and maps four keys into a UserInfo. Absent keys get optString/optInt defaults. Any read or
	 * parse failure is logged and yields null, and the stream is closed on every path.
	 */
	private UserInfo ParseUserInfoByJson(InputStream ins) {
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		try {
			br = new BufferedReader(new InputStreamReader(ins));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append("\n");
				sb.append(line);
			}
			JSONObject json = new JSONObject(sb.toString());
			UserInfo userInfo = new UserInfo();
			userInfo.setUsername(json.optString("UserName"));
			userInfo.setGroup_name(json.optString("GroupName"));
			userInfo.setEn_chpwd(json.optInt("EnableChangePassword"));
			userInfo.setPassword_level(json.optInt("PassWordLevel"));			
			return userInfo;
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
		return null;
	}

	/**
	 * A null stream posts CONNECT_IOERROR, which handleMessage shows as a connection error. A
	 * parse failure still returns normally, and its null result is passed to setUserInfo.
	 */
	private UserInfo getUserInfo() {
		InputStream ins = getConnInfo(urlUserInfo);
		if (ins == null) {
			handler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
			return null;
		}
		UserInfo userInfo = ParseUserInfoByJson(ins);
		System.out.println("userInfo===" + userInfo);
		vpnServiceManager.setUserInfo(userInfo);
		return userInfo;
	}

	/**
	 * Requests VPNServiceManager.host plus the given path, sending the current session as a
	 * cookie. It returns null for a non-200 code, for a 200 whose status message is "login_again",
	 * and on URL or I/O errors. Otherwise it returns a buffered body stream, which the caller must
	 * close.
	 */
	private InputStream getConnInfo(String url) {
		HttpURLConnection conn = null;
		try {
			FakeX509TrustManager.allowAllSSL();	
			LogTool.Log(Log.INFO, TAG, VPNServiceManager.host + url);
			conn = (HttpURLConnection) ((new URL(VPNServiceManager.host + url))
					.openConnection());
			conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
			conn.setReadTimeout(CONN_TIMEOUT_COUNT);
			conn.setRequestProperty("Cookie", "Dptech_SSLID="
					+ VPNServiceManager.session);
			int code = conn.getResponseCode();
			String resM = conn.getResponseMessage();
			LogTool.Log(Log.INFO, TAG, code + " " + resM);
			if (code == 200) {
				if (resM.equals("login_again")) {
					return null;
				}
				return new BufferedInputStream(conn.getInputStream());
			} else {
				return null;
			}
		} catch (MalformedURLException e) {
			LogTool.Log(Log.ERROR, TAG,
					"getConnInfo MalformedURLException " + e.toString());
		} catch (IOException e) {
			LogTool.Log(Log.ERROR, TAG, "getConnInfo IOException " + e.toString());
		}
		return null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Dismissed for every code, including ones no case handles, which then do nothing else.
		progressDialog.dismiss();
		int result = msg.what;

		switch (result) {
		case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:
			alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_NOT_NULL:
			alertDialog(R.string.tip, R.string.password_not_null, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_ILLEGAL_CHARACTERS:
			alertDialog(R.string.tip, R.string.password_illegal_characters,
					R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_FAIL:
			alertDialog(R.string.tip, R.string.change_password_fail,
					R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_SUCCESS:
			// On OK the progress dialog switches to an exiting message, the service is stopped and
			// polling starts; the timer, not this dialog, leaves the screen.
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.change_password_success)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!progressDialog.isShowing()){
								progressDialog.setMessage(getString(R.string.exiting));
								progressDialog.show();
							}
							if (!isFinishing()) {
								vpnServiceManager.stopService(getApplicationContext());
								startTimer();
							}
						}
					}).show();
			break;	
		// A closed connection simply ends this screen.
		case VPNServiceManager.VPN_SERVICE_CONNECT_CLOSED:
			if (!isFinishing()) {
				ChangePasswordActivity.this.finish();
			}
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_NOT_STRENGTH:
			alertDialog(R.string.tip, R.string.new_password_request_1,
					R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_CONTAIN_USERNAME:
			alertDialog(R.string.tip, R.string.new_password_request_2,
					R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_DISABLE_CHPWD:
			alertDialog(R.string.tip,
					R.string.change_password_disable_chpwd, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_UNMODIFIED:
			alertDialog(R.string.tip, R.string.password_unmodified, R.string.ok);
			break;
		case VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TOO_LONG:	
			alertDialog(R.string.tip, R.string.new_password_request_3,
					R.string.ok);
			break;
		}
		// Returning true marks the message as consumed.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		vpnServiceManager.removeHandler(handler);
		// Cancels any pending poll so the timer thread does not outlive the activity.
		stopTimer();
	}

	private void alertDialog(int title, int message, int ok) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, null)
				.show();
	}
	// 开始定时1秒一次
	private void startTimer() {
		// Needed after stopTimer has nulled the timer, so polling can start again.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Trace: the first run is at 0 ms with count 0, and each run adds 1
					// afterwards. While the service is still online, count reaches 5 on the sixth
					// run, about 5000 ms in, so the jump to login happens by then at the latest.
					if (!vpnServiceManager.isOnline()|| alertTimerCount == 5) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Intent intent = new Intent(ChangePasswordActivity.this,
								LoginActivity.class);
						// NEW_TASK together with CLEAR_TASK drops the existing activities in the
						// task, so LoginActivity becomes its root.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						finish();
						startActivity(intent);
						// Stops later runs of this task; the Timer thread itself ends only in
						// stopTimer.
						cancel();
					}
					alertTimerCount++;
				}
			};
		}
		if (mTimer != null && mTimerTask != null)
			mTimer.schedule(mTimerTask, 0, 1000);
	}

	// 停止定时
	private void stopTimer() {
		// Cancels both the task and the timer and resets the count, so a later startTimer begins
		// from a fresh state.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		alertTimerCount = 0;
	}
}
