/*
 * Carries one authorized flag through the event system. The flag can be read only from the
 * toString text.
 */
package com.xiaomi.mitv.calendar.config;

public class AuthorizeEvent extends Event {
    private boolean authorized;

    public AuthorizeEvent(boolean isAuthorized) {
        authorized = isAuthorized;
    }

    @Override
    public String toString() {
        return String.format("TVCEventAuthorize isAuthorize : %s ", authorized);
    }
}
