package com.example.sslvpn_android_client;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.sslvpn_android_sdk.VPNServiceManager;

/**
 * Sets a new password after find password: the change of ChangePasswordActivity at first login
 * (VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST), with the SMS code that just signed in as the old password.
 */
public class NewPasswordActivity extends ChangePasswordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("CHANGEPASSWORDTYPE", VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST);
		super.onCreate(savedInstanceState);
		EditText oldPasswordView = (EditText) findViewById(R.id.oldpassword);
		oldPasswordView.setText(getIntent().getStringExtra("oldPassword"));
		oldPasswordView.setVisibility(View.GONE);
	}
}
