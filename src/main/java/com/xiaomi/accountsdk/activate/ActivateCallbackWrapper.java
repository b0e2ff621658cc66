/*
 * Adds no state or behaviour, so it parcels exactly as ActivatePromptExtra does.
 */
package com.xiaomi.accountsdk.activate;

/**
 * A prompt extra that only wraps the callback.
 */
public class ActivateCallbackWrapper extends ActivatePromptExtra {
    public ActivateCallbackWrapper(IActivateCallback callback) {
        super(callback);
    }
}
