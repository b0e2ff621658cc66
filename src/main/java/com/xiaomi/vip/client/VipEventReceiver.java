/*
 * Turns incoming broadcasts into callbacks on the EventListener given at construction. onReceive
 * reads the event type, state, message, optional result value and request id from the intent
 * extras. It packs the state, message and value into a VipResult and passes it, with the type and
 * id, to onEvent. Intents whose type extra is missing or 0 are dropped, and when the listener is
 * null nothing is reported.
 */
package com.xiaomi.vip.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.vip.result.VipResult;

public class VipEventReceiver extends BroadcastReceiver {
    private EventListener listener;

    public VipEventReceiver(EventListener listener) {
        this.listener = listener;
    }

    public interface EventListener {
        public void onEvent(int eventType, VipResult res, String requestId);
    }

    /**
     * The value stays null unless the extra is a non-empty string, so both an absent extra and ""
     * leave it unset.
     */
    private void applyResultValue(VipResult res, Intent intent) {
        final String value = intent.getStringExtra("VIP_EVENT_RESULT");
        if (!TextUtils.isEmpty(value)) {
            res.value = value;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final int eventType = intent.getIntExtra("VIP_EVENT_TYPE", 0);
        if (eventType == 0) {
            return;
        }
        if (listener != null) {
            final int state = intent.getIntExtra("VIP_EVENT_STATE", -1);
            final String errMsg = intent.getStringExtra("VIP_EVENT_MSG");
            VipResult res = new VipResult(state, errMsg);
            // Any failure while reading the value is only logged. The event still reaches the
            // listener, with a null value.
            try {
                applyResultValue(res, intent);
            } catch (Throwable t) {
                Log.d("vip_debug", "VipEventReceiver.onReceive, type = " + eventType + ", fail to get value: %s", t);
            }
            Log.d("vip_debug", "VipEventReceiver.onReceive, type = " + eventType + ", res = " + res);
            final String requestId = intent.getStringExtra("VIP_REQUEST_ID");
            listener.onEvent(eventType, res, requestId);
        }
    }
}
