/*
 * Stand-in for the platform's miui.telephony.SubscriptionManager: only the slot extra key.
 */
package miui.telephony;

public class SubscriptionManager {
    public static final String SLOT_KEY = "slot";
}
