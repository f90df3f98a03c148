/*
 * Carries one download's URL, message text and end flags, and is passed to the download service as
 * a Serializable Intent extra. The type checks tell APK downloads and push messages apart from
 * plain custom downloads.
 */
package cn.jpush.android.data;

import android.content.Context;

import java.io.Serializable;

/**
 * 一个下载任务；本类的实例为自定义下载。
 */
public class DownloadEntity implements Serializable {

    /**
     * transient, so the context is dropped when the task is serialized; the service sets it again
     * after reading the task back.
     */
    public transient Context context;
    public String url;
    public String message;
    public boolean errored;
    public boolean stopped;
    public boolean finished;

    public final boolean isNotification() {
        return this instanceof DownloadNotification;
    }

    public final boolean isPushMessage() {
        return this instanceof PushMessage;
    }

    public final boolean isCustom() {
        // Exact class comparison, so both subclasses return false here.
        return this.getClass() == DownloadEntity.class;
    }
}
