/*
 * Starts the login screen under Robolectric and checks what its start-up leaves behind: the
 * application class, the version label, the address field, the log and crash folders and the
 * process-wide crash handler. It then follows the storage permission dialog through to a denial.
 * The crash check points the handler at a separate file before triggering it, then sets it back to
 * ./DPConnect/crash/crash.log.
 */
package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.message;
import static com.example.sslvpn_android_client.Host.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.callatec.sslvpn.Utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginScreenOpensInTheAppsApplicationAndAsksForStorage() throws Exception {
        // setup() takes the activity through create, start and resume, so all the start-up work
        // checked below has already run.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getApplication() instanceof VPNApplication);
        assertEquals("SSL VPN Client   2.1.0",
                ((TextView) login.findViewById(R.id.version_login)).getText().toString());
        assertTrue(login.findViewById(R.id.ip) instanceof EditText);

        // No SD card in the host: the folders are made below the working directory.
        assertEquals("./DPConnect/log/sslvpn.log", ((VPNApplication) login.getApplication()).getAppLogFilePath().toString());
        assertTrue(new File("DPConnect/crash").isDirectory());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        ((CrashHandler) handler).setCrashFilePath("DPConnect/crash/", "crash-test.log");
        // The file is deleted first so the read below can only find text written by this call, not
        // text left from an earlier run.
        new File("DPConnect/crash/crash-test.log").delete();
        try {
            // The handler is called directly rather than by throwing on the test thread, so the
            // test runner never sees the exception.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash for the log"));
        } catch (RuntimeException handedOn) {
            // the previous default handler may throw it on
        }
        assertTrue(new String(Files.readAllBytes(new File("DPConnect/crash/crash-test.log").toPath())).contains("crash for the log"));
        ((CrashHandler) handler).setCrashFilePath("./DPConnect/crash/", "crash.log");

        AlertDialog ask = waitForDialog();
        assertEquals(login.getString(R.string.tip_request_permissions), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request may come after the click returns, so the test polls until
        // Robolectric has recorded one.
        Host.waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the request but never answers it, so the test delivers a denial
        // itself; the failure tip should follow.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(login.getString(R.string.tip_request_permissions_fail), message(waitForDialog()));
    }
}
