package com.example.sayadankish.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Smart debugger: Automatically detects caller method and line number.
     */
    public static void debugLog(String tag, String msg) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Index 3 is the caller (2 is debugLog itself, 1 is getStackTrace)
        StackTraceElement caller = stackTrace.length > 3 ? stackTrace[3] : stackTrace[2];

        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();

        String formattedMsg = "[" + className + "." + methodName + "(" + caller.getFileName() + ":" + lineNumber + ")] " + msg;
        // Output looks like "[com.example.Foo.bar(Foo.java:42)] msg"; the line number is negative
        // when the frame has no line information.
        Log.d(tag, formattedMsg);
    }
}
