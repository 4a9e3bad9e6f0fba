/*
 * Lets the user pick a certificate file and type its password, then asks the shared
 * VPNServiceManager to authenticate with them against the IP and port carried in the launching
 * intent. The confirm button stays dimmed and unclickable until a path is known and the password
 * field is non-empty. The last confirmed path is saved in this activity's preferences and restored
 * on the next start. Results come back as Messages on a Handler that is registered with the
 * manager in onCreate and removed in onDestroy. An authentication success starts the VPN service,
 * a connection success opens MainActivity, and failures show dialogs, some of which stop the
 * service and return to LoginActivity.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import org.json.JSONObject;

public class CertificationActivity extends Activity implements Handler.Callback{
	private EditText certification;
	private Button confirm; 
	private ImageButton back;
	public VPNServiceManager vpnServiceManager;
	private ProgressDialog progressDialog;
	private final int FILE_SELECT_CODE = 1;
	private EditText certificate_password;
	public static Handler handler;
	private static final String TAG = "CertificationActivity";
	/**
	 * Set to true once a path is known, either from saved preferences or from a picked file;
	 * nothing here sets it back to false.
	 */
	private boolean haveCertification = false;
	private String IP = null;
	private String port = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cer);
		Intent intent = getIntent();
		IP=intent.getStringExtra("IP");
		port=intent.getStringExtra("Port");
		
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();
		// Handler(Callback) binds to the looper of the calling thread, which is the UI thread in
		// onCreate, so handleMessage can touch views directly.
		handler = new Handler(this);
		vpnServiceManager.addHandler(handler);
		
		this.progressDialog = new ProgressDialog(CertificationActivity.this);
		this.progressDialog.setMessage(getString(R.string.connecting));
	    // The dialog cannot be cancelled and only handleMessage dismisses it, so the screen stays
	    // blocked until the manager posts a result.
	    this.progressDialog.setCancelable(false);		
				
		certification = (EditText)findViewById(R.id.certificate_path1);
		certificate_password = (EditText)findViewById(R.id.certificate_password1);
		back = (ImageButton)findViewById(R.id.cer_back);
		confirm = (Button)findViewById(R.id.yes_cer);
		
		// The cursor stays hidden until the field is tapped (see its click listener below).
		certificate_password.setCursorVisible(false);

		// Mode 0 is the private per-activity preferences file; the empty default means no path has
		// been confirmed before.
		String savedPath = getPreferences(0).getString("CERTIFICATEPATH", "");
		if(!"".equals(savedPath))
			haveCertification = true;
		certification.setText(savedPath);
		certification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any file type may be chosen; the picked Uri comes back through onActivityResult
				// under FILE_SELECT_CODE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*"); 
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				String cetification_title;
				try {
					cetification_title = getString(R.string.select_certificate);	
					startActivityForResult(Intent.createChooser(intent, cetification_title), FILE_SELECT_CODE);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(CertificationActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		certificate_password.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				certificate_password.setCursorVisible(true); 		
			}
		});
		certificate_password.addTextChangedListener(new TextWatcher() {  
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,  
	                int after) { 
	        }    
	        @Override  
	        public void afterTextChanged(Editable s) { 
				// The enable rule, repeated in onActivityResult: a known path plus a non-empty
				// password gives the solid colour and makes the button clickable; otherwise the
				// eight-digit ARGB form adds an alpha byte to the same colour, so the button looks
				// faded.
				if(haveCertification==true
						&& certificate_password.getText().toString()!=null
						&& !certificate_password.getText().toString().equals("")){
					
					confirm.setBackgroundColor(Color.parseColor("#4081C8"));   /*#4081C8*/
					confirm.setClickable(true);
				}
				else{
					confirm.setBackgroundColor(Color.parseColor("#664081C8")); /*#664081C8*/
					confirm.setClickable(false);
				}
	        }  
	    }); 	
		
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String cf =  certification.getText().toString();
				String cp =  certificate_password.getText().toString();
				// The path is saved before authentication is attempted, so it is remembered even
				// if the attempt fails; commit writes synchronously.
				SharedPreferences.Editor editor =getPreferences(0).edit();
				editor.putString("CERTIFICATEPATH", cf);
				editor.commit();
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				// The outcome is posted later to handler and handled in handleMessage.
				vpnServiceManager.authWithCertificationPath(CertificationActivity.this,IP,port,cf, cp,false);
			}
		});
		// This must follow setOnClickListener, because setting a click listener makes a view
		// clickable again. The button therefore starts disabled even when a saved path exists,
		// because the password is still empty.
		confirm.setClickable(false);

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CertificationActivity.this.onBackPressed();
			}
		});		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches this screen's handler so the manager stops posting results to a destroyed
		// activity.
		vpnServiceManager.removeHandler(handler);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored, which leaves the field and button
		// state unchanged.
		if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String pathResult = getPath(this, uri);
			certification.setText(pathResult);
			haveCertification = true;
			if(haveCertification==true
					&& certificate_password.getText().toString()!=null
					&& !certificate_password.getText().toString().equals("")){
				confirm.setBackgroundColor(Color.parseColor("#4081C8"));
				confirm.setClickable(true);
			}
			else{
				confirm.setBackgroundColor(Color.parseColor("#664081C8"));
				confirm.setClickable(false);
			}
		}
	}
	public String getPath(Context context, Uri uri) {

	    if ("content".equalsIgnoreCase(uri.getScheme())) {
	        String[] projection = { "_data" };
	        Cursor cursor = null;

	        try {
	            cursor = context.getContentResolver().query(uri, projection, null, null, null);
	            int column_index = cursor.getColumnIndexOrThrow("_data");
	            if (cursor.moveToFirst()) {
	                return cursor.getString(column_index);
	            }
	        } catch (Exception e) {
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	    else if ("file".equalsIgnoreCase(uri.getScheme())) 
	    {
	        return uri.getPath();
	    }
	    return "";
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			// Every result ends the wait, so the progress dialog is dismissed before the message
			// is even parsed.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// msg.obj must be a JSON string; a non-string object or malformed JSON throws and is
			// only printed at the catch below.
			JSONObject json = new JSONObject((String) msg.obj);
			LogTool.Log(Log.INFO, TAG,"handleMessage-->"+json.toString());
			int result = json.optInt("result");
			String reason = json.optString("reason");

			// These codes use alertDialog1, whose OK button stops the service and returns to
			// login. Unlisted codes use a plain dialog that leaves the user on this screen.
			switch (result) {
			case VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN:
			case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:
			case VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED:
			case VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED:
			case VPNServiceManager.VPN_SERVICE_GET_SA_FAILED:
			case VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM:
				alertDialog1(R.string.tip, reason, R.string.ok);
				break;
			case VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS:
				Intent mainIntent = new Intent(this, MainActivity.class);
				startActivity(mainIntent);
				finish();
				break;
			case VPNServiceManager.AUTHENTICATION_SUCCESS:
				// The screen stays open after authentication; it finishes only when the later
				// CONNECT_SUCCESS message arrives.
				vpnServiceManager.startVPNService(this);
				break;
			default:
				alertDialog(R.string.tip, reason, R.string.ok);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

	private void alertDialog(int title,String message, int ok) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, null)
				.show();
	}
	/**
	 * Not cancellable, so the user can only leave through the OK button, which tears the session
	 * down.
	 */
	private void alertDialog1(int title,String message, int ok) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						vpnServiceManager.stopService(CertificationActivity.this);
						Intent intent = new Intent(CertificationActivity.this, LoginActivity.class);
						startActivity(intent);
						if (!CertificationActivity.this.isFinishing()) {
							CertificationActivity.this.finish();
						}
					}
				})
				.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back always stops the service and goes to LoginActivity, instead of returning to
		// whatever screen came before.
		vpnServiceManager.stopService(this);
		startActivity(new Intent(CertificationActivity.this,
				LoginActivity.class));
		finish();
	}
}
