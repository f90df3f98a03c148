/*
 * Plain holder of a local notification's id, due time, title and content, turned into JSON text
 * for the content column of the notification database.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用填写的本地通知。
 */
public final class JPushLocalNotification {

    private long notificationId;
    private long broadcastTime;
    private String title;
    private String content;

    public long getNotificationId() {
        return this.notificationId;
    }

    public void setNotificationId(final long notificationId) {
        this.notificationId = notificationId;
    }

    public long getBroadcastTime() {
        return this.broadcastTime;
    }

    public void setBroadcastTime(final long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    // 转为 JSON 字符串存入数据库
    public String toJSON() {
        try {
            // The keys are id, broadcastTime, title and content; org.json removes a key whose
            // value is null, so a notification with no title or content keeps only id and
            // broadcastTime.
            return new JSONObject().put("id", this.notificationId)
                    .put("broadcastTime", this.broadcastTime)
                    .put("title", this.title).put("content", this.content)
                    .toString();
        } catch (final JSONException e) {
            // Callers get an empty string instead of an exception when building the JSON fails.
            return "";
        }
    }
}
