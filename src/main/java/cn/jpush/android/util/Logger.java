/*
 * Thin wrapper over android.util.Log. The two-argument d and w pass the tag and message straight
 * to Log.d and Log.w.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * 日志输出。
 */
public final class Logger {

    private Logger() {
    }

    // 无参数的调用其内容已被去除，不输出
    public static void d() {
    }

    public static void e() {
    }

    public static void d(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    public static void w(final String tag, final String msg) {
        Log.w(tag, msg);
    }
}
