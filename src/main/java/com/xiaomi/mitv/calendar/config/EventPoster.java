/*
 * Static shortcut that queues an AuthorizeEvent on the shared EventManager.
 */
package com.xiaomi.mitv.calendar.config;

public class EventPoster {
     public static void postAuthorize(boolean isAuthorized) {
         EventManager.getInstance().post(new AuthorizeEvent(isAuthorized));
     }
}
