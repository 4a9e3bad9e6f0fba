package com.example.sslvpn_android_client;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Sets a new password after find password: the change of ChangePasswordActivity at first login
 * (2032), with the SMS code that just signed in as the old password.
 */
public class NewPasswordActivity extends ChangePasswordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("CHANGEPASSWORDTYPE", 2032);
		super.onCreate(savedInstanceState);
		EditText oldPasswordView = (EditText) findViewById(R.id.oldpassword);
		oldPasswordView.setText(getIntent().getStringExtra("oldPassword"));
		oldPasswordView.setVisibility(View.GONE);
	}
}
