/*
 * Builds the settings screen as a list with a change-password row, an allow-background row on
 * devices where SystemUtils reports OS type 0, and a version row showing versionName. A row's
 * position picks its action. Change password opens ChangePasswordActivity unless the user info
 * disables it. Allow-background opens a system startup-manager screen chosen by EMUI version.
 * While open, the activity is registered with VPNServiceManager, and any message from the service
 * shows a dialog that leads back to LoginActivity.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.callatec.sslvpn.Utils.SystemUtils;

import org.json.JSONObject;

public class SettingActivity2 extends Activity implements Callback {

    private final static String TAG = "SettingActivity2";

    List<Map<String, Object>> listItems;
    private ListView lv;
    Map<String, Object> item;
    private ImageButton back;
    private VPNServiceManager vpnServiceManager;
    private Handler handler;

    /**
     * This flag decides whether the allow-background row exists, and so which row sits at position
     * 1.
     */
    private boolean isHuaWei = false;
    /**
     * Kept as a field, so it starts at 0 and keeps its last parsed value if a later version string
     * is empty.
     */
    private int emui;
    private String cls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);

        if (handler == null) {
            handler = new Handler(this);
        }
        vpnServiceManager = VPNServiceManager.getVpnServiceManager();
        vpnServiceManager.addHandler(handler);

        back = (ImageButton) findViewById(R.id.setting_back);
        lv = (ListView) findViewById(R.id.setting_listview);
        item = new HashMap<String, Object>();
        listItems = new ArrayList<Map<String, Object>>();

        item = new HashMap<String, Object>();
        item.put("SETTING", getString(R.string.change_password));
        listItems.add(item);

        isHuaWei = SystemUtils.getOSType() == 0;
        if (isHuaWei) {
            item = new HashMap<String, Object>();
            item.put("SETTING", getString(R.string.allow_background_operation));
            listItems.add(item);
        }

        // If the package lookup fails, version stays empty and the row shows the version label
        // followed by " ()".
        String version = "";
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        item = new HashMap<String, Object>();
        item.put("SETTING", getString(R.string.version) + " (" + version + ")");
        listItems.add(item);

        SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.more, new String[]{"SETTING"}, new int[]{R.id.MORE_TITLE});
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions follow the rows added in onCreate. The version row, at 1 or 2, has no
                // action.
                switch (position) {
                    case 0:
                        // A value of 0 means password change is disabled for this user; only a
                        // message is shown.
                        int bg_pwd = VPNServiceManager.getVpnServiceManager().getUserInfo().getEn_chpwd();
                        if (bg_pwd == 0) {
                            alertDialog(R.string.tip, R.string.change_password_disable_chpwd, R.string.ok);
                            return;
                        }
                        Intent intent = new Intent(SettingActivity2.this, ChangePasswordActivity.class);
                        intent.putExtra("CHANGEPASSWORDTYPE", VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_GENERAL);
                        startActivity(intent);

                        break;
                    case 1:
                        // Without the flag, position 1 is the version row, so nothing happens.
                        if (isHuaWei) {
                            // 允许后台运行，启动华为保护
                            String versionInfo = SystemUtils.getOsVersion(0);
                            if (null != versionInfo && !"".equals(versionInfo)) {
                                emui = SystemUtils.getHuaweiEmuiVersion(versionInfo);
                            }

                            // EMUI 8 uses the app-control screen, higher versions use the
                            // startup-manager list, and anything lower, including the default 0,
                            // uses the protect screen.
                            if (emui == 8) {
                                cls = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
                            } else if (emui > 8) {
                                cls = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                            } else {
                                cls = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                            }
                            SystemUtils.goSystemSetting(SettingActivity2.this, "com.huawei.systemmanager", cls);
                        }
                        break;
                }
            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                vpnServiceManager.removeHandler(handler);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is removed here as well as on back, so the service stops posting to a
        // destroyed activity.
        vpnServiceManager.removeHandler(handler);
    }

    /**
     * This overload takes a string resource and only dismisses; the String overload below is the
     * one that leads to login.
     */
    private void alertDialog(int title, int msg, int BUTTON_POSITIVE) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(BUTTON_POSITIVE, null).show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The reply type is ignored, and every result branch that shows a dialog uses the
        // non-cancelable login-redirect dialog. Returning true marks the message handled. A parse
        // or cast failure is printed and ignored.
        try {
            JSONObject jobj = new JSONObject((String) msg.obj);
            LogTool.Log(Log.INFO, TAG, "handleMessage-->" + jobj.toString());

            int result = jobj.optInt("result");
            String reason = jobj.optString("reason");

            switch (result) {
                case VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN:
                    alertDialog(R.string.tip, reason, R.string.ok);
                    break;
                case VPNServiceManager.VPN_SERVICE_TIME_OUT_ERROR:
                case VPNServiceManager.VPN_SERVICE_ONLINT_TIME_OVER:
                    alertDialog(R.string.tip, reason, R.string.ok);
                    break;
                default:
                    if (reason != null) {
                        alertDialog(R.string.tip, reason, R.string.ok);
                    } else {
                        if (!isFinishing()) {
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

    private void alertDialog(int title, String msg, int BUTTON_POSITIVE) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // LoginActivity is started before this screen finishes, so the user lands
                        // on login.
                        Intent intent = new Intent(SettingActivity2.this, LoginActivity.class);

                        startActivity(intent);

                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }).show();
    }
}
