/*
 * Lets an IActivateCallback travel inside a Parcel: only its binder is written, so the receiving
 * process gets a proxy whose calls go back to the callback in the sending process.
 */
package com.xiaomi.accountsdk.activate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra handed to the activation prompt. It carries the binder of the callback that the prompt
 * answers with its result.
 */
public class ActivatePromptExtra implements Parcelable {
    public final IActivateCallback callback;

    public ActivatePromptExtra(IActivateCallback callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null callback is written as a null binder, which createFromParcel turns back into a
        // null callback through asInterface.
        dest.writeStrongBinder(callback != null ? callback.asBinder() : null);
    }

    public static final Parcelable.Creator<ActivatePromptExtra> CREATOR = new Parcelable.Creator<ActivatePromptExtra>() {
        @Override
        public ActivatePromptExtra createFromParcel(Parcel source) {
            // In the same process asInterface returns the original callback object rather than a
            // proxy.
            return new ActivatePromptExtra(IActivateCallback.Stub.asInterface(source.readStrongBinder()));
        }

        @Override
        public ActivatePromptExtra[] newArray(int size) {
            return new ActivatePromptExtra[size];
        }
    };
}
