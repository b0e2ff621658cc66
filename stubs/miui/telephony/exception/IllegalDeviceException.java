/*
 * Stand-in for the platform's miui.telephony.exception.IllegalDeviceException: a device id
 * lookup failed on this device.
 */
package miui.telephony.exception;

public class IllegalDeviceException extends Exception {
}
