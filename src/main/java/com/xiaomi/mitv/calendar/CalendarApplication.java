/*
 * Keeps a static reference to the application, set in the constructor so getContext works before
 * onCreate. onCreate then initializes statistics reporting and the cloud SDK.
 */
package com.xiaomi.mitv.calendar;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.xiaomi.micloudsdk.c.MiCloudSdk;
import com.xiaomi.mitv.calendar.util.ReportUtil;

import java.util.Date;

public class CalendarApplication extends Application {
    /**
     * Null until the application object is constructed.
     */
    private static CalendarApplication instance = null;
    public static Context getContext() {
        return instance;
    }

    public CalendarApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReportUtil.initializeStats(this);

        MiCloudSdk.init(this);

        Log.i("CAL-Application","onCreate completed. ["+ new Date() +"]");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
