/*
 * Read-only view of one notification row, filled through its package-private fields by
 * NotificationDatabase.readRecord; id is -1 when the cursor had no row.
 */
package cn.jpush.android.data;

/**
 * 数据库中的一条本地通知。
 */
public final class NotificationRecord {

    long id;
    int status;
    String content;
    long broadcastTime;
    long addTime;

    public long getId() {
        return this.id;
    }

    public int getStatus() {
        return this.status;
    }

    public String getContent() {
        return this.content;
    }

    public long getBroadcastTime() {
        return this.broadcastTime;
    }

    public long getAddTime() {
        return this.addTime;
    }
}
