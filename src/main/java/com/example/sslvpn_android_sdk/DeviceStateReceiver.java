/*
 * On each broadcast, asks ConnectivityManager for the network of type NETWORK_TYPE_VPN. When that
 * network is connected, it sends VPN_SERVICE_CONNECT_SUCCESS_RECEIVER to the handler given at
 * construction and logs the network info. Any other state sends nothing, so the handler only hears
 * of connections.
 */
package com.example.sslvpn_android_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

public class DeviceStateReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceStateReceiver";
    public final static int NETWORK_TYPE_VPN = 17;
    public Handler mHandler = null;
    public DeviceStateReceiver(Handler handler){
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = connectivityManager.getNetworkInfo(NETWORK_TYPE_VPN);
        // getNetworkInfo returns null when the device has no network of this type, and the null
        // check keeps that case silent.
        if (netWorkInfo != null && netWorkInfo.getState() == NetworkInfo.State.CONNECTED) {
            mHandler.sendEmptyMessage(SSLVPNService.VPN_SERVICE_CONNECT_SUCCESS_RECEIVER);
            LogTool.Log(Log.INFO,TAG,"networkInfo = " + netWorkInfo.toString());
        }
    }
}
