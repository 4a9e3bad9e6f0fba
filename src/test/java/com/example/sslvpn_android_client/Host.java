package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import gateway.Gateway;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests need around the app: the stand-in gateway on 127.0.0.1, and the host's part that
 * Robolectric leaves to the caller (running the main looper while waiting, the user's VPN consent).
 */
final class Host {
    static final File CONF = new File(System.getProperty("gateway.conf"));

    /** A gateway on a free HTTPS port, its settings file with the given lines put in place of theirs. */
    static Gateway gateway(String... lines) throws Exception {
        File conf = CONF;
        if (lines.length > 0) {
            List<String> settings = new ArrayList<>(Files.readAllLines(CONF.toPath()));
            for (String line : lines) {
                String key = line.startsWith("account ") ? line.substring(0, line.indexOf(' ', 8) + 1) : line.split(" ")[0] + " ";
                settings.removeIf(s -> s.startsWith(key));
                settings.add(line.replace("APK", new File(CONF.getParentFile(), "../../target/app.apk").getAbsolutePath()));
            }
            conf = File.createTempFile("gateway", ".conf", new File("."));
            conf.deleteOnExit();
            Files.write(conf.toPath(), settings);
        }
        Gateway gateway = new Gateway(conf, new File("certs"));
        port = gateway.start(0);
        return gateway;
    }

    static int port;

    /** As in a new app process: no handler left registered by an earlier test's screens. */
    static void freshProcess() {
        opened.clear();
        ((java.util.Set<?>) ReflectionHelpers.getField(VPNServiceManager.getVpnServiceManager(), "mHandlerSet")).clear();
    }

    static String address() {
        return "127.0.0.1:" + port;
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Opens a screen, as the system does for an intent. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Destroys the screens that finished, as the system does (Robolectric leaves them be). */
    private static void destroyFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            if (controller.get().isFinishing()) {
                opened.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            destroyFinished();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; last dialog: " + (ShadowDialog.getLatestDialog() instanceof AlertDialog
                    ? shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() : null) + "; handlers: "
                    + ReflectionHelpers.getField(VPNServiceManager.getVpnServiceManager(), "mHandlerSet"), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The user agrees to the VPN connection that LoginActivity asked for. Robolectric lists every started
     * screen as started for a result (plain starts with request code -1), so those are passed over.
     */
    static void consentToVpn(Activity activity) {
        waitFor(() -> {
            IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            if (next != null && next.requestCode < 0) {
                shadowOf(activity).getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
    }

    private static final List<Object> shownDialogs = new ArrayList<>();

    /** The user fills in the login screen and taps "log in". */
    static LoginActivity login(String address, String user, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.ip, address);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    private static ServiceController<SSLVPNService> service;

    /** Logs in as a user does; the host runs the VPN service the app starts. Returns MainActivity's intent. */
    static Intent connect(String user, String password) {
        LoginActivity login = login(address(), user, password);
        consentToVpn(login);
        service = Robolectric.buildService(SSLVPNService.class, waitForStartedService()).create().startCommand(0, 1);
        Intent main = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** Ends the connection that connect() made, if it still runs. */
    static void disconnect() {
        if (service != null) {
            VPNServiceManager.getVpnServiceManager().stopService(service.get());
            waitFor(() -> !SSLVPNService.isOnline);
            service.destroy();
            service = null;
        }
    }

    /** The next alert the app shows (progress dialogs aside). */
    static AlertDialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing() && !shownDialogs.contains(ShadowDialog.getLatestDialog()));
        shownDialogs.add(ShadowDialog.getLatestDialog());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next screen the activity opened (the VPN consent request aside). */
    static Intent waitForStartedActivity(Activity activity) {
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() == null && next.getAction() == null) {
                shadowOf(activity).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The last code the gateway's stand-in SMS sender logged for that phone. */
    static String smsCode(Gateway gateway, String phone) {
        String code = null;
        for (String line : gateway.log()) {
            if (line.startsWith("SMS to " + phone)) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static Intent waitForStartedService() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static boolean logHas(Gateway gateway, String text) {
        for (String line : gateway.log()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
