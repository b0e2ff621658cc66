/*
 * Delivers events asynchronously to registered listeners through one lazily created singleton.
 * post wraps an event in a Message and sends it to a Handler bound to a dedicated HandlerThread.
 * That Handler's handleMessage calls dispatch, so listeners always run on that thread, never on
 * the caller's. Registration, removal and dispatch all lock the same object, so the listener set
 * cannot change during a dispatch.
 */
package com.xiaomi.mitv.calendar.config;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingDeque;

public class EventManager {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile EventManager instance = null;
    /**
     * This is a LIFO view, so add pushes to the front and the most recently added listener is
     * notified first.
     */
    private Collection<EventListener> listeners = Collections.asLifoQueue(new LinkedBlockingDeque<EventListener>());
    private Object lock = new Object();
    HandlerThread thread;

    Handler handler;

    private EventManager() {
        initHandler();
    }

    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }

        return instance;
    }

    private void dispatch(Event event) {
        // The lock is held for the whole loop, so add and remove calls from other threads wait
        // until every listener has handled the event.
        synchronized (lock) {
            for (EventListener listener : listeners) {
                listener.onEvent(event);
            }
        }

    }

    public synchronized void initHandler() {
        // Creates the thread and handler only when either is missing, so repeated calls do
        // nothing.
        if (handler == null || thread == null) {
            thread = new HandlerThread("TVMEventManager", 5);
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) return;
                    if ((msg.obj != null) && (msg.obj instanceof Event)) {
                        dispatch((Event) msg.obj);
                    }
                }
            };
        }
    }

    public void addListener(EventListener l) {
        synchronized (lock) {
            // Adding a listener that is already registered does nothing.
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void post(Event event) {
        Message msg = Message.obtain();
        msg.obj = event;
        handler.sendMessage(msg);
    }

    public void removeListener(EventListener l) {
        synchronized (lock) {
            try {
                listeners.remove(l);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
