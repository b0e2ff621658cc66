/*
 * Copies a ResultReceiver through a parcel, so the result is a plain framework instance that
 * forwards to the same binder.
 */
package miui.cloud.backup.internal;

import android.os.Parcel;
import android.os.ResultReceiver;

public class ParcelableHelper {
    /**
     * A plain ResultReceiver that forwards to the given one: the receiver goes through a parcel,
     * so another app gets only the framework class and not the caller's subclass.
     */
    public static ResultReceiver receiverForSending(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        try {
            receiver.writeToParcel(parcel, 0);
            // Rewinds to the start so createFromParcel reads what was just written.
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
