/*
 * Empty logging hooks: callers such as processTask call them only to mark a branch, and each call
 * returns at once.
 */
package cn.jpush.android.util;

/**
 * The log points of the download code. Its calls carry no message, so nothing is written.
 */
public class Logger {
    public static void info() {
    }

    public static void debug() {
    }

    public static void warn() {
    }

    public static void error() {
    }

    public static void exception() {
    }
}
