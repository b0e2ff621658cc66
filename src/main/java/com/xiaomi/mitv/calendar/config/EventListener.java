/*
 * Callback that EventManager calls on its background handler thread for each event it dispatches.
 */
package com.xiaomi.mitv.calendar.config;

public interface EventListener {
    public void onEvent(Event event);
}
