package com.example.sayadankish.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Smart debugger: Automatically detects caller method and line number.
     */
    public static void debugLog(String tag, String msg) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // The caller is the frame after debugLog's own. Which index that is depends on the VM: ART
        // lists VMStack and getStackTrace first (debugLog at 2), a desktop JVM only getStackTrace.
        int self = 0;
        while (!LogUtils.class.getName().equals(stackTrace[self].getClassName())) self++;
        StackTraceElement caller = stackTrace[self + 1];

        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();

        String formattedMsg = "[" + className + "." + methodName + "(" + caller.getFileName() + ":" + lineNumber + ")] " + msg;
        // Output looks like "[com.example.Foo.bar(Foo.java:42)] msg"; the line number is negative
        // when the frame has no line information.
        Log.d(tag, formattedMsg);
    }
}
