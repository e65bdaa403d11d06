/*
 * Static e, d and i methods, each with and without a Throwable, that Connection and ImJsonUtils
 * call in place of android.util.Log.
 */
package com.cyneno.utils;

/**
 * ClassName MyLog     
 * Description 自定义的日志Util类                    
 */
public class MyLog {
    public static void e(String tag, String msg) {
    }

    public static void e(String tag, String msg, Throwable e) {
    }

    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable e) {
    }

    public static void i(String tag, String msg) {
    }

    public static void i(String tag, String msg, Throwable e) {
    }
}
