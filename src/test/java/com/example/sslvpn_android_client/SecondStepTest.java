/*
 * Covers the extra login steps a gateway account can require after its password: an SMS code, a
 * client certificate, and a certificate-only login. nextStepAfterPassword logs in, consents to the
 * VPN and returns the intent of the next screen, whose class shows which step the account needs:
 * bob gets SMS and carol gets a certificate. A step that succeeds ends with SSLVPNService started
 * and a matching line in the gateway log.
 */
package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.SSLVPNService;

import gateway.Gateway;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The steps after a right password: SMS code and client certificate; and certificate-only login. */
@RunWith(RobolectricTestRunner.class)
public class SecondStepTest {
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

    private Intent nextStepAfterPassword(String user, String password) {
        LoginActivity login = login(address(), user, password);
        // Consent must be given before the login can go on to the next activity.
        consentToVpn(login);
        return waitForStartedActivity(login);
    }

    private SMSActivity smsScreen() {
        Intent next = nextStepAfterPassword("bob", "Bob12345");
        assertEquals(SMSActivity.class.getName(), next.getComponent().getClassName());
        SMSActivity sms = open(SMSActivity.class, next);
        // The phone number is filled in asynchronously, so the test waits for text before checking
        // it; the button then switches to a countdown beginning "Get again(".
        waitFor(() -> ((TextView) sms.findViewById(R.id.phonenumber)).getText().length() > 0);
        assertEquals("13800000002", ((TextView) sms.findViewById(R.id.phonenumber)).getText().toString());
        waitFor(() -> ((Button) sms.findViewById(R.id.getcode)).getText().toString().startsWith("Get again("));
        return sms;
    }

    @Test
    public void smsCodeFromTheGatewayConnects() {
        SMSActivity sms = smsScreen();
        // smsCode reads the code the gateway sent to that phone.
        type(sms, R.id.edit_code, smsCode(gateway, "13800000002"));
        sms.findViewById(R.id.yes).performClick();
        assertEquals(SSLVPNService.class.getName(), waitForStartedService().getComponent().getClassName());
        assertTrue(logHas(gateway, "SMS code of bob accepted"));
    }

    @Test
    public void thirdWrongSmsCodeEndsTheAttempt() {
        SMSActivity sms = smsScreen();
        for (int i = 1; i <= 3; i++) {
            // Picks a code that is surely wrong: "000000", unless that happens to be the real
            // code, in which case "111111".
            type(sms, R.id.edit_code, "000000".equals(smsCode(gateway, "13800000002")) ? "111111" : "000000");
            sms.findViewById(R.id.yes).performClick();
            AlertDialog dialog = waitForDialog();
            // The first two failures say "Failed to auth!"; the third shows the three-times
            // message, and the gateway ends bob's session.
            assertEquals(i < 3 ? "Failed to auth!" : sms.getString(R.string.Send_verification_code_three_times), message(dialog));
        }
        assertTrue(logHas(gateway, "session of bob ended"));
    }

    private CertificationActivity certificateScreen(String password) {
        Intent next = nextStepAfterPassword("carol", "carol123");
        assertEquals(CertificationActivity.class.getName(), next.getComponent().getClassName());
        CertificationActivity cer = open(CertificationActivity.class, next);
        cer.findViewById(R.id.certificate_path1).performClick();
        // The file picker is not driven; its result goes straight to onActivityResult with request
        // code 1 and a file URI for carol's PKCS#12 file.
        ReflectionHelpers.callInstanceMethod(cer, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(new File("certs/carol.p12").getAbsoluteFile()))));
        type(cer, R.id.certificate_password1, password);
        // Submits the certificate with the given password; each caller checks the outcome.
        cer.findViewById(R.id.yes_cer).performClick();
        return cer;
    }

    @Test
    public void clientCertificateStepConnects() {
        certificateScreen("certpass");
        assertEquals(SSLVPNService.class.getName(), waitForStartedService().getComponent().getClassName());
        assertTrue(logHas(gateway, "certificate login of carol"));
    }

    @Test
    public void wrongCertificatePasswordIsRefused() {
        CertificationActivity cer = certificateScreen("nope");
        assertEquals("Failed to auth!", message(waitForDialog()));
    }

    @Test
    public void certificateOnlyLoginFromTheLoginScreen() {
        // Certificate-only login needs no account: after switching to certificate login, the
        // gateway address, certificate path and password are typed on the login screen itself.
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.certificate_login).performClick();
        type(login, R.id.ip, address());
        type(login, R.id.certificate_path, new File("certs/erin.p12").getAbsolutePath());
        type(login, R.id.certificate_password, "certpass");
        login.findViewById(R.id.sign_in_button).performClick();
        consentToVpn(login);
        assertEquals(SSLVPNService.class.getName(), waitForStartedService().getComponent().getClassName());
        assertTrue(logHas(gateway, "session of erin started"));
    }
}
