/*
 * Shows a one-row settings list whose only action uploads the app's log and crash log to the VPN
 * server over HTTPS. The server's ip and port come from the launching Intent. A click builds the
 * upload URL and runs UploadLogTask. That task shows a spinner, uploads both files on a background
 * thread and deletes the local files only if both uploads succeed. Either way the activity then
 * finishes.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.callatec.sslvpn.util.HttpsUtil;

public class SettingActivity extends Activity {
    private ListView settingList;
    private SimpleAdapter adapter;
    private List<Map<String, String>> data;
    private Map<String, String> map;

    private Intent intent;
    private static final String TAG = "SettingActivity";
    private VPNApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Log.e(TAG, "onCreate: ");
        application = (VPNApplication) getApplication();
        intent = getIntent();
        Log.e(TAG, "11111");
        settingList = (ListView)findViewById(R.id.lv_setting);
        Log.e(TAG, "22222");
        data = new ArrayList<>();
        // Each map is one list row; the adapter binds its "title" value to item_setting_title.
        map = new HashMap<>();
        map.put("title",getString(R.string.upload_log));
        data.add(map);
        Log.e(TAG, "33333");

        adapter = new SimpleAdapter(
                getApplicationContext(),data, R.layout.item_setting,
                new String[]{"title"},
                new int[]{R.id.item_setting_title});
        Log.e(TAG, "44444");
        settingList.setAdapter(adapter);
        Log.e(TAG, "55555");

        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {

                // These extras use lowercase keys "ip" and "port". If either is missing or empty,
                // the screen closes without uploading.
                String ip = intent.getStringExtra("ip");
                String port = intent.getStringExtra("port");
                if(ip == null || ip.isEmpty() || port == null || port.isEmpty()){
                    finish();
                }else{
                    // The URL is the scheme, ip and port, followed by the fixed path
                    // /virtualRequest/SSLVPN_UPLOAD_LOG.
                    String uploadUrl = String.format("https://%s:%s/virtualRequest/SSLVPN_UPLOAD_LOG", ip, port);
                    UploadLogTask uploadLogTask = new UploadLogTask();
                    uploadLogTask.execute(uploadUrl);
                }
            }
        });
    }

    /**
     * Returns 0 when both uploads finish without throwing and 1 otherwise; onPostExecute acts on
     * that code.
     */
    class UploadLogTask extends AsyncTask<String, Integer, Integer> {

        private StringBuffer appLogFilePath = null;
        private StringBuffer appCrashLogPath = null;
        private ProgressDialog progressDialog;

        public UploadLogTask() {
            // The spinner is built in the constructor, which runs on the UI thread inside the
            // click listener.
            progressDialog = new ProgressDialog(SettingActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.uploading_log));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... strings) {

            // The paths are kept in fields because onPostExecute needs them to delete the same
            // files.
            appLogFilePath = application.getAppLogFilePath();
            appCrashLogPath = application.getAppCrashLogPath();

            int ret = 0;  // 0：成功，1：失败

            String url = strings[0];

            HttpsUtil httpsUtil = new HttpsUtil();

            // Both uploads share one try block, so if the first throws, the second is skipped, the
            // result is 1 and nothing is deleted.
            try {
                httpsUtil.uploadFile(url, appLogFilePath.toString());
                httpsUtil.uploadFile(url, appCrashLogPath.toString());

                ret = Integer.parseInt("0");
            } catch (Exception e) {
                LogTool.printStackTrace(e);
                ret = Integer.parseInt("1");
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Local logs are removed only after both uploads succeed; the return values of
            // delete() are not checked.
            if (result == 0) {
                Toast.makeText(SettingActivity.this, getString(R.string.upload_log_success), Toast.LENGTH_SHORT).show();

                // 删除本地日志
                File appLogFile = new File(appLogFilePath.toString());
                appLogFile.delete();

                File appCrashLogFile = new File(appCrashLogPath.toString());
                appCrashLogFile.delete();

            } else {
                Toast.makeText(SettingActivity.this, getString(R.string.upload_log_failed), Toast.LENGTH_SHORT).show();
            }

            // The screen closes after both success and failure.
            finish();
        }

    }
}
