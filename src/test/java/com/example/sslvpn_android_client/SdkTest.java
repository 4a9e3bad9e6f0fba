/*
 * Exercises VPNServiceManager as an outside app would, against a local gateway. The manager is a
 * process-wide singleton, so setUp registers a Handler and a broadcast action, and tearDown
 * removes them and resets flagOldApi. Replies arrive on the main looper and are queued in replies,
 * which nextReply drains in arrival order.
 */
package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import gateway.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK as another app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Shared singleton: state set on it outlives the test unless tearDown or the test puts it
     * back.
     */
    private final VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> replies = new ArrayList<>();
    /**
     * Old-API replies carry only a code in msg.what, and new-API replies carry a JSON string in
     * msg.obj; both land in replies.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(msg.obj != null ? msg.obj : msg.what));
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        gateway = gateway();
        manager.addHandler(handler);
        manager.addBroadcastReceiver("sdk.test.VPN");
    }

    @After
    public void tearDown() throws Exception {
        manager.removeHandler(handler);
        manager.removeBroadcastReceiver("sdk.test.VPN");
        manager.flagOldApi = false;
        gateway.stop();
    }

    /**
     * Waits until a reply is queued and takes the oldest, so replies are matched to calls in the
     * order the calls were made.
     */
    private Object nextReply() {
        waitFor(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    @Test
    public void oldApiGivesBareCodesAndStartsTheServiceItself() {
        // startServiceByLocal is the old API: a wrong password yields the bare code 2, and the
        // broadcast carries the same code as the string "2".
        manager.startServiceByLocal(app, "127.0.0.1", port, "alice", "wrong");
        assertEquals(2, nextReply());
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("2", broadcasts.get(broadcasts.size() - 1).getStringExtra("MESSAGE_CODE"));

        manager.startServiceByLocal(app, "127.0.0.1", port, "alice", "alice123");
        waitForStartedService();
        // A second start while connected is answered with 22 rather than a new connection.
        manager.startServiceByLocal(app, "127.0.0.1", port, "alice", "alice123");
        assertEquals(22, nextReply());
        // kickUser is delivered as a service start and posts no reply, which the final check
        // confirms.
        manager.kickUser(app);
        waitForStartedService();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void aReplyReachesEveryHandlerAndTheBroadcast() throws Exception {
        List<Object> second = new ArrayList<>();
        // This second handler receives the same reply as the first, since each registered handler
        // gets every reply.
        manager.addHandler(new Handler(Looper.getMainLooper(), msg -> second.add(msg.obj)));
        manager.authWithAccount(app, "127.0.0.1", port, "alice", "wrong");
        // authWithAccount is the new API: the reply is JSON whose result is 2 for the wrong
        // password.
        assertEquals(2, new JSONObject((String) nextReply()).getInt("result"));
        waitFor(() -> !second.isEmpty());
        assertEquals(2, new JSONObject((String) second.get(0)).getInt("result"));
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, new JSONObject(broadcasts.get(0).getStringExtra("MESSAGE_CODE")).getInt("result"));
    }

    @Test
    public void smsToABoundPhoneIsSentAndAnUnknownOneRefused() throws Exception {
        manager.sendSMSPhone(app, "127.0.0.1", port, "13800000001");
        JSONObject reply = new JSONObject((String) nextReply());
        // A phone bound to an account gives result 10000 with reason type 0, and the gateway logs
        // the SMS. An unknown phone gives reason type -3, and port 0 gives result 50.
        assertEquals(10000, reply.getInt("result"));
        assertEquals(0, reply.getJSONObject("reason").getInt("type"));
        assertTrue(logHas(gateway, "SMS to 13800000001"));
        manager.sendSMSPhone(app, "127.0.0.1", port, "13999999999");
        assertEquals(-3, new JSONObject((String) nextReply()).getJSONObject("reason").getInt("type"));
        manager.sendSMSPhone(app, "127.0.0.1", 0, "13800000001");
        assertEquals(50, new JSONObject((String) nextReply()).getInt("result"));
    }

    @Test
    public void certificateLoginWithoutAPortGetsTheParameterReply() throws Exception {
        manager.authWithCertificationPath(app, "127.0.0.1", "", "certs/erin.p12", "certpass", true);
        // An empty port string is answered with PARAMETER_INVALID.
        assertEquals(VPNServiceManager.PARAMETER_INVALID, new JSONObject((String) nextReply()).getInt("result"));
    }

    @Test
    public void timeoutAndUdpPortsKeepToTheirRanges() {
        // The timeout must be above 0; it is set back to 30000 at the end because the singleton
        // keeps it.
        assertFalse(manager.setTimeOut(0));
        assertTrue(manager.setTimeOut(20000));
        assertEquals(20000, manager.getTimeOut());
        assertTrue(manager.setTimeOut(30000));
        // UDP ports accept 0 through 65535, while -1 and 65536 are refused; both ports end at 0
        // for later tests.
        assertFalse(manager.setUdpPortDefault(-1));
        assertFalse(manager.setUdpPortSpare(65536));
        assertTrue(manager.setUdpPortDefault(65535));
        assertEquals(65535, manager.getUdpPortDefault());
        assertTrue(manager.setUdpPortDefault(0));
        assertTrue(manager.setUdpPortSpare(0));
    }
}
