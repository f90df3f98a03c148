/*
 * Public entry point for checks on the push service. The stop flag is read from the app's private
 * push_service preferences and is never written here.
 */
package cn.jpush.android.service;

import android.content.Context;

/**
 * 推送服务的对外接口。
 */
public final class ServiceInterface {

    private ServiceInterface() {
    }

    // 应用保存的“推送已停止”标志，未设置时为 false
    public static boolean isPushStopped(final Context context) {
        return context.getSharedPreferences("push_service", Context.MODE_PRIVATE)
                .getBoolean("push_stopped", false);
    }
}
