/*
 * Checks that MyLog, once registered with a package name, writes its lines to
 * MIUI/debug_log/<package>/<package>.log under external storage, with the level and package in
 * brackets before the tag. It also checks that exceptions are written with their type and message,
 * and that debug lines are left out.
 */
package miui.cloud.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {
    @Test
    public void writesThroughLog4jToThePackageFileAtInfoAndAbove() throws Exception {
        // Registration has to come first, because the log file's folder and name and the bracketed
        // package in each line are taken from this name.
        MyLog.registerLogger(RuntimeEnvironment.getApplication(), "com.example.logs");
        MyLog.i("Sync", "uploaded 3 records");
        MyLog.d("Sync", "debug detail");
        MyLog.e("Sync", "failed", new IllegalStateException("boom"));

        File file = new File(Environment.getExternalStorageDirectory(),
                "MIUI/debug_log/com.example.logs/com.example.logs.log");
        // The whole file is read as UTF-8, and each assertion passes the text as its message, so a
        // failure prints what was actually logged.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The prefix and the message are checked separately, so the test does not depend on what
        // the line holds between them.
        assertTrue(text, text.contains("[INFO::com.example.logs] - Sync: "));
        assertTrue(text, text.contains(": uploaded 3 records"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        // not a development build: the file keeps INFO and above
        assertFalse(text, text.contains("debug detail"));
    }
}
