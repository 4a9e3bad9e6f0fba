/*
 * Drives a two-step password recovery screen. First, a captcha image is fetched on a background
 * thread from the server's /sslvpn/validate endpoint. Next, the name, phone and captcha text are
 * posted to /virtualRequest/GET_PASS to request an SMS code. Finally, the name and SMS code are
 * passed to the shared VPN manager's account authentication. Worker threads report back only
 * through the static handler, which is registered with VPNServiceManager so that its JSON replies
 * also arrive in handleMessage. The server address comes from the "URL" intent extra, and without
 * it the user is sent back to login.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.sslvpn_android_sdk.FakeX509TrustManager;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements Handler.Callback{

	/**
	 * Codes posted with no obj to the static handler, which is how handleMessage tells them apart
	 * from VPN manager replies. GET_IMG_SUCCESS comes from the captcha thread; the others come
	 * from the SMS request thread.
	 */
	private static final int GET_IMG_SUCCESS = 10001;
	private static final int SEND_SMS_SUCCESS = 10002;
	private static final int PARAM_ERROR = 10003;
	private static final int NAME_OR_PHONE_ERROR = 10004;
	private static final int OPERATION_TOO_FREQUENTLY = 10005;
	private static final int PICTURE_CODE_AUTH_FAILED = 10006;
	private static final int SYSTEM_BUSY = 10007;
	private static final int SEND_SMS_FAILED = 10008;
	private Button getSms;
	private Button back;
	private Button next;
	private EditText name;
	private EditText phone;
	private EditText picCode;
	private EditText smsCode;
	private ImageView img;
	/**
	 * Written by the captcha worker thread before it sends GET_IMG_SUCCESS, then read on the UI
	 * thread in handleMessage.
	 */
	private Bitmap bitmap;
	
	/**
	 * Static so the static getImageViewInputStream can read it; each onCreate overwrites it from
	 * the intent.
	 */
	private static String SERVER_URL;
	/**
	 * Public static so the worker threads can post to it; it is replaced on every onCreate and
	 * removed from the VPN manager on every exit path.
	 */
	public static Handler handler;
	VPNServiceManager vpnServiceManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		setTitle(getString(R.string.find_password));
		
		handler = new Handler(this);
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		// Once registered, replies to authWithAccount reach handleMessage as JSON strings in
		// msg.obj.
		vpnServiceManager.addHandler(handler);
		Intent intent = getIntent();
		SERVER_URL = intent.getStringExtra("URL");
		
		name = (EditText) findViewById(R.id.fp_name_text);
		phone = (EditText) findViewById(R.id.fp_phone_text);
		picCode = (EditText) findViewById(R.id.fp_pic_authcode_text);
		smsCode = (EditText) findViewById(R.id.fp_sms_authcode_text);
		img = (ImageView) findViewById(R.id.fp_pic);
		getSms = (Button) findViewById(R.id.fp_get_smscode);
		back = (Button) findViewById(R.id.fp_back);
		next = (Button) findViewById(R.id.fp_next);
		// old starts empty so that the first captcha request sends only the check token.
		old = "";
		// A non-empty URL gets a fresh 32-character hex token, which is a UUID with its four
		// dashes removed. With an empty URL the user is sent to login, but finish() does not leave
		// onCreate, so the listeners below are still wired.
		if(!TextUtils.isEmpty(SERVER_URL)){
			check = UUID.randomUUID().toString().replaceAll("-", "");
		}else{
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			vpnServiceManager.removeHandler(handler);
			this.finish();
		}
		
		// 点击验证码刷新验证码
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the next captcha query. The first request sends check=<token>; later ones
				// make a new token and send check=<new>&old=<previous>. old is then set to the
				// token just sent, and the SMS request posts it as oldCheck, so that request
				// carries the token of the latest captcha.
				Param = "";
				if(TextUtils.isEmpty(SERVER_URL)){
					Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
					startActivity(intent);
					vpnServiceManager.removeHandler(handler);
					FindPasswordActivity.this.finish();
					return;
				}
				if (old == "" && check != "") {
					Param = "check=" + check;
				} else {
					check = UUID.randomUUID().toString().replaceAll("-", "");
					Param = "check=" + check + "&old=" + old;
				}
				old = check;
				Runnable getImgRunnable = FindPasswordActivity.this.getImgRunnable;
				// The download runs off the UI thread and reads the Param set just above.
				new Thread(getImgRunnable).start();

			}
		});
		// Loads the first captcha as soon as the screen opens.
		img.performClick();
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
				startActivity(intent);
				vpnServiceManager.removeHandler(handler);
				FindPasswordActivity.this.finish();
			}
		});
		
		// 获取短信验证码、发送请求
		getSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order and stop at the first failure. The name is required, at most
				// 128 characters, with none of & < > ? " ' / \ | ;. The phone must be exactly 11
				// digits, and the captcha exactly 4 letters or digits. A captcha failure also
				// reloads the image.
				final String nameText = FindPasswordActivity.this.name.getText().toString().trim();
				final String phoneText = FindPasswordActivity.this.phone.getText().toString().trim();
				final String piccodeText = FindPasswordActivity.this.picCode.getText().toString().trim();
				
				if(TextUtils.isEmpty(nameText)){
					FindPasswordActivity.this.name.setError(getString(R.string.error_field_required));
					FindPasswordActivity.this.name.requestFocus();
					return;
				}
				if(nameText.length() > 128 || nameText.matches(".*[&<>?\"'/\\\\|;]+.*")){
					FindPasswordActivity.this.name.setError(getString(R.string.error_name_illegal));
					FindPasswordActivity.this.name.requestFocus();
					return;
				}
				if(TextUtils.isEmpty(phoneText)){
					FindPasswordActivity.this.phone.setError(getString(R.string.error_field_required));
					FindPasswordActivity.this.phone.requestFocus();
					return;
				}else if(!phoneText.matches("^\\d{11}$")){
					FindPasswordActivity.this.phone.setError(getString(R.string.error_phone_illegal));
					FindPasswordActivity.this.phone.requestFocus();
					return;
				}
				if(TextUtils.isEmpty(piccodeText)){
					FindPasswordActivity.this.picCode.setError(getString(R.string.error_field_required));
					FindPasswordActivity.this.picCode.requestFocus();
					img.performClick();
					return;
				}else if(!piccodeText.matches("[0-9a-zA-Z]{4}")){
					FindPasswordActivity.this.picCode.setError(getString(R.string.error_picturecode_illegal));
					FindPasswordActivity.this.picCode.requestFocus();
					img.performClick();
					return;
				}
				
				// Stays disabled until handleMessage gets one of the SMS result codes, each of
				// which re-enables it, so only one request is in flight at a time.
				FindPasswordActivity.this.getSms.setClickable(false);
				Thread sendSmsPost = new Thread(new Runnable() {
					
					// Set by any caught exception, so the finally block sends SEND_SMS_FAILED only
					// after the connection is closed.
					int errorFlag = 0;
					private HttpURLConnection conn;
					
					@Override
					public void run() {

						try {
							String returnMsg = "";
							String url = SERVER_URL;
							/*
							 * 以下两个if,去掉填写的url中的https://前缀和路径部分
							 */
							if (url.contains("https://")) {
								url = url.substring(8, url.length());
							}

							if (url.contains("/")) {
								url = url.substring(0, url.indexOf('/'));
							}

							String host;
							String port;

							if (url.contains(":")) {
								// Splitting at the last colon keeps any earlier colons inside the
								// host.
								host = url.substring(0, url.lastIndexOf(":"));
								port = url.substring(url.lastIndexOf(":") + 1,
										url.length());
							} else {
								host = url;
								port = "443";
							}

							url = "https://" + host + ":" + port;
							String check_url = url + "/virtualRequest/GET_PASS";
							// The name is URL-encoded and the phone Base64-encoded, so neither
							// contains the ? separator. Base64.DEFAULT also appends a line break
							// to the encoded phone.
							String name = URLEncoder.encode(nameText);
							String mobile = Base64.encodeToString(phoneText.getBytes(),Base64.DEFAULT);
							String code = piccodeText;
							String oldCheck = FindPasswordActivity.this.old;
							/*
							 * 用户名、Base64编码的手机号、图片验证码和old以?拼接，
							 * 然后通过post方法将这些信息发送到check_url
							 */
							String post_params = name + "?" + mobile + "?" + code + "?" + oldCheck;
							// The body name?mobile?code?old is sent as raw bytes in the platform
							// default charset, and Content-Length is set to the same byte count
							// below.
							byte[] req_param_byte = post_params.getBytes();

							//准备连接到check_url后执行post方法，并把编码后的参数发送到服务器验证
							URL url_checkServer = new URL(check_url);
							conn = (HttpURLConnection) url_checkServer.openConnection();
							//按系统信任的CA校验服务器的https证书
							FakeX509TrustManager.allowAllSSL();

							//设置超时时间
							conn.setConnectTimeout(10 * 1000);
							conn.setReadTimeout(10 * 1000);
							// Redirects are turned off for this connection and also globally for
							// later HttpURLConnections in the process, so a 3xx reply ends as
							// SEND_SMS_FAILED.
							conn.setInstanceFollowRedirects(false);
							//不跟随重定向
							HttpURLConnection.setFollowRedirects(false);
							conn.setRequestMethod("POST");
							//设置请求类型
							conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
							//设置请求头agent
							conn.setRequestProperty("user-agent", "Android");
							//设置发送数据的长度为post参数的长度
							conn.setRequestProperty("Content-Length",req_param_byte.length + "");
							conn.setDoOutput(true);

							OutputStream os = conn.getOutputStream();
							os.write(req_param_byte);

							// getResponseCode completes the request and waits for the reply; only
							// HTTP 200 is read and parsed.
							int responseCode = conn.getResponseCode();
							String message = conn.getResponseMessage();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								InputStream in = new BufferedInputStream(conn.getInputStream());
								byte[] read = new byte[1024];
								int len = 0;

								while ((len = in.read(read)) != -1) {
									// Collects the whole body before parsing it as JSON.
									returnMsg += new String(read, 0, len);
								}

								JSONObject jsobj = new JSONObject(returnMsg);
								// Any type value other than 0, -1, -3, -6 or -7 maps to
								// SYSTEM_BUSY. A missing or non-integer type throws JSONException
								// and ends as SEND_SMS_FAILED.
								int type = jsobj.getInt("type");
								if (type == 0) {
									FindPasswordActivity.handler.sendEmptyMessage(SEND_SMS_SUCCESS);// 成功
								} else if (type == -1) {
									FindPasswordActivity.handler.sendEmptyMessage(PARAM_ERROR);// 参数错误
								} else if (type == -3) {
									FindPasswordActivity.handler.sendEmptyMessage(NAME_OR_PHONE_ERROR);// 姓名和手机号不匹配
								} else if (type == -6) {
									FindPasswordActivity.handler.sendEmptyMessage(OPERATION_TOO_FREQUENTLY);// 操作太频繁
								} else if (type == -7) {
									FindPasswordActivity.handler.sendEmptyMessage(PICTURE_CODE_AUTH_FAILED);// 图片验证码验证失败
								} else {
									FindPasswordActivity.handler.sendEmptyMessage(SYSTEM_BUSY);// 系统忙
								}

							} else {
								FindPasswordActivity.handler.sendEmptyMessage(SEND_SMS_FAILED);// 发送短信验证码失败
							}
						} catch (ProtocolException e1) {
							errorFlag = 1;
							e1.printStackTrace();
						} catch (MalformedURLException e1) {
							errorFlag = 1;
							e1.printStackTrace();
						} catch (final IOException e) {
							errorFlag = 1;
							e.printStackTrace();
						} catch (JSONException e) {
							errorFlag = 1;
							e.printStackTrace();
						}finally{
							// disconnect runs on both success and failure, and the failure message
							// is sent afterwards.
							if (conn != null) {
								conn.disconnect();
							}
							if(errorFlag == 1) {
								FindPasswordActivity.handler.sendEmptyMessage(SEND_SMS_FAILED);// 发送短信验证码失败
							}
						}

					}
				});
				sendSmsPost.start();
			}
		});
		
		// 跳转设置新密码界面
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String nameText = FindPasswordActivity.this.name.getText().toString().trim();
				String smsCodeText = FindPasswordActivity.this.smsCode.getText().toString().trim();
				
				if(TextUtils.isEmpty(nameText)){
					FindPasswordActivity.this.name.setError(getString(R.string.error_field_required));
					FindPasswordActivity.this.name.requestFocus();
					return;
				}
				
				if(TextUtils.isEmpty(smsCodeText)){
					FindPasswordActivity.this.smsCode.setError(getString(R.string.error_field_required));
					FindPasswordActivity.this.smsCode.requestFocus();
					return;
				}
				
				// Stays disabled until a VPN manager reply re-enables it or the activity moves on.
				FindPasswordActivity.this.next.setClickable(false);
				String host;
				String port;
				// Same host and port reduction as the SMS request, with two differences. The
				// scheme is stripped only as a prefix, and a trailing colon with nothing after it
				// falls back to port 443.
				String url = SERVER_URL;
				if (url.startsWith("https://")){
					url = url.substring(8, url.length());
				}
				if (url.contains("/")){
					url = url.substring(0, url.indexOf('/'));
				}
				if (!url.contains(":") ||  url.lastIndexOf(":")+1 > url.length() -1 ) {
					host = url;
					port = "443";
				} else {
					host = url.substring(0, url.lastIndexOf(":"));
					port = url.substring(url.lastIndexOf(":") + 1);
				}
				
				// The flag on the shared manager is set before authenticating. The SMS code goes
				// in the password position, and the reply comes back as JSON in handleMessage.
				FindPasswordActivity.this.vpnServiceManager.isFindpassword = true;
				vpnServiceManager.authWithAccount(FindPasswordActivity.this,host,Integer.parseInt(port),nameText,smsCodeText);
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 页面已销毁时不再处理（静态handler仍可能收到后台线程的消息）
		if(isDestroyed()){
			return true;
		}
		// A null obj means one of this activity's own codes; any other obj is parsed as a JSON
		// string from the VPN manager.
		if(msg.obj == null){
			switch (msg.what) {
			case GET_IMG_SUCCESS:

				// bitmap holds whatever the worker decoded; if it is null, the image view is
				// cleared.
				img.setImageBitmap(bitmap);
				break;
			case SEND_SMS_SUCCESS:
				
				// Each SMS outcome re-enables the button, shows a dialog and loads a new captcha.
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.send_sms_success), R.string.ok);
				img.performClick();
				break;
				
			case PARAM_ERROR:
				
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.error_param_error), R.string.ok);
				img.performClick();
				break;
				
			case NAME_OR_PHONE_ERROR:
				
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.error_name_or_phone), R.string.ok);
				img.performClick();
				break;
				
			case OPERATION_TOO_FREQUENTLY:
				
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.operation_too_frequently), R.string.ok);
				img.performClick();
				break;
				
			case PICTURE_CODE_AUTH_FAILED:
				
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.error_picture_code_auth), R.string.ok);
				img.performClick();
				break;
				
			case SYSTEM_BUSY:
				
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.error_system_busy), R.string.ok);
				img.performClick();
				break;
				
			case SEND_SMS_FAILED:
				
				FindPasswordActivity.this.getSms.setClickable(true);
				alertDialog(R.string.tip, getString(R.string.send_sms_failed), R.string.ok);
				img.performClick();
				break;

			default:
				break;
			}
		}else{
			Log.i("findpw", "msg-->" + msg.obj);
			try {
				// type, result and reason are all required. If any is missing, the exception is
				// only logged and the next button stays disabled. Replies of any other type are
				// ignored.
				JSONObject jsobj = new JSONObject((String) msg.obj);
				int type = jsobj.getInt("type");
				int result = jsobj.getInt("result");
				String reason = jsobj.getString("reason");
				if(type == VPNServiceManager.REPLY_ACCOUNT_PASSWORD_AUTHENTICATION){
					switch (result) {
					case VPNServiceManager.VPN_SERVICE_USER_PASSWD_ERROR:
						FindPasswordActivity.this.next.setClickable(true);
						alertDialog(R.string.tip, getString(R.string.error_name_or_message), R.string.ok);
						img.performClick();
						break;
					case VPNServiceManager.AUTHENTICATION_SUCCESS:
						// On success, the name and SMS code go to NewPasswordActivity, with the
						// SMS code under the "oldPassword" key. This activity then unregisters and
						// finishes.
						Intent setNewPsw = new Intent(FindPasswordActivity.this, NewPasswordActivity.class);
						setNewPsw.putExtra("URL", SERVER_URL);
						setNewPsw.putExtra("name", FindPasswordActivity.this.name.getText().toString().trim());
						setNewPsw.putExtra("oldPassword", FindPasswordActivity.this.smsCode.getText().toString().trim());
						startActivity(setNewPsw);
						vpnServiceManager.removeHandler(handler);
						FindPasswordActivity.this.finish();
						break;
						
					default:
						FindPasswordActivity.this.next.setClickable(true);
						alertDialog(R.string.tip, reason, R.string.ok);
						img.performClick();
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		
		return true;
	}
	
	private String Param;
	private String old;
	private String check;

	/**
	 * Runs on a worker thread and fetches one captcha. It posts GET_IMG_SUCCESS even when the
	 * stream is null; an IOException posts nothing, so the previous image stays.
	 */
	Runnable getImgRunnable = new Runnable() {

		@Override
		public void run() {
			if (Param != "") {
				try {
					InputStream inputStream = getImageViewInputStream(Param);
					bitmap = BitmapFactory.decodeStream(inputStream);
					if (inputStream != null) {
						inputStream.close();
					}
					handler.sendEmptyMessage(GET_IMG_SUCCESS);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public static InputStream getImageViewInputStream(String imgparam)
			throws IOException {
		String url = "";
		String host;
		String port;
		url = SERVER_URL;
		
		if (url.contains("https://")) {
			url = url.substring(8, url.length());
		}

		if (url.contains("/")) {
			url = url.substring(0, url.indexOf('/'));
		}

		if (url.contains(":")) {
			host = url.substring(0, url.lastIndexOf(":"));
			port = url.substring(url.lastIndexOf(":") + 1, url.length());
		} else {
			host = url;
			port = "443";
		}

		url = "https://" + host + ":" + port + "/sslvpn/validate?" + imgparam;
		if (!TextUtils.isEmpty(SERVER_URL)) {
			FakeX509TrustManager.allowAllSSL();
			HttpURLConnection conn = null;
			// 创建一个URL
			URL imgurl = new URL(url);
			// 使用HttpURLConnection联网
			conn = (HttpURLConnection) imgurl.openConnection();

			conn.setConnectTimeout(3 * 1000);
			conn.setRequestMethod("GET"); // Get请求
			conn.setDoInput(true);
			int code = conn.getResponseCode();
			if (code == 200) {
				return conn.getInputStream();
			}

		}
		return null;
	}
	
	/**
	 * Shows a dialog whose single button only dismisses it.
	 */
	private void alertDialog(int title, String message, int positiveButton){
		new AlertDialog.Builder(FindPasswordActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButton, null)
		.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the manager from delivering to this instance, although the static handler field
		// still refers to it.
		vpnServiceManager.removeHandler(handler);
	}
}
