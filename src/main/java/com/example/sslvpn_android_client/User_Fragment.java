/*
 * Shows the signed-in user's account and group in a list and offers settings and exit buttons.
 * Settings opens SettingActivity2. Exit asks for confirmation, shows a blocking progress dialog,
 * asks VPNServiceManager to stop the service, and starts a once-a-second timer. When the timer
 * finds the service offline, or after about five seconds, it dismisses the dialog, finishes the
 * activity and opens LoginActivity. onDestroy stops the timer and resets the tick count.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.example.sslvpn_android_sdk.UserInfo;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class User_Fragment extends Fragment{
	private ListView lv;
	List<Map<String, Object>> listItems;
	Map<String,Object> item;
	/**
	 * Created up front. stopTimer nulls it, and startTimer makes a new one when it is null.
	 */
	private Timer mTimer = new Timer();
	private TimerTask mTimerTask = null;
	/**
	 * Counts timer ticks since exit was confirmed. At 5 the exit goes ahead even if the service
	 * still reports online. Only stopTimer resets it.
	 */
	private int alertTimerCount = 0;
	private VPNServiceManager vpnserviceManager;
	private Button setting;
	private Button exit;
	private ProgressDialog progressDialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user, container, false);

		lv = (ListView)view.findViewById(R.id.user_listView);
		exit = (Button)view.findViewById(R.id.exit1);
		setting = (Button)view.findViewById(R.id.setting);
		vpnserviceManager = VPNServiceManager.getVpnServiceManager();
		// Shown while waiting for the service to go offline. It is not cancelable, so the screen
		// can't be used mid-exit.
		progressDialog = new ProgressDialog(getActivity());

		progressDialog.setMessage(getString(R.string.exiting));
		progressDialog.setCancelable(false);
		// This new instance is replaced at once by the manager's UserInfo, so the manager supplies
		// both rows.
		UserInfo userInfo=new UserInfo();
		userInfo = vpnserviceManager.getUserInfo();
		listItems = new ArrayList<Map<String, Object>>();
		// Each row is its own map under the single key "MORE_TITLE", which the adapter binds to
		// R.id.MORE_TITLE.
		item = new HashMap<String,Object>();
		item.put("MORE_TITLE",getString(R.string.account)+userInfo.getUsername());
		listItems.add(item);
		item = new HashMap<String,Object>();
		item.put("MORE_TITLE", getString(R.string.user_info_group)+userInfo.getGroup_name());
		listItems.add(item);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems, R.layout.more, new String[]{"MORE_TITLE"}, new int[]{R.id.MORE_TITLE});
		lv.setAdapter(adapter);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.tip).setMessage(R.string.exit_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Guards against a second show() if exit is confirmed again while the
						// dialog is already up.
						if(!progressDialog.isShowing())
                        {
                            progressDialog.show();
                        }
                        vpnserviceManager.stopService(getActivity());
                        // Started after the stop request, so the first check, which runs with no
                        // delay, sees the state after stopService returns.
                        startTimer();
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
		});
		setting.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
            	Intent intent = new Intent(getActivity(),SettingActivity2.class);
				startActivity(intent);
            }
        });
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels pending ticks so the task doesn't finish or relaunch from a destroyed fragment.
		stopTimer();
	}
	private void startTimer()
    {
        if(mTimer == null)
        {
            mTimer = new Timer();
        }

        if(mTimerTask == null)
        {
            mTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the timer thread. The count starts at 0 and is checked before it is
                    // raised, so checks fall at 0, 1, 2, 3, 4 and 5 s, and the sixth check forces
                    // the exit.
                    if(!vpnserviceManager.isOnline() || alertTimerCount==5)
                    {
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }

                        // getActivity() is null once the fragment is detached, so finishing and
                        // relaunching are skipped then. The login screen is started once.
                        Activity activity = getActivity();
                        if(activity!=null)
                        {
                            activity.finish();
                            Intent intent = new Intent(activity,LoginActivity.class);
                            activity.startActivity(intent);
                        }
                        // Stops further runs of this task only. The Timer object stays until
                        // stopTimer cancels it.
                        cancel();
                    }
                    // Still runs on the final tick, after cancel().
                    alertTimerCount++;
                }
            };
        }

        // schedule with delay 0 and period 1000 runs the task at once, then 1000 ms after each
        // run.
        if(mTimer != null && mTimerTask != null )
            mTimer.schedule(mTimerTask, 0, 1000);
    }
	/**
	 * Cancels the task and the timer, nulls both and resets the count, so a later startTimer
	 * begins from zero.
	 */
	private void stopTimer(){

        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        alertTimerCount=0;
    }
}
