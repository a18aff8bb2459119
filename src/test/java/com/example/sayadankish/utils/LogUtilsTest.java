/*
 * Checks that LogUtils.debugLog begins its message under the given tag with the calling class and
 * method and the file name, in the form "[class.method(File.java:".
 */
package com.example.sayadankish.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void logNamesItsCaller() {
        LogUtils.debugLog("TAG", "hello");
        String expected = "[" + LogUtilsTest.class.getName() + ".logNamesItsCaller(LogUtilsTest.java:";
        assertEquals(expected, ShadowLog.getLogsForTag("TAG").get(0).msg.substring(0, expected.length()));
    }
}
