package com.example.sslvpn_android_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginScreenOpensWithItsFieldsAndVersion() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getApplication() instanceof VPNApplication);
        assertEquals("SSL VPN Client   2.1.0",
                ((TextView) login.findViewById(R.id.version_login)).getText().toString());
        assertTrue(login.findViewById(R.id.ip) instanceof EditText);
    }
}
