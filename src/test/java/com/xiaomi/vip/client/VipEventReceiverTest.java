/*
 * Registers a VipEventReceiver for the vip.EVENT action and sends two broadcasts. One without an
 * event type must be ignored. One with type, state, message, result and request id must reach the
 * listener with every field intact.
 */
package com.xiaomi.vip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.xiaomi.vip.result.VipResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VipEventReceiverTest {
    @Test
    public void typedBroadcastReachesTheListenerAndUntypedOneDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> seen = new ArrayList<>();
        // The listener flattens each callback into one string, so a single list compare checks all
        // five values.
        app.registerReceiver(new VipEventReceiver((type, res, requestId) ->
                seen.add(type + " " + res.state + " " + res.errMsg + " " + res.value + " " + requestId)),
                new IntentFilter("vip.EVENT"));
        // No VIP_EVENT_TYPE extra, so the listener must not be called.
        app.sendBroadcast(new Intent("vip.EVENT").putExtra("VIP_EVENT_STATE", 1));
        // Broadcast delivery happens on the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());
        app.sendBroadcast(new Intent("vip.EVENT").putExtra("VIP_EVENT_TYPE", 7)
                .putExtra("VIP_EVENT_STATE", VipResult.STATE_READY.state).putExtra("VIP_EVENT_MSG", "ok")
                .putExtra("VIP_EVENT_RESULT", "v").putExtra("VIP_REQUEST_ID", "r1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The 1 is STATE_READY's state as formatted from res.state.
        assertEquals("[7 1 ok v r1]", seen.toString());
    }
}
