/*
 * Static helpers that write messages to the Android log under one tag at debug, warning, error and
 * info levels. decorateMsg prefixes each message with the current thread's name and the calling
 * class and method. The constant flags switch parts of that prefix, and with the values shown a
 * call from UriHelper.match reads like "[main]UriHelper.match: text".
 */
package com.sonyericsson.socialengine.utils;

import android.util.Log;

/**
 * This class is used for application specific logging purposes.
 */
public class Logging {

    /**
     * Tag used to filter logs on.
     */
    private static final String TAG = "SocialEngine";

    /**
     * If the logging features should be enabled.
     */
    private static final boolean ENABLE_LOGGING = true;

    /**
     * Mark if the name of the actual thread that is running the log calling should be printed first
     * in the log message.
     */
    private static final boolean PRINT_THREAD_NAME = true;

    /**
     * Mark if the name of the actual method should be included in the formated log message.
     */
    private static final boolean PRINT_METHOD_NAME = true;

    /**
     * Mark if the name of the actual class(not including the package) should be included in the
     * formated log message.
     */
    private static final boolean PRINT_CLASS_NAMES = true;

    /**
     * Each log method must call decorateMsg directly, since decorateMsg reads a fixed stack depth
     * to find the caller.
     */
    public static void logD(final String msg) {
        if (ENABLE_LOGGING) {
            Log.d(TAG, decorateMsg(msg));
        }
    }

    public static void logW(final String msg) {
        if (ENABLE_LOGGING) {
            Log.w(TAG, decorateMsg(msg));
        }
    }

    public static void logE(final String msg) {
        if (ENABLE_LOGGING) {
            Log.e(TAG, decorateMsg(msg));
        }
    }

    public static void logI(final String msg) {
        if (ENABLE_LOGGING) {
            Log.i(TAG, decorateMsg(msg));
        }
    }

    /**
     * Fetch information about the calling thread. (Thread name/Class name/Method name)
     */
    private static String decorateMsg(final String msg) {
        // get the stack trace
        final StackTraceElement stacktrace[] = Thread.currentThread().getStackTrace();
        // Index 4 is taken as the caller's frame. This holds only while the chain is caller, one
        // log method, then decorateMsg; adding or removing a layer reports a different frame.
        final StackTraceElement e = stacktrace[4];
        String className = e.getClassName();
        // lastIndexOf gives -1 for a class without a package, so substring(0) keeps the whole
        // name. Otherwise "a.b.Foo" becomes "Foo", and a nested class keeps its "Outer$Inner"
        // form.
        final int idx = className.lastIndexOf('.');
        className = className.substring(idx + 1);
        final String methodName = e.getMethodName();
        final StringBuilder formattedLog = new StringBuilder();
        formattedLog.append("[");
        // Append the thread name as prefix
        if (PRINT_THREAD_NAME) {
            formattedLog.append(Thread.currentThread().getName());
        }
        formattedLog.append("]");
        if (PRINT_CLASS_NAMES) {
            formattedLog.append(className);
        }
        if (PRINT_METHOD_NAME) {
            formattedLog.append(".").append(methodName);
        }
        if (formattedLog.length() > 0) {
            formattedLog.append(": ");
        }
        formattedLog.append(msg);
        return formattedLog.toString();
    }

}
