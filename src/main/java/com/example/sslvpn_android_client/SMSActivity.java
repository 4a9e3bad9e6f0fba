/*
 * Runs the SMS step of VPN login: on creation it asks the shared VPNServiceManager for the user's
 * phone number. When that succeeds, it automatically requests a code and starts a resend
 * countdown. It then submits the typed code. Replies from the service arrive as JSON strings
 * through handleMessage, keyed first by reply type and then by result code. A successful code
 * either starts the VPN service, which opens MainActivity on connect, or hands the IP and port on
 * to CertificationActivity. Most failures show a non-cancelable dialog whose OK button returns to
 * LoginActivity.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import org.json.JSONObject;

/**
 * 短信认证
 */
public class SMSActivity extends Activity implements Callback {

	private static final String TAG = "SMSActivity";

	private TextView phoneNumber;// 手机号
	private EditText verificationCode;// 验证码
	private Button getCode;// 获取验证码按钮
	private Button confirm;// 确定按钮
	private ImageButton back;

	private ProgressDialog progressDialog;// 确定提交验证码进度条
	private ProgressDialog dialog;// 获取手机号和验证码进度圈

	private MyCountDownTimer myCountDownTimer;
	/**
	 * Added to VPNServiceManager in onCreate. Removed in onDestroy, in onBackPressed and before
	 * moving on to CertificationActivity.
	 */
	public static Handler handler;

	private int authTime = 0;
	/**
	 * Read from the launching Intent's "IP" and "Port" extras and only passed on to
	 * CertificationActivity.
	 */
	private String IP = null;
	private String port = null;

	public VPNServiceManager vpnServiceManager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);

		LogTool.Log(Log.INFO, TAG, "onCreate");

		Intent intent = getIntent();
		IP = intent.getStringExtra("IP");
		port = intent.getStringExtra("Port");
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();

		// Registered before any request below is sent, so the replies to those requests can reach
		// handleMessage.
		handler = new Handler(this);
		vpnServiceManager.addHandler(handler);

		// 初始化控件
		phoneNumber = findViewById(R.id.phonenumber);
		verificationCode = findViewById(R.id.edit_code);
		getCode = findViewById(R.id.getcode);
		confirm = findViewById(R.id.yes);
		back = findViewById(R.id.sms_back);

		// 进度圈
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		// Not cancelable, so the user cannot close it while a code check is pending; only
		// handleMessage dismisses it.
		progressDialog.setCancelable(false);
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
		}

		getCode.setOnClickListener(new OnClickListener() {// 获取验证码的点击事件
			@Override
			public void onClick(View v) {
				// The spinner stays up until a REPLY_REQUEST_SMS_CODE reply dismisses it.
				vpnServiceManager.requestSMSCode(SMSActivity.this);
				dialog.show();
			}
		});

		verificationCode.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Confirm is clickable only while the field holds text; the disabled color is the same
			// blue with a 0x66 alpha prefix, so it looks dimmed. A field of only spaces still
			// enables it, and the confirm handler then sends an empty code after trim().
			public void afterTextChanged(Editable s) {
				if (verificationCode.getText().toString() != null
						&& !verificationCode.getText().toString().equals("")) {
					confirm.setBackgroundColor(Color.parseColor("#4081C8"));
					confirm.setClickable(true);
				} else {
					confirm.setBackgroundColor(Color.parseColor("#664081C8"));
					confirm.setClickable(false);
				}
			}
		});

		confirm.setOnClickListener(new OnClickListener() {// 确定按钮点击
			@Override
			public void onClick(View v) {
				// Checking isShowing keeps a second tap from showing the dialog again while a
				// reply is pending.
				if (!progressDialog.isShowing())
					progressDialog.show();
				vpnServiceManager.authWithSMSCode(SMSActivity.this, verificationCode.getText().toString().trim());
			}
		});
		// Confirm starts disabled until the watcher above sees text.
		confirm.setClickable(false);

		// 请求数据
		vpnServiceManager.requestTelephoneNumber(this);
		// On success this spinner stays up through the phone-number reply and the SMS-code request
		// that reply triggers.
		dialog.show();

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick and onFinish from touching getCode after the activity
		// is gone.
		vpnServiceManager.removeHandler(handler);
		if (myCountDownTimer != null) {
			myCountDownTimer.cancel();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The reply's type picks the step and its result picks the outcome; reason is server text
		// shown in dialogs. A JSON parse or cast failure is printed and the message dropped.
		// Returning false lets the Handler's own handleMessage run too, which a plain Handler
		// leaves empty.
		try {
			// 返回的数据
			JSONObject jobj = new JSONObject((String) msg.obj);

			LogTool.Log(Log.INFO, TAG, "handleMessage-->" + jobj.toString());

			int type = jobj.optInt("type");
			int result = jobj.optInt("result");
			String reason = jobj.optString("reason");

			switch (type) {
			// 获取手机号
			case VPNServiceManager.REPLY_REQUEST_TELPHONE_NUMBER:
				if (result == VPNServiceManager.AUTHENTICATION_SUCCESS) {
					String telephone = jobj.optString("phoneNumber");
					phoneNumber.setText(telephone);
					// The reply gives seconds. For example, retryTime 60 becomes 60000 ms, and the
					// timer below runs 59999 ms, ticking once a second.
					int retryTime = jobj.optInt("retryTime") * 1000;
					// Only created here and started on a REPLY_REQUEST_SMS_CODE success, so a
					// REPLY_REQUEST_TELPHONE_NUMBER success must come before it.
					myCountDownTimer = new MyCountDownTimer(retryTime - 1, 1000);
					// performClick runs getCode's listener, so the first code is requested without
					// the user tapping.
					getCode.performClick();
				}

				if (result == VPNServiceManager.AUTH_SMS_TELNUM_NULL) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.NETWORK_CONNECTION_ERROR) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				// Any result from 0 to 25 also shows the server's reason and ends this screen
				// through alertDialog.
				if (result >= 0 && result <= 25) {
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				break;

			// 验证码登录获取短信验证码
			case VPNServiceManager.REPLY_REQUEST_SMS_CODE:
				if (result == VPNServiceManager.AUTHENTICATION_SUCCESS) {
					// The countdown disables getCode on each tick until onFinish re-enables it.
					myCountDownTimer.start();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				if (result == VPNServiceManager.AUTH_SMS_CODE_REQUEST_FAIL) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.NETWORK_CONNECTION_ERROR) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result == VPNServiceManager.AUTH_FAILED) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				if (result >= 0 && result <= 25) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				break;

			// 验证码登录
			case VPNServiceManager.REPLY_SEND_SMS_CODE:
				// VPN_SERVICE_NO_RESOURCE has its own dialog below
				if (result >= 0 && result <= 25 && result != VPNServiceManager.VPN_SERVICE_NO_RESOURCE) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
				}
				switch (result) {
				case VPNServiceManager.VPN_SERVICE_NO_RESOURCE:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// A no-resource reply clears the wrong-code count before returning to login.
					authTime = 0;
					alertDialog(R.string.tip, reason, R.string.ok);
					break;
				case VPNServiceManager.AUTH_FAILED:
					alertDialog(R.string.tip, reason, R.string.ok);
					break;
				case VPNServiceManager.AUTH_SMS_CODE_INPUT_ERROR:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Counts consecutive wrong codes. A success or VPN_SERVICE_NO_RESOURCE resets it, and on
					// the third failure the service is stopped.
					authTime++;
					if (authTime >= 3) {
						// The service is stopped before the dialog, whose OK button then returns
						// to login.
						vpnServiceManager.stopService(this);
						String strThreeTime = getString(R.string.Send_verification_code_three_times);
						alertDialog(R.string.tip, strThreeTime, R.string.ok);
					} else {
						// alertDialog1 only dismisses, so the user stays here and can type another
						// code.
						alertDialog1(R.string.tip, reason, R.string.ok);
					}
					break;
				case VPNServiceManager.NETWORK_CONNECTION_ERROR:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					alertDialog(R.string.tip, reason, R.string.ok);
					break;
				case VPNServiceManager.AUTHENTICATION_SUCCESS:
					authTime = 0;
					// This value tells whether SMS was the last step or a certificate step
					// follows.
					int nextAuthentication = jobj.optInt("nextAuthentication");
					if (nextAuthentication == VPNServiceManager.AUTHENTICATION_FINISH) {
						// The progress dialog stays up until the REPLY_START_VPN_SERVICE reply.
						vpnServiceManager.startVPNService(this);
					}
					if (nextAuthentication == VPNServiceManager.NEXT_AUTHENTICATION_CERTIFICATION) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// The next step needs the same server address, so IP and Port are
						// forwarded under the same extra names.
						Intent intent = new Intent(SMSActivity.this, CertificationActivity.class);
						intent.putExtra("IP", IP);
						intent.putExtra("Port", port);
						startActivity(intent);

						// The handler is removed before finishing, so later replies go to
						// CertificationActivity rather than this one.
						vpnServiceManager.removeHandler(handler);
						finish();
					}
					break;
				}
				break;

			// 结果为VPN_SERVICE_CONNECT_SUCCESS时进入主界面
			case VPNServiceManager.REPLY_START_VPN_SERVICE:
				// The spinner is dismissed for every result; results not listed below show no
				// dialog and leave the screen open.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				switch (result) {
				case VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS:
					// The login is complete, so this screen is closed and MainActivity becomes the
					// top screen.
					startActivity(new Intent(SMSActivity.this, MainActivity.class));
					finish();
					break;
				case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:
				case VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED:
				case VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED:
				case VPNServiceManager.VPN_SERVICE_GET_SA_FAILED:
				case VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM:
					alertDialog(R.string.tip, reason, R.string.ok);
					break;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 点击确定后关闭当前界面并返回登录界面
	private void alertDialog(int title, String msg, int BUTTON_POSITIVE) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton(BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) {
							finish();
						}
						Intent intent = new Intent(SMSActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * A cancelable dialog whose button only dismisses it; used where the user may retry.
	 */
	private void alertDialog1(int title, String msg, int BUTTON_POSITIVE) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(BUTTON_POSITIVE, null).show();
	}

	@Override
	public void onBackPressed() {
		// This path is also reached by the back ImageButton. It drops the handler and stops the
		// service before returning to login.
		vpnServiceManager.removeHandler(handler);
		vpnServiceManager.stopService(this);

		Intent intent = new Intent(SMSActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Drives getCode's label and clickability during the resend wait.
	 */
	private class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCode.setClickable(false);
			String strGetCodeAgain = getString(R.string.Get_verification_code_again);
			// Integer division rounds down, so with 59999 ms left the label reads the resend text
			// followed by "(59s)".
			getCode.setText(strGetCodeAgain + "(" + millisUntilFinished / 1000 + "s)");
		}

		@Override
		public void onFinish() {
			getCode.setText(getString(R.string.Get_verification_code));
			getCode.setClickable(true);
		}
	}
}
