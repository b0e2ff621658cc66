package miui.telephony;

/**
 * The telephony facade that callers use. On this device it is the pad implementation.
 */
public class CloudTelephonyManager extends CloudTelephonyManagerPadImpl {
}
