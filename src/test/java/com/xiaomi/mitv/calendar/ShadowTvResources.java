/*
 * Shadows Resources so that getBoolean reports false for the platform's default touch mode flag.
 * Every other id is passed on to the real implementation.
 */
package com.xiaomi.mitv.calendar;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host side: the platform configuration of a TV, which has no touch screen, so views are not in
 * touch mode before they are attached (config_defaultInTouchMode is false on TV builds). Used by
 * the start and the main screen tests through @Config(shadows = ...).
 */
@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
    private static final int DEFAULT_IN_TOUCH_MODE =
            Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");
    @RealObject private Resources realResources;

    @Implementation
    protected boolean getBoolean(int id) {
        // The touch mode id short-circuits to false, so the real lookup never runs for it. The
        // @Direct reflector call reaches the original Resources.getBoolean rather than this
        // shadow, so the method does not call itself again.
        return id != DEFAULT_IN_TOUCH_MODE && reflector(ResourcesReflector.class, realResources).getBoolean(id);
    }

    /**
     * This reflector interface lets the shadow call the unshadowed method on its real object.
     */
    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
