/*
 * Sets up log4j's root logger so that records go to a size-capped rolling file in a per-package
 * directory on external storage. Only the first call does any work, and later calls just warn. A
 * package name that is empty or contains a path separator is rejected. If the file appender cannot
 * be created, the root level is still set but no file is written.
 */
package miui.cloud.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.os.Build;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

class ConfigureLog4J {

    private static final String TAG = "ConfigureLog4J";

    public static final String MIUI_LOG_EXTERNAL_PATH = "/MIUI/debug_log/";

    private static final Level LOG_LEVEL = Level.DEBUG;

    private static final Level USER_LOG_LEVEL = Level.INFO;

    private static final int MAX_BACKUP_COUNT = 4;

    private static final int MAX_FILE_SIZE = 1024 * 1024;

    private static final String FILE_LOG_PATTERN = "%d - [%p::%c] - %m%n";

    /**
     * getAndSet checks and sets the flag in one atomic step, so only one caller across threads
     * gets past the first check, even if its package name is then rejected.
     */
    private static final AtomicBoolean mConfig = new AtomicBoolean();

    static void configure(Context context, String packageName) {
        if (mConfig.getAndSet(true)) {
            Log.w(TAG, "config can only call once");
            return;
        }

        if (TextUtils.isEmpty(packageName) || packageName.contains(File.separator)) {
            throw new IllegalArgumentException("packageName cannot be empty and cannot contains '/'");
        }

        Logger logger = Logger.getRootLogger();

        RollingFileAppender fileAppender = null;
        try {
            // The resulting file is <external
            // storage>/MIUI/debug_log/<packageName>/<packageName>.log, so package "com.x" logs to
            // .../MIUI/debug_log/com.x/com.x.log.
            File miuiDebugLogDir = new File(Environment.getExternalStorageDirectory(),
                    MIUI_LOG_EXTERNAL_PATH);
            File packageLogDir = new File(miuiDebugLogDir, packageName);
            if (!packageLogDir.isDirectory()) {
                packageLogDir.mkdirs();
            }
            File logFile = new File(packageLogDir, packageName + ".log");
            fileAppender = new RollingFileAppender(new PatternLayout(
                    FILE_LOG_PATTERN), logFile.getAbsolutePath());
            fileAppender.setName(packageName);
        } catch (IOException e) {
            Log.e(TAG, "failed to init file appender");
        }

        if (fileAppender != null) {
            // Rolls over at 1 MiB and keeps up to 4 backups (.1 to .4), so about 5 MiB at most on
            // disk.
            fileAppender.setMaximumFileSize(MAX_FILE_SIZE);
            fileAppender.setMaxBackupIndex(MAX_BACKUP_COUNT);
            fileAppender.setImmediateFlush(true);
            // On non-development builds only INFO and above reach the file, even though the root
            // level set below is DEBUG.
            if (!Build.IS_DEVELOPMENT_VERSION) {
                fileAppender.setThreshold(USER_LOG_LEVEL);
            }
            logger.addAppender(fileAppender);
        }
        // Runs even when the appender could not be created, so the level is always set.
        logger.setLevel(LOG_LEVEL);
        Log.i(TAG, "log system inited");
    }

}
