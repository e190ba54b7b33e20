package com.meldevo.m11.debug;

import java.util.StringJoiner;

/**
 * Debug tracing. Each flag is off until a caller sets it, and a line is printed to System.err
 * only while the flag that covers it is on: Invocations for enter and exit, IO and Verbose for
 * log lines of their severity, and any flag but Invocations for a plain log line.
 */
public class M11Debug {
    public static boolean Invocations = false;
    public static boolean IO = false;
    public static boolean Verbose = false;
    public static boolean Development = false;

    public static final int kSeverityIO = 1;
    public static final int kSeverityVerbose = 2;

    public static void enter() {
        enter(null);
    }

    public static void enter(Object anObject) {
        if (Invocations) {
            print("enter " + caller(), identity(anObject));
        }
    }

    public static void exit() {
        exit(null);
    }

    public static void exit(Object anObject) {
        if (Invocations) {
            print("exit " + caller(), identity(anObject));
        }
    }

    public static void log(String aMessage) {
        if (IO || Verbose || Development) {
            print(aMessage);
        }
    }

    public static void log(int aSeverity, Object anObject) {
        log(aSeverity, anObject, null);
    }

    public static void log(int aSeverity, Object anObject, String aMessage) {
        if ((aSeverity == kSeverityIO && IO) || (aSeverity == kSeverityVerbose && Verbose)) {
            print(aMessage, anObject);
        }
    }

    private static String caller() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(M11Debug.class.getName())) {
                return frame.getClassName() + "." + frame.getMethodName();
            }
        }
        return "";
    }

    /**
     * Names the object without calling its toString, which may not work before its constructor
     * has run.
     */
    private static String identity(Object anObject) {
        return anObject == null ? null : anObject.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(anObject));
    }

    private static void print(Object... theParts) {
        StringJoiner line = new StringJoiner(" : ", "[M11Debug] ", "");
        for (Object part : theParts) {
            if (part != null) {
                line.add(String.valueOf(part));
            }
        }
        System.err.println(line);
    }
}
