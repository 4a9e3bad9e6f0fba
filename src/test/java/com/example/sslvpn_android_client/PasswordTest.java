package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.UserInfo;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import gateway.Gateway;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Forced password change, find password and log upload. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        grantStorage();
        gateway = gateway();
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
    }

    private String change(ChangePasswordActivity screen, String old, String first, String second) {
        type(screen, R.id.oldpassword, old);
        type(screen, R.id.newpassword, first);
        type(screen, R.id.confirmpassword, second);
        screen.findViewById(R.id.change_password_ok).performClick();
        return message(waitForDialog());
    }

    private void waitForUserInfo(String name) {
        waitFor(() -> VPNServiceManager.getVpnServiceManager().getUserInfo() != null
                && name.equals(VPNServiceManager.getVpnServiceManager().getUserInfo().getUsername()));
    }

    /** The change succeeded: OK ends the session and returns to the login screen. */
    private void confirmSuccessAndReturnToLogin(ChangePasswordActivity screen) {
        AlertDialog done = waitForDialog();
        assertEquals(screen.getString(R.string.change_password_success), message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStartedActivity(screen).getComponent().getClassName());
        waitFor(screen::isDestroyed);
    }

    @Test
    public void forcedChangeAtFirstLoginKeepsToTheRulesAndTakesTheNewPassword() {
        LoginActivity login = login(address(), "dave", "dave1234");
        consentToVpn(login);
        Intent next = waitForStartedActivity(login);
        assertEquals(2032, next.getIntExtra("CHANGEPASSWORDTYPE", 0));
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, next);
        waitForUserInfo("dave");
        assertEquals(screen.getString(R.string.password_not_consistent), change(screen, "dave1234", "Abcdefgh1", "Abcdefgh2"));
        assertEquals(screen.getString(R.string.password_not_null), change(screen, "", "Abcdefgh1", "Abcdefgh1"));
        assertEquals(screen.getString(R.string.password_unmodified), change(screen, "dave1234", "dave1234", "dave1234"));
        assertEquals(screen.getString(R.string.password_illegal_characters), change(screen, "dave1234", "a b", "a b"));
        assertEquals(screen.getString(R.string.new_password_request_2), change(screen, "dave1234", "short", "short"));
        assertEquals(screen.getString(R.string.change_password_fail), change(screen, "wrongold", "Newpass12", "Newpass12"));
        type(screen, R.id.oldpassword, "dave1234");
        type(screen, R.id.newpassword, "Newpass12");
        type(screen, R.id.confirmpassword, "Newpass12");
        screen.findViewById(R.id.change_password_ok).performClick();
        confirmSuccessAndReturnToLogin(screen);

        consentToVpn(login(address(), "dave", "dave1234"));
        assertEquals("Wrong Username or Password!", message(waitForDialog()));
        consentToVpn(login(address(), "dave", "Newpass12"));
        assertEquals(SSLVPNService.class.getName(), waitForStartedService().getComponent().getClassName());
    }

    @Test
    public void changePasswordRulesFollowThePasswordLevel() {
        VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
        List<Integer> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what));
        UserInfo user = new UserInfo();
        user.setUsername("dave");
        manager.setUserInfo(user);
        String[][] cases = {{"0", "3", "2031", "Anything1", "2029"}, {"1", "3", "2031", "abcdefghijklmnopq", "2025"},
                {"1", "2", "2031", "xxdavexx12", "2027"}, {"1", "2", "2031", "1234567", "2027"},
                {"1", "1", "2031", "abcdefgh12", "2028"}, {"1", "1", "2031", "ABCDEFGH12", "2028"},
                {"0", "1", "2032", "Abc12", "2028"}};
        for (String[] c : cases) {
            user.setEn_chpwd(Integer.parseInt(c[0]));
            user.setPassword_level(Integer.parseInt(c[1]));
            manager.changePassword(RuntimeEnvironment.getApplication(), "old", c[3], Integer.parseInt(c[2]), handler);
            waitFor(() -> !answers.isEmpty());
            assertEquals(c[3], Integer.parseInt(c[4]), (int) answers.remove(0));
        }
    }

    @Test
    public void findPasswordSetsANewPasswordThroughTheSmsCode() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.ip, address());
        login.findViewById(R.id.find_pw_button).performClick();
        FindPasswordActivity find = open(FindPasswordActivity.class, waitForStartedActivity(login));
        EditText name = find.findViewById(R.id.fp_name_text);
        EditText phone = find.findViewById(R.id.fp_phone_text);
        EditText picture = find.findViewById(R.id.fp_pic_authcode_text);
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.error_field_required), name.getError().toString());
        name.setText("bob<");
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.error_name_illegal), name.getError().toString());
        name.setText("bob");
        phone.setText("1380000");
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.error_phone_illegal), phone.getError().toString());
        phone.setText("13800000002");
        picture.setText("ab!");
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.error_picturecode_illegal), picture.getError().toString());

        picture.setText("zzzz");
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.error_picture_code_auth), message(waitForDialog()));
        picture.setText(captcha(find));
        phone.setText("13800000001");
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.error_name_or_phone), message(waitForDialog()));
        picture.setText(captcha(find));
        phone.setText("13800000002");
        find.findViewById(R.id.fp_get_smscode).performClick();
        assertEquals(find.getString(R.string.send_sms_success), message(waitForDialog()));

        type(find, R.id.fp_sms_authcode_text, smsCode(gateway, "13800000002"));
        find.findViewById(R.id.fp_next).performClick();
        Intent next = waitForStartedActivity(find);
        assertEquals(NewPasswordActivity.class.getName(), next.getComponent().getClassName());
        NewPasswordActivity screen = open(NewPasswordActivity.class, next);
        waitForUserInfo("bob");
        type(screen, R.id.newpassword, "Bobnew123");
        type(screen, R.id.confirmpassword, "Bobnew123");
        screen.findViewById(R.id.change_password_ok).performClick();
        confirmSuccessAndReturnToLogin(screen);

        LoginActivity again = login(address(), "bob", "Bobnew123");
        consentToVpn(again);
        assertEquals(SMSActivity.class.getName(), waitForStartedActivity(again).getComponent().getClassName());
    }

    /** The picture code the gateway drew for the screen's current check id. */
    private String captcha(FindPasswordActivity find) {
        String check = ReflectionHelpers.getField(find, "check");
        waitFor(() -> logHas(gateway, "captcha " + check + ": "));
        String line = gateway.log().stream().filter(l -> l.startsWith("captcha " + check + ": ")).findFirst().get();
        return line.substring(line.length() - 4);
    }

    private SettingActivity settingsFromLogin(String address) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.ip, address);
        login.findViewById(R.id.btn_setting).performClick();
        return open(SettingActivity.class, waitForStartedActivity(login));
    }

    @Test
    public void logsAreUploadedAndThenDeleted() throws Exception {
        SettingActivity settings = settingsFromLogin(address());
        VPNApplication app = (VPNApplication) settings.getApplication();
        File log = new File(app.getAppLogFilePath().toString());
        File crash = new File(app.getAppCrashLogPath().toString());
        Files.write(log.toPath(), "log line\n".getBytes());
        Files.write(crash.toPath(), "crash trace\n".getBytes());
        new File("uploads/crash.log").delete();
        ((ListView) settings.findViewById(R.id.lv_setting)).performItemClick(null, 0, 0);
        waitFor(settings::isFinishing);
        assertEquals(settings.getString(R.string.upload_log_success), ShadowToast.getTextOfLatestToast());
        assertFalse(crash.exists());
        assertEquals("crash trace\n", new String(Files.readAllBytes(new File("uploads/crash.log").toPath())));
        assertTrue(logHas(gateway, "stored upload sslvpn.log"));

        gateway.stop();
        Files.write(crash.toPath(), "crash trace\n".getBytes());
        settings = settingsFromLogin(address());
        ((ListView) settings.findViewById(R.id.lv_setting)).performItemClick(null, 0, 0);
        waitFor(settings::isFinishing);
        assertEquals(settings.getString(R.string.upload_log_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(crash.exists());
    }
}
