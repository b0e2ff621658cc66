/*
 * Static logging facade that sends every message to logcat and, unless the build is a CTS build,
 * also to the log4j logger named in registerLogger. Each message is prefixed with the file and
 * line of the code that logged it, read from a fixed depth of the current thread's stack. When
 * file logging is on, registerLogger must run before any log method, because sLog4J stays null
 * until then.
 */
package miui.cloud.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;

import miui.os.Build;

import org.apache.log4j.Logger;

public final class MyLog {

    // stack frame index of the code that called one of the public log methods
    private static final int STACK_LEVEL = 5;

    /**
     * Fixed when the class loads; when false, registerLogger and every file write are skipped.
     */
    private static boolean mLogToFile = !Build.IS_CTS_BUILD;

    /**
     * Obtained through the package name, it is a child of the root logger, so its records go to
     * the rolling file that ConfigureLog4J attaches to the root.
     */
    private static Logger sLog4J;

    private static String concatLog(String tag, String message) {
        return String.format("%s: %s", tag, message);
    }

    private static String concatLogWithTag(String tag, String debugInfo, String message) {
        return String.format("%s: %s: %s", tag, debugInfo, message);
    }

    public static void d(String tag, String message) {
        Pair<String, String> logs = getLogcatAndFileLog(tag, message);
        Log.d(tag, logs.first);
        if (mLogToFile) {
            sLog4J.debug(logs.second);
        }
    }

    public static void e(String tag, String message) {
        Pair<String, String> logs = getLogcatAndFileLog(tag, message);
        Log.e(tag, logs.first);
        if (mLogToFile) {
            sLog4J.error(logs.second);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        Pair<String, String> logs = getLogcatAndFileLog(tag, message);
        Log.e(tag, logs.first, tr);
        if (mLogToFile) {
            sLog4J.error(logs.second, tr);
        }
    }

    private static String getLogExtraInfo() {
        // The fixed index assumes exactly getLogExtraInfo, getLogcatAndFileLog and one public log
        // method sit between this call and the caller. Adding another wrapper layer shifts which
        // frame gets reported.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[STACK_LEVEL];
        return new StringBuilder().append(caller.getFileName()).append("(")
                .append(caller.getLineNumber()).append(")").toString();
    }

    private static Pair<String, String> getLogcatAndFileLog(String tag, String message) {
        String logExtraInfo = getLogExtraInfo();
        String logcatLog = concatLog(logExtraInfo, message);
        String fileLog = concatLogWithTag(tag, logExtraInfo, message);
        return new Pair<String, String>(logcatLog, fileLog);
    }

    public static void i(String tag, String message) {
        Pair<String, String> logs = getLogcatAndFileLog(tag, message);
        Log.i(tag, logs.first);
        if (mLogToFile) {
            sLog4J.info(logs.second);
        }
    }

    /**
     * Logs the message, the thread id and name, and a fresh stack trace as one debug entry.
     * Because this method calls d itself, the location prefix names this file rather than the code
     * that called printCallStack.
     */
    public static void printCallStack(String tag, String message) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        printWriter.println(message);
        printWriter.println(String.format("Current thread id (%s); thread name (%s)",
                Thread.currentThread().getId(),
                Thread.currentThread().getName()));
        new Throwable("Call stack").printStackTrace(printWriter);
        d(tag, writer.toString());
    }

    /**
     * A second call reaches ConfigureLog4J only to be refused, but it still points sLog4J at a
     * logger with the new name. That logger still writes through the root's file, which is named
     * after the first package.
     */
    public static void registerLogger(Context context, String packageName) {
        if (!mLogToFile) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }
        ConfigureLog4J.configure(context, packageName);
        sLog4J = Logger.getLogger(packageName);
    }

    public static void v(String tag, String message) {
        Pair<String, String> logs = getLogcatAndFileLog(tag, message);
        Log.v(tag, logs.first);
        if (mLogToFile) {
            // Verbose messages go to the file at debug level, the lowest level the file logger is
            // given.
            sLog4J.debug(logs.second);
        }
    }

    public static void w(String tag, String message) {
        Pair<String, String> logs = getLogcatAndFileLog(tag, message);
        Log.w(tag, logs.first);
        if (mLogToFile) {
            sLog4J.warn(logs.second);
        }
    }

}
