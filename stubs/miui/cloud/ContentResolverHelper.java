/*
 * Stand-in for the platform's miui.cloud.ContentResolverHelper: the sync observer mask for
 * status changes, which the framework hides.
 */
package miui.cloud;

import android.content.ContentResolver;

public class ContentResolverHelper {
    public int getSyncObserverTypeStatusConstants() {
        return ContentResolver.SYNC_OBSERVER_TYPE_STATUS;
    }
}
