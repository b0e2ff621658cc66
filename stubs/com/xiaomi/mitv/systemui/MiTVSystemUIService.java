// Stand-in for the TV system UI's service (package com.xiaomi.mitv.systemui), the host that shows
// the notifications MiTVNotificationManager sends. It keeps every item it is sent, with its
// command, so a run or a test can show or read them. A test hands it the started intent.
package com.xiaomi.mitv.systemui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import mitv.notification.NotificationItem;

public class MiTVSystemUIService extends Service {
    public static final List<NotificationItem> POSTED = new ArrayList<>();
    public static final List<Integer> COMMANDS = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("notification")) {
            intent.setExtrasClassLoader(NotificationItem.class.getClassLoader());
            synchronized (POSTED) {
                POSTED.add(intent.getParcelableExtra("notification"));
                COMMANDS.add(intent.getIntExtra("command", 0));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
