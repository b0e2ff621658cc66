/*
 * Static logging helpers that use the calling class name as the tag and prefix each message with
 * the caller's file and line, for example "Foo.java(42): ". Each public method asks getLogContent
 * for that pair. getLogContent reads one frame at a fixed depth of the current thread's stack
 * trace.
 */
package miui.cloud;

import android.util.Log;
import android.util.Pair;

public class LogTag {
    /**
     * This depth is chosen so that the frame read inside getLogContent belongs to the code that
     * called d, e, ex, v or w. Any extra call layer between them would shift which frame is
     * reported.
     */
    public static final int STACK_LEVEL = 4;

    public static void d(String log) {
        Pair<String, String> logContent = getLogContent();
        Log.d(logContent.first, logContent.second + log);
    }

    public static void e(String log) {
        Pair<String, String> logContent = getLogContent();
        Log.e(logContent.first, logContent.second + log);
    }

    public static void ex(Exception e) {
        Pair<String, String> logContent = getLogContent();
        // The exception is passed as a throwable, so its stack trace is logged after the prefixed
        // text.
        Log.e(logContent.first, logContent.second + "Caught exception", e);
    }

    // Tag and location of the caller of the public logging method.
    private static Pair<String, String> getLogContent() {
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[STACK_LEVEL];
        return Pair.create(stackTraceElement.getClassName(),
                stackTraceElement.getFileName() + "("
                        + stackTraceElement.getLineNumber() + "): ");
    }

    public static void v(String log) {
        Pair<String, String> logContent = getLogContent();
        Log.v(logContent.first, logContent.second + log);
    }

    public static void w(String log) {
        Pair<String, String> logContent = getLogContent();
        Log.w(logContent.first, logContent.second + log);
    }
}
