/*
 * Stand-in for the bundled file-storage SDK's exception (in its obfuscated package a.a.a.a): an
 * error code and a message.
 */
package a.a.a.a;

public class KssException extends Exception {
    private final int mCode;

    public KssException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public static KssException wrap(Throwable cause, String message) {
        KssException e = new KssException(0, message + " " + cause);
        e.initCause(cause);
        return e;
    }
}
