/*
 * Stand-in for the platform's android.provider.MiuiSettings: this host has no virtual SIM, so it
 * is off, of no type and in no slot.
 */
package android.provider;

import android.content.Context;

public class MiuiSettings {
    public static class VirtualSim {
        public static boolean isVirtualSimEnabled(Context context) {
            return false;
        }

        public static int getVirtualSimType(Context context) {
            return 0;
        }

        public static int getVirtualSimSlotId(Context context) {
            return -1;
        }
    }
}
