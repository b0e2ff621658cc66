/*
 * Stand-in for the bundled file-storage SDK's exception (kept under its obfuscated name a.a.a.a.d,
 * as KssJsonMapper names it): an error code and a message.
 */
package a.a.a.a;

public class d extends Exception {
    private final int mCode;

    public d(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public static d a(Throwable cause, String message) {
        d e = new d(0, message + " " + cause);
        e.initCause(cause);
        return e;
    }
}
