/*
 * Posts notifications by starting an explicit service in the system UI package. postNotification
 * stamps the item with the given id and a key built from the caller's package name and that id. It
 * then puts the parcelable item and command code 14 into an intent, points the intent at the
 * service and starts it.
 */
package mitv.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The manager for SystemUI's notification.
 */
public class MiTVNotificationManager {
    private Context context;

    public MiTVNotificationManager(Context context) {
        this.context = context;
    }

    private String buildKey(String pkg, int id) {
        // For package com.example and id 7 this returns "{pkg:com.example}{id:7}".
        return "{pkg:" + pkg + "}" + "{id:" + id + "}";
    }

    private void startUiService(Intent intent) {
        intent.setAction("com.xiaomi.mitv.systemui.MiTVSystemUIService");
        intent.setClassName("com.xiaomi.mitv.systemui", "com.xiaomi.mitv.systemui.MiTVSystemUIService");
        context.startService(intent);
    }

    /**
     * Post a notification.
     */
    public void postNotification(int id, NotificationItem notification) {
        if (notification == null)
            return;
        Intent intent = new Intent();
        // The caller's item is changed in place, so its id and key remain set after the call
        // returns.
        notification.id = id;
        notification.key = buildKey(context.getPackageName(), id);
        intent.putExtra("notification", notification);
        intent.putExtra("command", 14);
        startUiService(intent);
        // The logged pkg is the item's own field, set by the builder, not the package used for the
        // key.
        Log.d("MiTVNotificationManager",
                String.format("notify notification pkg:%s, id:%d, key:%s",
                        notification.pkg, notification.id, notification.getKey()));
    }
}
