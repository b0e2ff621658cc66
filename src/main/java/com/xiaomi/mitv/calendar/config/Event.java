/*
 * Empty base type. EventManager delivers only messages whose payload is an Event.
 */
package com.xiaomi.mitv.calendar.config;

public class Event {
}
