/*
 * Drives the screens shown after login against a local gateway from Host, with one connection per
 * test. connected starts the gateway with optional account settings, opens MainActivity with a
 * connect intent and waits for its fragment. tearDown then disconnects and stops that gateway, so
 * each test must call connected first. Lists are checked through their adapters, and activities
 * started by clicks are read from the Robolectric shadow.
 */
package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import gateway.Gateway;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The screens after connecting: the resources and user tabs, and the settings behind the user tab. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set by connected and stopped in tearDown.
     */
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh process state with storage permission granted.
        freshProcess();
        grantStorage();
    }

    @After
    public void tearDown() throws Exception {
        disconnect();
        gateway.stop();
    }

    private MainActivity connected(String... settings) throws Exception {
        gateway = gateway(settings);
        // Opens the gateway's UDP listeners on 1701 and 442 beside its main port.
        gateway.startUdp(1701, 442);
        MainActivity main = open(MainActivity.class, connect("alice", "alice123"));
        // The resources fragment appears asynchronously after connecting, so the test polls for it
        // before touching any views.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment) != null);
        return main;
    }

    /**
     * Each adapter item is a Map whose first value is the row text; taking the first value is only
     * well defined for single-entry maps.
     */
    private static String row(ListAdapter adapter, int position) {
        return String.valueOf(((Map<?, ?>) adapter.getItem(position)).values().iterator().next());
    }

    @Test
    public void resourcesTabListsGroupsAndOpensWebAndShortcutEntries() throws Exception {
        MainActivity main = connected();
        ListView list = main.findViewById(R.id.list_resource1);
        // With no group chosen, the list shows all 6 resources; choosing the group at position 1,
        // Office, narrows it to 3.
        assertEquals(6, list.getAdapter().getCount());

        main.findViewById(R.id.popupwindowbutton).performClick();
        Fragment resources = main.getFragmentManager().findFragmentById(R.id.fragment);
        // The group popup is a private field of the fragment, read by reflection to reach its
        // list.
        PopupWindow popup = ReflectionHelpers.getField(resources, "window");
        ListView groups = popup.getContentView().findViewById(R.id.listresoucegroup);
        assertEquals(4, groups.getAdapter().getCount());
        groups.performItemClick(null, 1, 1);
        assertEquals("Office", ((TextView) main.findViewById(R.id.resoucegroupname)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertEquals("http://10.2.0.25/", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://127.0.0.1:" + port + "/wiki/index.html?sslid=" + VPNServiceManager.session, web.getDataString());
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The port label lists each TCP and UDP range as Min-Max, then the protocol range.
        assertEquals("Support Port: TCP:80-80, 443-443, UDP:53-53, Protocol:1-1",
                ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.item_port)).getText().toString());
    }

    @Test
    public void userTabShowsTheAccountAndLogsOut() throws Exception {
        MainActivity main = connected();
        main.findViewById(R.id.user_radiobutton).performClick();
        waitFor(() -> main.findViewById(R.id.user_listView) != null);
        ListView user = main.findViewById(R.id.user_listView);
        assertEquals("Account: alice", row(user.getAdapter(), 0));
        assertEquals("Group: Staff", row(user.getAdapter(), 1));

        // Logging out asks for confirmation; the positive button ends the session at the gateway
        // and returns to LoginActivity.
        main.findViewById(R.id.exit1).performClick();
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStartedActivity(main).getComponent().getClassName());
        assertTrue(logHas(gateway, "session of alice ended"));
    }

    @Test
    public void settingsChangeThePasswordOfTheConnectedAccount() throws Exception {
        MainActivity main = connected();
        main.findViewById(R.id.user_radiobutton).performClick();
        waitFor(() -> main.findViewById(R.id.setting) != null);
        main.findViewById(R.id.setting).performClick();
        // The settings screen is opened by hand from the intent the user tab started.
        SettingActivity2 settings = open(SettingActivity2.class, waitForStartedActivity(main));
        ListView rows = settings.findViewById(R.id.setting_listview);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Version (2.1.0)", row(rows.getAdapter(), 1));

        rows.performItemClick(null, 0, 0);
        Intent change = waitForStartedActivity(settings);
        // Row 0 starts ChangePasswordActivity with type 2031; the change is sent with the current
        // password and the new one typed twice.
        assertEquals(2031, change.getIntExtra("CHANGEPASSWORDTYPE", 0));
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, change);
        type(screen, R.id.oldpassword, "alice123");
        type(screen, R.id.newpassword, "alice456");
        type(screen, R.id.confirmpassword, "alice456");
        screen.findViewById(R.id.change_password_ok).performClick();
        assertEquals(screen.getString(R.string.change_password_success), message(waitForDialog()));
        assertTrue(logHas(gateway, "password change of alice done"));
    }

    @Test
    public void settingsRefuseThePasswordChangeWhereTheAccountMayNot() throws Exception {
        // Here alice is given chpwd=0, so the first settings row shows a refusal instead of
        // opening the change screen.
        MainActivity main = connected("account alice alice123 group=Staff res=Office level=3 chpwd=0 next=none");
        main.findViewById(R.id.user_radiobutton).performClick();
        waitFor(() -> main.findViewById(R.id.setting) != null);
        main.findViewById(R.id.setting).performClick();
        SettingActivity2 settings = open(SettingActivity2.class, waitForStartedActivity(main));
        ((ListView) settings.findViewById(R.id.setting_listview)).performItemClick(null, 0, 0);
        assertEquals(settings.getString(R.string.change_password_disable_chpwd), message(waitForDialog()));
    }
}
