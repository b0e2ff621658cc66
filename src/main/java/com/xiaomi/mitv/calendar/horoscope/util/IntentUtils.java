/*
 * Asks PackageManager whether any activity or broadcast receiver matches an intent, and logs each
 * answer.
 */
package com.xiaomi.mitv.calendar.horoscope.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class IntentUtils {

  /**
   * Queries with no flags and treats a null or empty match list as unresolvable. Checking first
   * lets a caller avoid starting an activity that nothing handles.
   */
  public static boolean isActivityResolvable(Context context, Intent intent) {
    PackageManager manager = context.getPackageManager();
    List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
    boolean resolvable = list != null && !list.isEmpty();
    Log.d("CommUtils", "isIntentResolvable: intent=" + intent + ", resovable=" + resolvable);
    return resolvable;
  }

  public static boolean isReceiverResolvable(Context context, Intent intent) {
    PackageManager manager = context.getPackageManager();
    List<ResolveInfo> list = manager.queryBroadcastReceivers(intent, 0);
    boolean resolvable = list != null && !list.isEmpty();
    Log.d("CommUtils", "isIntentReceivable: intent=" + intent + ", resovable=" + resolvable);
    return resolvable;
  }
}
