/*
 * Base screen for the app. onCreate picks AppTheme2 when PreinstallUtils reports limited picture
 * capability and AppTheme otherwise, then registers the screen with the shared EventManager until
 * onDestroy. Events reach subclasses through handleEvent on the UI thread.
 */
package com.xiaomi.mitv.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.xiaomi.mitv.calendar.config.Event;
import com.xiaomi.mitv.calendar.config.EventListener;
import com.xiaomi.mitv.calendar.config.EventManager;
import com.xiaomi.mitv.calendar.config.EventPoster;
import com.xiaomi.mitv.calendar.util.AccountUtil;
import com.xiaomi.mitv.calendar.util.PreinstallUtils;

public class BaseActivity extends Activity implements EventListener{

    /**
     * Listeners may be called off the main thread, so the event is re-posted to the UI thread and
     * dropped if the screen is finishing by the time it runs.
     */
    @Override
    public void onEvent(final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()){
                    return;
                }
                handleEvent(event);
            }
        });
    }

    /**
     * No-op hook; subclasses override it to react to events.
     */
    protected void handleEvent(Event event) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and the views created from
        // here on use it.
        int resId;
        if(PreinstallUtils.isPictureCapabilityLimited()){
            Log.i("CAL-BaseActivity", "onCreate, AppTheme2");
            resId = R.style.AppTheme2;
        }else{
            Log.i("CAL-BaseActivity", "onCreate, AppTheme");
            resId = R.style.AppTheme;
        }

        super.setTheme(resId);
        super.onCreate(savedInstanceState);
        EventManager.getInstance().addListener(this);
    }

    /**
     * The cloud-open flow (AccountUtil.startCloudOpen, request 100001) came back to this screen:
     * the other screens hear of it through an AuthorizeEvent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100001) {
            EventPoster.postAuthorize(AccountUtil.isCloudCalendarEnabled(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the manager stops holding this screen once it
        // is destroyed.
        EventManager.getInstance().removeListener(this);
    }

}
