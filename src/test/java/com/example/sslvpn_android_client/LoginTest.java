package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.EditText;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.VPNServiceManager;
import com.sun.net.httpserver.HttpServer;

import gateway.Gateway;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

import net.callatec.sslvpn.Utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Gateway gateway;

    @Before
    public void setUp() {
        freshProcess();
        grantStorage();
    }

    @After
    public void tearDown() throws Exception {
        if (gateway != null) {
            gateway.stop();
        }
    }

    @Test
    public void accountLoginChecksForUpdatesThenStartsTheVpnService() throws Exception {
        gateway = gateway();
        LoginActivity login = login(address(), "alice", "alice123");
        consentToVpn(login);
        Intent service = waitForStartedService();
        assertEquals(SSLVPNService.class.getName(), service.getComponent().getClassName());
        assertEquals(address(), login.getSharedPreferences("com.example.sslvpn_android_activity.LoginActivity",
                Context.MODE_PRIVATE).getString("IP", ""));
        assertEquals(32, VPNServiceManager.session.length());
        assertTrue(logHas(gateway, "session of alice started"));
    }

    @Test
    public void wrongPasswordShowsTheGatewaysReason() throws Exception {
        gateway = gateway();
        LoginActivity login = login(address(), "alice", "wrong");
        consentToVpn(login);
        assertEquals("Wrong Username or Password!", message(waitForDialog()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void gatewayWithAnUntrustedCertificateIsNotUsed() throws Exception {
        File untrusted = new File("certs-untrusted");
        assertEquals(0, new ProcessBuilder("bash", new File(CONF.getParentFile(), "make-certs.sh").getPath(), untrusted.getPath())
                .inheritIO().start().waitFor());
        gateway = new Gateway(CONF, untrusted);
        port = gateway.start(0);
        login(address(), "alice", "alice123");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_ioerror), message(waitForDialog()));
    }

    @Test
    public void unreachableGatewayShowsTheNetworkError() throws Exception {
        gateway = gateway();
        gateway.stop();
        login(address(), "alice", "alice123");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_ioerror), message(waitForDialog()));
    }

    @Test
    public void emptyFieldsAndBadPortAreMarked() {
        LoginActivity login = login("", "", "");
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.ip)).getError().toString());
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.password)).getError().toString());
        login = login("127.0.0.1:65535", "alice", "alice123");
        assertEquals(login.getString(R.string.error_invalid_port), ((EditText) login.findViewById(R.id.ip)).getError().toString());
    }

    @Test
    public void addressIsParsedWithAndWithoutSchemeAndPath() {
        LoginActivity login = open(LoginActivity.class, null);
        String[][] cases = {{"https://vpn.example.org:8443/portal", "vpn.example.org", "8443"},
                {"vpn.example.org", "vpn.example.org", "443"}, {"10.0.0.1:abc", "10.0.0.1", "abc"}};
        for (String[] c : cases) {
            type(login, R.id.ip, c[0]);
            type(login, R.id.username, "u");
            type(login, R.id.password, "p");
            assertTrue(c[0], login.attemptLogin());
            assertEquals(c[1], ReflectionHelpers.getField(login, "mIP"));
            assertEquals(c[2], ReflectionHelpers.getField(login, "mPort"));
        }
        type(login, R.id.ip, "10.0.0.1:0");
        assertFalse(login.attemptLogin());
    }

    @Test
    public void secondLoginOfTheSameUserKicksTheFirstOutWhenAsked() throws Exception {
        gateway = gateway();
        consentToVpn(login(address(), "alice", "alice123"));
        waitForStartedService();
        LoginActivity second = login(address(), "alice", "alice123");
        consentToVpn(second);
        AlertDialog kick = waitForDialog();
        assertEquals(second.getString(R.string.kick_user), message(kick));
        kick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStartedService();
        assertTrue(logHas(gateway, "session of alice ended"));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        gateway = gateway("version 9.9.9 2 APK");
        LoginActivity login = login(address(), "alice", "alice123");
        AlertDialog update = waitForDialog();
        assertEquals(login.getString(R.string.update_string), message(update));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        File apk = new File(login.getFilesDir(), "SSL VPN/sslvpn_android_client.apk");
        assertEquals(new File(Host.CONF.getParentFile(), "../../target/app.apk").length(), apk.length());
        assertEquals(100, ((MyProgressDialog) ReflectionHelpers.getField(login, "mprogressDialog")).getProgress());
    }

    @Test
    public void downloadOfUnknownLengthIsWrittenWhole() throws Exception {
        byte[] apk = Files.readAllBytes(new File(CONF.getParentFile(), "../../target/app.apk").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, without Content-Length
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            assertEquals(HttpUtils.DOWNLOAD_SUCCESS, new HttpUtils().doGet(RuntimeEnvironment.getApplication(), url, "download", "app.apk", null));
            assertEquals(apk.length, new File("download/app.apk").length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reasonsFollowTheLanguageAndLocationsMapToSteps() {
        VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("\"Wrong Username or Password!\"", manager.makeReason(app, 2));
        Configuration zh = new Configuration(app.getResources().getConfiguration());
        zh.setLocale(Locale.CHINA);
        assertEquals("\"用户名密码不匹配!\"", manager.makeReason(app.createConfigurationContext(zh), 2));
        String[][] steps = {{"/sslvpn/html/sslvpn_simple_res.xml", "0", "10000"}, {"/sslvpn/html/sslvpn_message.html", "1", "10000"},
                {"/sslvpn/html/sslvpn_usbkey.html", "2", "10000"}, {"/sslvpn/html/flogin_chpwd.html", "-2", "-2"},
                {"/sslvpn/html/sslvpn_system_warning.html", "-3", "-3"}, {"/elsewhere", "-1", "40"}};
        for (String[] s : steps) {
            int step = ReflectionHelpers.callInstanceMethod(manager, "statusCodeWithString",
                    ReflectionHelpers.ClassParameter.from(String.class, s[0]));
            assertEquals(s[0], Integer.parseInt(s[1]), step);
            int result = ReflectionHelpers.callInstanceMethod(manager, "getResult",
                    ReflectionHelpers.ClassParameter.from(int.class, step));
            assertEquals(s[0], Integer.parseInt(s[2]), result);
        }
    }
}
