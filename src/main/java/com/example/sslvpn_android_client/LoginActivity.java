/*
 * Runs the login screen of the VPN client: it restores saved connection fields from
 * SharedPreferences, checks the address and credentials, and starts sign-in through the shared
 * VPNServiceManager. A login click saves the form, runs attemptLogin to split the address into mIP
 * and mPort, then starts a worker thread. That thread fetches an update JSON from the server and
 * posts NEED_UPDATE, NOT_NEED_UPDATE or an IO error to the static handler. handleMessage either
 * offers a download through DownloadTask and installation, or asks for VPN consent, after which
 * onActivityResult calls authWithAccount or authWithCertificationPath according to
 * flagLocalOrCertificate. Later JSON replies from the manager reach the same handler and lead to
 * the main screen, a password change, an SMS or certificate step, or an error dialog.
 */
package com.example.sslvpn_android_client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.example.sslvpn_android_sdk.FakeX509TrustManager;
import com.example.sslvpn_android_sdk.LogTool;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.callatec.sslvpn.Utils.HttpUtils;
import net.callatec.sslvpn.Utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for three roles: onClick serves only the login button,
 * handleMessage receives both manager replies and update-check results, and onCheckedChanged
 * serves the two login-type radio buttons.
 */
public class LoginActivity extends Activity implements OnClickListener,
        Handler.Callback, OnCheckedChangeListener {
    //常量
    private static final String TAG = "LoginActivity";

    /**
     * Passed to requestPermissions in getExternalStorageAuto; onRequestPermissionsResult compares
     * against the literal 1, which equals this value.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * updateRunnable sends these two codes as empty messages; they are handled in the branch of
     * handleMessage for messages with no obj.
     */
    private static final int NEED_UPDATE = 10001;
    private static final int NOT_NEED_UPDATE = 10002;
    //界面控件
    private EditText mIPView;
    private EditText mUserNameView;
    private EditText mPasswordView;
    private EditText mCertificatePathView;
    private EditText mCertificatePasswordView;
    private TextView versionTextView;
    private Button bLogin;
    private TextView findPw;    //找回密码
    private ImageButton settingBtn;    //设置按钮
    //自定义对象
    private Update update;
    /**
     * One shared manager instance. The handler is added in onCreate and again on every login
     * click, and removed in onDestroy or just before handing off to the find-password, SMS or
     * certificate screens.
     */
    public VPNServiceManager vpnServiceManager;
    /**
     * Static so updateRunnable can post to it from its worker thread. It is created in onCreate on
     * the main thread, so handleMessage runs there and may touch views.
     */
    public static Handler handler;
    private ProgressDialog progressDialog;
    private RadioButton mLocal;
    private RadioButton mCertificate;
    private CheckBox cSaveCfg;

    //变量
    private String mIP;
    /**
     * Kept as text and parsed with Integer.parseInt only when account login starts. When the
     * address has no colon it is set to "443"; attemptLogin does not reset it, so an empty address
     * field leaves the previous value.
     */
    private String mPort;
    private String mUserName;
    private String mPassword;
    private String mCertificatePath;
    private String mCertificatePassword;

    /**
     * 标记是本地登录还是证书登录
     */
    private boolean flagLocalOrCertificate;

    private Context mContext;
    /**
     * Only built when the manager is already online; the runnable below reads it to open
     * MainActivity.
     */
    private Intent displayMsgIntent;
    public String message;
    /**
     * Request codes for onActivityResult: 0 for the VPN consent screen, 1 for the certificate file
     * picker.
     */
    private final int REQUEST_ACCESS = 0;
    private final int FILE_SELECT_CODE = 1;
    /**
     * Name of the preferences file used by every read and write here. Keys used: IP, port, u_name,
     * pwd, certificate_path, certificate_password, is_checked and isFirstRun.
     */
    private String cfgFileName = "com.example.sslvpn_android_activity.LoginActivity";
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    //获取SD卡读写权限
    public static boolean checkStoragePermissions(Activity activity) {
        //Check if we have read or write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returns true only when write-storage permission is granted; any other result returns
        // false.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;

        LogTool.flag = true;
        // 创建欲填充的更新项目的对像
        update = new Update();
        // If the package lookup fails, the exception is only logged and the version label keeps
        // its text from the layout.
        try {
            // 获得当前程序的版本信息
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            versionTextView = (TextView) findViewById(R.id.version_login);
            versionTextView.setText(getString(R.string.title_activity_login)
                    + "   " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogTool.printStackTrace(e);
        }

        // 获取管理者
        vpnServiceManager = VPNServiceManager.getVpnServiceManager();
        // 创建Handler，获取从底层传来的消息
        handler = new Handler(this);
        // Registered before the online check, so manager replies reach handleMessage from this
        // point on.
        vpnServiceManager.addHandler(handler);

        // With an active session the form is skipped. MainActivity is started from a separate
        // thread through runnable, and this activity finishes. The early return leaves every view
        // field unset, so no later code in onCreate may run in this case.
        if (vpnServiceManager.isOnline()) {
            displayMsgIntent = new Intent(this, MainActivity.class);
            new Thread(runnable, "SSLVPNDISPThread").start();
            finish();
            return;
        }


        mIPView = (EditText) findViewById(R.id.ip);
        mUserNameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);
        mCertificatePathView = (EditText) findViewById(R.id.certificate_path);
        mCertificatePasswordView = (EditText) findViewById(R.id.certificate_password);
        bLogin = (Button) findViewById(R.id.sign_in_button);
        cSaveCfg = (CheckBox) findViewById(R.id.c_save_cfg);
        settingBtn = (ImageButton) findViewById(R.id.btn_setting);
        findPw = (TextView) findViewById(R.id.find_pw_button);

        SharedPreferences sharedPreferences = getSharedPreferences(cfgFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Saved passwords are only restored when the save box was ticked at the last login;
        // otherwise both password fields start empty.
        final boolean isChecked = sharedPreferences.getBoolean("is_checked", false);
        String IP = sharedPreferences.getString("IP", "");
        String port = sharedPreferences.getString("port", "");
        String u_name = sharedPreferences.getString("u_name", "");
        String pwd = "";
        String certificate_path = sharedPreferences.getString("certificate_path", "");
        String certificate_password = "";
        if (isChecked) {
            pwd = sharedPreferences.getString("pwd", "");
            certificate_password = sharedPreferences.getString("certificate_password", "");
            if (!TextUtils.isEmpty(port)) {
                String http = "";
                if (IP.contains("https://")) {
                    http = IP.substring(8, IP.length());
                }
                //存在：需要对IP进行处理
                if (http.contains(":") || TextUtils.isEmpty(IP)) {
                    //不处理
                } else {
                    //添加端口号
                    IP = IP + ":" + port;
                }
                editor.remove("port");
                editor.putString("IP", IP);
                editor.commit();
            }
        }


        mIPView.setText(IP);
        mUserNameView.setText(u_name);
        mPasswordView.setText(pwd);
        mCertificatePathView.setText(certificate_path);
        mCertificatePasswordView.setText(certificate_password);
        cSaveCfg.setChecked(isChecked);

        //增加设置按钮,点击进入setting容器
        settingBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splits the address the same way attemptLogin does, but does not cut off a path.
                // When the field is empty, mIP and mPort keep their earlier values, which may
                // still be null, and are sent as extras anyway.
                String ip = mIPView.getText().toString().trim();
                Log.e(TAG, "onClick: ip: " + ip);
                if (!TextUtils.isEmpty(ip)) {
                    //检查http字符串是否存在，如果存在需要去掉
                    String http = "";
                    if (ip.contains("https://")) {
                        http = ip.substring(8, ip.length());
                    } else {
                        http = ip;
                    }
                    // The split uses the last colon, so "host:8443" gives mIP "host" and mPort
                    // "8443".
                    if (http.contains(":")) {
                        mIP = http.substring(0, http.lastIndexOf(":"));
                        mPort = http.substring(http.lastIndexOf(":") + 1, http.length());
                    } else {
                        mIP = http;
                        //传递给setting界面一个port号
                        mPort = "443";
                    }
                }

                Intent settingIntent = new Intent();
                settingIntent.putExtra("ip", mIP);
                settingIntent.putExtra("port", mPort);
                settingIntent.setClass(getApplicationContext(), SettingActivity.class);
                startActivity(settingIntent);
            }
        });

        // 登陆按钮点击事件
        bLogin.setOnClickListener(this);

        // Not cancelable. It stays up during the update check and authentication, and every branch
        // of handleMessage that ends the flow dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.setCancelable(false);

        //选择证书路径的点击事件
        mCertificatePathView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any MIME type, openable files only. The chosen Uri comes back to
                // onActivityResult under FILE_SELECT_CODE and is turned into a path by getPath.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");//设置类型，这里设置为全部
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    String title = getString(R.string.select_certificate);
                    startActivityForResult(Intent.createChooser(intent, title), FILE_SELECT_CODE);
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app can handle the chooser intent.
                    Toast.makeText(LoginActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }

            }
        });
        //找回密码点击事件
        findPw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // On a non-empty address, saves the address and user name, passes the trimmed
                // address as the URL extra, and unregisters the handler before finishing, so later
                // manager replies no longer arrive here.
                String ip = mIPView.getText().toString().trim();
                // 特殊情况一：IP为空
                if (!TextUtils.isEmpty(ip)) {
                    SharedPreferences.Editor editor = getSharedPreferences(cfgFileName, Context.MODE_PRIVATE).edit();
                    editor.putString("IP", mIPView.getText().toString());
                    editor.putString("u_name", mUserNameView.getText().toString());
                    editor.commit();
                    Intent mIntent = new Intent(LoginActivity.this, FindPasswordActivity.class);
                    //将IP地址传递到下级activity中
                    mIntent.putExtra("URL", ip);
                    startActivity(mIntent);
                    vpnServiceManager.removeHandler(handler);
                    finish();
                } else {
                    if (TextUtils.isEmpty(ip)) {
                        mIPView.setError(getString(R.string.error_field_required));
                    } else {
                        mIPView.setError(getString(R.string.check_address));
                    }
                    mIPView.requestFocus();
                }
            }
        });

        mLocal = (RadioButton) findViewById(R.id.local_login);
        mCertificate = (RadioButton) findViewById(R.id.certificate_login);

        // The listeners are attached before setChecked, so the initial selection goes through
        // onCheckedChanged whenever it changes the button state. That sets flagLocalOrCertificate
        // and the row visibility.
        mLocal.setOnCheckedChangeListener(this);
        mCertificate.setOnCheckedChangeListener(this);
        mLocal.setChecked(true);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the screen becomes visible. It either starts the permission request flow
        // or goes on to the one-time background guide.
        if (!checkStoragePermissions(this)) {
            getExternalStorageAuto();
        } else {
            setRunInBackground();
        }
    }


    /**
     * 申请权限结果返回的回调函数
     *
     * @param requestCode  请求码，添加一个请求唯一的requestCode
     * @param permissions  请求权限得到的结果，可传递多个权限
     * @param grantResults 权限的授予结果，授予或者未授予
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial opens the dialog that points to the app settings page; a grant goes on to
        // setRunInBackground.
        if (requestCode == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getExternalStorageSystem();
            } else {
                setRunInBackground();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 第一次无法获取到存储权限时，向系统申请
     */
    public void getExternalStorageAuto() {
        // The dialog cannot be dismissed, and its only button starts the system permission
        // request; the answer arrives in onRequestPermissionsResult.
        new AlertDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_request_permissions)
                .setCancelable(false)
                .setPositiveButton(R.string.request_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                    }
                }).show();
    }

    /**
     * 当第二次内存读取权限申请失败后，告诉用户手动打开读取权限
     */
    public void getExternalStorageSystem() {
        // The positive button opens the app's details page in system settings through SystemUtils.
        // The negative button sends the user to the home screen without finishing this activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_request_permissions_fail)
                .setCancelable(false)
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {//设置跳转
                        SystemUtils.goAppDetailsSetting(mContext, "com.android.settings", "com.android.settings.applications.InstalledAppDetails", getPackageName());
                    }
                })
                .setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.addCategory(Intent.CATEGORY_HOME);
                        LoginActivity.this.startActivity(home);
                    }
                })
                .show();
    }

    // 华为平台保活引导
    private int emui;
    /**
     * Both fields are held outside the method because the anonymous click listener reads the
     * parsed version and writes the component name when it runs.
     */
    private String cls;

    public void setRunInBackground() {
        // isFirstRun is cleared on the first call, whatever the OS type. The guide dialog can
        // therefore appear at most once for a given preferences file, and only when
        // SystemUtils.getOSType() returns 0 and a non-empty OS version string is found.
        SharedPreferences sharedPreferences = getSharedPreferences(cfgFileName, Context.MODE_PRIVATE);
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstRun", false);
        editor.commit();
        if (isFirstRun && SystemUtils.getOSType() == 0) {//判断HuaWei的平台并且判断是否是第一次启动软件，如果检测到是第一次启动，那么弹出一个窗口，告诉用户去设置中进行保活
            String versionName = SystemUtils.getOsVersion(0);
            if (versionName == null || "".equals(versionName)) {

            } else {
                emui = SystemUtils.getHuaweiEmuiVersion(versionName);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.huawei_tips)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Picks the settings component from the version parsed by
                                // getHuaweiEmuiVersion: 8 gives the first name, anything above 8
                                // the second, and anything below 8 the third.
                                if (emui == 8) {
                                    cls = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
                                } else if (emui > 8) {
                                    cls = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                                } else {
                                    cls = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                                }
                                SystemUtils.goSystemSetting(LoginActivity.this, "com.huawei.systemmanager", cls);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        }
    }

    /**
     * 警示框 int类型
     */
    private void alertDialog(int title_id, int message_id, int button_id) {
        // One-button alert for resource ids; the button just closes the dialog.
        new AlertDialog.Builder(this).setTitle(title_id).setMessage(message_id)
                .setPositiveButton(button_id, null).show();
    }

    /**
     * 警示框 String字符类型
     */
    private void alertDialog(int title_id, String message_string, int button_id) {
        // Same alert, but the message is a plain string, used for the server's reason text.
        new AlertDialog.Builder(this).setTitle(title_id).setMessage(message_string)
                .setPositiveButton(button_id, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // The handler is added again because other paths may have removed it. The form is saved
        // before validation, so even a failed attempt keeps the typed fields. Passwords are stored
        // only when the save box is ticked; otherwise they are overwritten with empty strings.
        vpnServiceManager.addHandler(handler);
        SharedPreferences.Editor editor = getSharedPreferences(cfgFileName, Context.MODE_PRIVATE).edit();
        editor.putString("IP", mIPView.getText().toString());
        editor.putString("u_name", mUserNameView.getText().toString());
        editor.putString("certificate_path", mCertificatePathView.getText().toString());
        editor.putBoolean("is_checked", cSaveCfg.isChecked());
        if (cSaveCfg.isChecked()) {
            editor.putString("pwd", mPasswordView.getText().toString());
            editor.putString("certificate_password", mCertificatePasswordView.getText().toString());
        } else {
            editor.putString("pwd", "");
            editor.putString("certificate_password", "");
        }
        editor.commit();

        // attemptLogin also fills mIP, mPort and the credential fields that the later steps read.
        if (attemptLogin() == false) {
            return;
        }
        // 开启判断软件更新的线程
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Each valid click starts a new update-check thread.
        new Thread(updateRunnable).start();
    }

    /**
     * VPN授权或选择证书路径返回的时候的回调函数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reached either from the consent screen or by a direct call from handleMessage when
        // consent was already given. In that case data is null, which this branch does not read.
        if (requestCode == REQUEST_ACCESS && resultCode == RESULT_OK) {
            try {
                //判断是本地密码登录还是证书登录
                if (flagLocalOrCertificate) {
                    vpnServiceManager.isFindpassword = false;
                    // Account login needs a numeric port. A non-numeric mPort throws
                    // NumberFormatException, which is only logged; the progress dialog is not
                    // shown again and no message appears.
                    vpnServiceManager.authWithAccount(this, mIP, Integer.parseInt(mPort), mUserName, mPassword);
                } else {
                    // Certificate login passes the port as text, so no number parsing happens on
                    // this path.
                    vpnServiceManager.authWithCertificationPath(this, mIP, mPort, mCertificatePath, mCertificatePassword, true);
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (NumberFormatException nfe) {
                LogTool.Log(Log.INFO, TAG, "端口号出错");
            }
        } else if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            //如果是选择证书完成的操作，那么将证书的路径在mCertificatePathView中显示出来
            String path = getPath(this, data.getData());
            mCertificatePathView.setText(path);
        }
    }

    // 登陆
    public boolean attemptLogin() {

        // Reset errors.
        mIPView.setError(null);
        mUserNameView.setError(null);
        mPasswordView.setError(null);
        mCertificatePathView.setError(null);
        mCertificatePasswordView.setError(null);

        // Store values at the time of the login attempt.
        String ip = mIPView.getText().toString().trim();
        // mIP is cleared first, so an empty or unparsable address leaves it empty and produces the
        // required-field error below. Any exception while splitting is swallowed for the same
        // reason.
        mIP = "";
        try {
            if (!TextUtils.isEmpty(ip)) {
                //检查http字符串是否存在，如果存在需要去掉
                String http = "";
                if (ip.contains("https://")) {
                    http = ip.substring(8, ip.length());
                } else {
                    http = ip;
                }
                //http有子节，比如：http+"/test".需要格局/进行截取
                if (http.contains("/")) {
                    http = http.substring(0, http.indexOf('/'));
                }
                if (http.contains(":")) {
                    mIP = http.substring(0, http.lastIndexOf(":"));
                    mPort = http.substring(http.lastIndexOf(":") + 1, http.length());
                } else {
                    mIP = http;
                    mPort = "443";
                }
            }
        } catch (Exception e) {
        }

        mUserName = mUserNameView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mCertificatePath = mCertificatePathView.getText().toString();
        mCertificatePassword = mCertificatePasswordView.getText().toString();

        // Each failed check overwrites focusView, so the last failure wins. An address error takes
        // focus over any credential error. In local mode the user name wins over the password; in
        // certificate mode the path wins over the certificate password.
        boolean cancel = false;
        View focusView = null;
        // Check for a valid user name.
        if (flagLocalOrCertificate) {
            // 特殊情况二：用户密码为空
            if (TextUtils.isEmpty(mPassword)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }
            // 特殊情况三：用户名为空
            if (TextUtils.isEmpty(mUserName)) {
                mUserNameView.setError(getString(R.string.error_field_required));
                focusView = mUserNameView;
                cancel = true;
            }
        } else {
            //特殊情况四:证书密码为空
            if (TextUtils.isEmpty(mCertificatePassword)) {
                mCertificatePasswordView.setError(getString(R.string.error_field_required));
                focusView = mCertificatePasswordView;
                cancel = true;
            }
            if (TextUtils.isEmpty(mCertificatePath)) {
                mCertificatePathView.setError(getString(R.string.error_field_required));
                focusView = mCertificatePathView;
                cancel = true;
            }
        }
        // 特殊情况一：IP为空
        if (TextUtils.isEmpty(mIP)) {
            mIPView.setError(getString(R.string.error_field_required));
            focusView = mIPView;
            cancel = true;
        } else if (!(TextUtils.isEmpty(mPort))) {
            if (!checkPort(mPort)) {
                mIPView.setError(getString(R.string.error_invalid_port));
                focusView = mIPView;
                cancel = true;
            }
        }

        // focusView is never null here, because every branch that sets cancel also sets focusView.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    // 端口号是否在1-65534之间，非数字时不拦截
    private boolean checkPort(String port) {
        try {
            // Examples: "0" and "65535" return false, "443" returns true, and "abc" throws
            // NumberFormatException, which returns true.
            if ((Integer.valueOf(port) < 1) || (Integer.valueOf(port) >= 65535)) {
                return false;
            }
        } catch (NumberFormatException e) {
            return true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the handler stops the shared manager from delivering replies to a destroyed
        // activity.
        vpnServiceManager.removeHandler(handler);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TableRow tableRow30 = (TableRow) findViewById(R.id.tableRow30);
        TableRow tableRow40 = (TableRow) findViewById(R.id.tableRow40);
        TableRow tableRow31 = (TableRow) findViewById(R.id.tableRow31);
        TableRow tableRow41 = (TableRow) findViewById(R.id.tableRow41);
        TableRow tableRow6 = (TableRow) findViewById(R.id.tableRow6);
        // Only the newly checked button acts. Local login shows rows 30, 40 and 6 and hides 31 and
        // 41; certificate login does the reverse. The flag set here decides both the fields
        // checked in attemptLogin and the auth call made in onActivityResult.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.local_login:
                    tableRow30.setVisibility(View.VISIBLE);
                    tableRow40.setVisibility(View.VISIBLE);
                    tableRow31.setVisibility(View.GONE);
                    tableRow41.setVisibility(View.GONE);
                    tableRow6.setVisibility(View.VISIBLE);
                    flagLocalOrCertificate = true;
                    break;
                case R.id.certificate_login:
                    tableRow30.setVisibility(View.GONE);
                    tableRow40.setVisibility(View.GONE);
                    tableRow31.setVisibility(View.VISIBLE);
                    tableRow41.setVisibility(View.VISIBLE);
                    tableRow6.setVisibility(View.GONE);
                    flagLocalOrCertificate = false;
                    break;
            }
        }
    }

    /**
     * 根据Uri获取文件路径，获取失败时返回空字符串
     */
    public String getPath(Context context, Uri uri) {

        // For content Uris, the "_data" column is queried. A null cursor, a missing column or any
        // other failure is caught, and the method falls through to return "". The finally block
        // closes the cursor on every path.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File Uris already carry the path; any other scheme returns "".
            return uri.getPath();
        }

        return "";
    }

    @Override
    public boolean handleMessage(Message message) {
        // Two kinds of message arrive. Manager replies carry a JSON string in obj with type,
        // result and reason. Update-check results from updateRunnable have no obj and use only
        // what.
        JSONObject obj = null;
        try {
            if (message.obj != null) {
                obj = new JSONObject((String) message.obj);
                LogTool.Log(Log.INFO, TAG, "handleMessage-->" + obj.toString());
                int type = obj.getInt("type");
                int result = obj.getInt("result");
                String reason = obj.getString("reason");

                //认证结果处理
                if (type == VPNServiceManager.REPLY_START_VPN_SERVICE) {//处理认证结果
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    switch (result) {
                        case VPNServiceManager.VPN_SERVICE_CON_FAIL://用户的vpn策略为拒绝
                            alertDialog(R.string.tip, R.string.con_fail, R.string.ok);
                            break;
                        case VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS://认证成功:登录到主页面
                            Intent mainIntent = new Intent(this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                        case VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED://拉取TAP设备信息失败
                            alertDialog(R.string.tip, R.string.get_tap_info_failed, R.string.ok);
                            break;
                        case VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED://拉取资源信息失败
                            alertDialog(R.string.tip, R.string.get_res_failed, R.string.ok);
                            break;
                        case VPNServiceManager.VPN_SERVICE_GET_SA_FAILED://获取接管路由失败
                            alertDialog(R.string.tip, R.string.get_sa_failed, R.string.ok);
                            break;
                        case VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM://重启系统
                            alertDialog(R.string.tip, R.string.restart_seytem, R.string.ok);
                            break;
                        case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:// 网络异常
                            alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);
                            break;
                        default:
                            break;
                    }
                } else {
                    // getInt throws JSONException when nextAuthentication is missing; the outer
                    // catch only prints it, so no dialog change happens for that message.
                    int nextAuthentication = obj.getInt("nextAuthentication");
                    //不等于零，即需二次认证
                    switch (result) {
                        case VPNServiceManager.NEXT_AUTHENTICATION_CHANGE_PWD://修改密码
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent change = new Intent(this, ChangePasswordActivity.class);
                            change.putExtra("CHANGEPASSWORDTYPE", VPNServiceManager.VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST);
                            startActivity(change);
                            finish();
                            break;
                        case VPNServiceManager.VPN_SERVICE_KICK_USER://用户被踢
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.tip)
                                    .setMessage(R.string.kick_user)
                                    .setPositiveButton(R.string.kick_out,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Asks the manager to end the other session; nothing
                                                    // else here reacts until the manager's next reply
                                                    // arrives.
                                                    vpnServiceManager.kickOutCurrentUser(LoginActivity.this);
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel, null).show();
                            break;
                        case VPNServiceManager.AUTHENTICATION_SUCCESS://非首次认证
                            switch (nextAuthentication) {
                                // The progress dialog is left showing on purpose; the
                                // REPLY_START_VPN_SERVICE message that follows dismisses it.
                                case VPNServiceManager.AUTHENTICATION_FINISH://下一步到主页面呢
                                    // 真正走到这步的时候，一定是登录成功的时候了。
                                    vpnServiceManager.startVPNService(this);
                                    break;
                                case VPNServiceManager.NEXT_AUTHENTICATION_SMS://短信
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    // The next step receives the parsed host and port. The handler
                                    // is removed before finishing, so the manager's later replies
                                    // go to that screen instead of this one.
                                    Intent smsIntent = new Intent(this, SMSActivity.class);
                                    smsIntent.putExtra("IP", mIP);
                                    smsIntent.putExtra("Port", mPort);
                                    startActivity(smsIntent);
                                    vpnServiceManager.removeHandler(handler);
                                    finish();
                                    break;
                                case VPNServiceManager.NEXT_AUTHENTICATION_CERTIFICATION://证书认证
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Intent certificiateIntent = new Intent(this, CertificationActivity.class);
                                    certificiateIntent.putExtra("IP", mIP);
                                    certificiateIntent.putExtra("Port", mPort);
                                    startActivity(certificiateIntent);
                                    vpnServiceManager.removeHandler(handler);
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Any other result shows the server's reason text.
                        default://认证失败 返回reason
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            alertDialog(R.string.tip, reason, R.string.ok);
                            break;
                    }
                }
            } else {
                // 不带数据的消息：更新检查结果及网络错误
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Update-check results arrive here; the dialog is dismissed first, whatever the
                // code.
                if (message.what == VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR) {
                    alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);
                } else if (message.what == NOT_NEED_UPDATE) {
                    // VpnService.prepare returns null when consent is already granted; the login
                    // then goes on through a direct call to onActivityResult with REQUEST_ACCESS
                    // and RESULT_OK.
                    Intent intent = VpnService.prepare(this);
                    if (intent != null) {
                        startActivityForResult(intent, REQUEST_ACCESS);
                    } else {
                        onActivityResult(REQUEST_ACCESS, RESULT_OK, null);
                    }
                } else if (message.what == NEED_UPDATE) {
                    // Only the update button acts. Closing the dialog another way does not start
                    // the VPN consent step.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.tip)
                            .setMessage(R.string.update_string)
                            .setPositiveButton(R.string.update,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // update's URL was filled by updateRunnable from the
                                            // server JSON before NEED_UPDATE was sent.
                                            downloadtask = new DownloadTask();
                                            downloadtask.execute(update.getURL());
                                        }
                                    }).show();
                } else if (message.what == IP_ERROR_FLAG) {
                    alertDialog(R.string.tip, R.string.connect_ioerror, R.string.ok);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    // 检查是否需要更新线程
    private int IP_ERROR_FLAG = 10003;

    /**
     * Runs on a worker thread. It fetches the update JSON from the server just entered, fills
     * update, and reports back to the main thread by message only. Any exception, including
     * network and JSON errors, becomes VPN_SERVICE_CONNECT_IOERROR.
     */
    Runnable updateRunnable = new Runnable() {
        public void run() {
            try {
                FakeX509TrustManager.allowAllSSL();
                String serverUrl = "https://" + mIP + ":" + mPort
                        + "/sslvpn/pub/sslvpn_client_update.json";
                URL url = new URL(serverUrl);
                // 通过远程url连接对象打开连接
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // 设置连接超时时间（单位毫秒）
                urlConnection.setConnectTimeout(30 * 1000);
                // 设置读数据超时时间（单位毫秒）
                urlConnection.setReadTimeout(30 * 1000);
                // 服务器返回的数据
                if (urlConnection.getResponseCode() == 200) {
                    // 取得inputStream，并进行读取
                    BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(input));
                    StringBuffer jString = new StringBuffer();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Each line is prefixed with a newline; JSONObject skips the leading
                        // whitespace when parsing.
                        jString.append("\n").append(line);
                    }
                    reader.close();
                    JSONObject jsonObject = new JSONObject(jString.toString());
                    // The Android object must contain every key read here, and a nested WEB_MAIN
                    // object with Host and URL; a missing key throws and ends in the IO error
                    // message.
                    JSONObject androidJSONObject = jsonObject.getJSONObject("Android");
                    update.setVersionName(androidJSONObject.getString("VersionName"));
                    update.setVersionCode(androidJSONObject.getString("VersionCode"));
                    update.setURL(androidJSONObject.getString("URL"));
                    update.setDescribe(androidJSONObject.getString("Describe"));
                    update.setDescribe_zh(androidJSONObject.getString("Describe_zh"));
                    JSONObject object = androidJSONObject.getJSONObject("WEB_MAIN");
                    update.getWebMain().setHost(object.getString("Host"));
                    update.getWebMain().setURL(object.getString("URL"));
                }
                urlConnection.disconnect();
                // 获得当前程序的版本信息
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

                // Version names are compared as exact strings, so any difference, whether older or
                // newer, counts as needing an update.
                if (update.getVersionName().equals(packageInfo.versionName)) {
                    handler.sendEmptyMessage(NOT_NEED_UPDATE);
                } else {
                    handler.sendEmptyMessage(NEED_UPDATE);
                }

            } catch (Exception e) {
                LogTool.printStackTrace(e);
                handler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
            }
        }
    };

    // 已在线时直接跳转到主页面
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Started from a thread while the activity is finishing. CLEAR_TOP reuses an existing
            // MainActivity instance in the task and clears the activities above it.
            displayMsgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(displayMsgIntent);
        }
    };
    /**
     * State shared between DownloadTask and installation. httputils keeps the downloaded file that
     * installation hands to the installer.
     */
    private MyProgressDialog mprogressDialog;
    private DownloadTask downloadtask;
    private HttpUtils httputils;

    /**
     * onPreExecute shows a horizontal 0 to 100 bar on the main thread. doInBackground downloads
     * the update URL through HttpUtils and forwards its progress with publishProgress.
     * onPostExecute installs or shows a toast depending on the returned code.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {

        public DownloadTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mprogressDialog = new MyProgressDialog(LoginActivity.this);
            mprogressDialog.setCancelable(false);
            mprogressDialog.setTitle(R.string.isdownloading);
            mprogressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mprogressDialog.setMax(100);
            mprogressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            httputils = new HttpUtils();

            // params[0] is the single URL passed to execute. The listener's own pre and post
            // callbacks do nothing, because the task's methods already handle the dialog.
            return httputils.doGet(mContext, params[0], null, null, new HttpUtils.HttpUtilListener() {

                // 将需要更新的值传入进度条中，并对页面进行更新
                @Override
                public void onProgressUpdate(int progress) {
                    publishProgress(progress);
                }

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(int fileLength) {

                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Applies the latest value reported by HttpUtils to the bar, whose maximum is 100.
            mprogressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mprogressDialog.dismiss();
            // Only a doGet result of 20000 leads to installation; any other value shows the
            // update_failed toast.
            if (20000 == result) {
                installation();
            } else {
                Toast.makeText(getApplicationContext()
                        , getString(R.string.update_failed),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 调用系统安装界面执行安装过程
     */
    private void installation() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24, file Uris cannot be handed to another app, so a FileProvider content Uri
        // with a read grant is used. Older versions pass the file Uri directly. Both use the
        // package-archive MIME type that the system installer handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.example.sslvpn_android_client.fileprovider", httputils.downloadFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(httputils.downloadFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

}
