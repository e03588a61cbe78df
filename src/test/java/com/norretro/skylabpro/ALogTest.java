/*
 * Tests ALog's routing. With file logging off, lines go to logcat under a tag prefixed with
 * stbserver-. With file logging on after prepare(), lines are written to log.txt in the files
 * directory, and i() lines are dropped while debug is off.
 */
package com.norretro.skylabpro;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ALogTest {

    @After
    public void tearDown() {
        // These flags are static, so they are reset here to keep them from affecting later tests.
        ALog.bLog2File = false;
        ALog.debug = false;
    }

    @Test
    public void linesGoToLogTxtWhenFileLoggingIsOnElseToLogcat() throws Exception {
        ALog.debug = true;
        ALog.i("scan", "to logcat");
        assertTrue(ShadowLog.getLogsForTag("stbserver-scan").get(0).msg.equals("to logcat"));

        ALog.bLog2File = true;
        ALog.prepare();
        ALog.i("scan", "first line");
        ALog.e("always written");
        ALog.debug = false;
        ALog.i("scan", "not while debug is off");
        String log = new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt").toPath()), "UTF-8");
        // A file line has the form prefixed tag, slash, two spaces, message, newline.
        assertTrue(log, log.startsWith("stbserver-scan/  first line\n"));
        assertTrue(log, log.contains("]always written\n"));
        assertTrue(log, !log.contains("not while debug is off"));
    }
}
