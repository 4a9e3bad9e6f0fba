package com.example.sslvpn_android_client;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog of the update download.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}
}
