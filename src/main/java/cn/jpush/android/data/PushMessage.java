/*
 * A download whose saved file path ends up in contentUrl, as the tests read it back.
 */
package cn.jpush.android.data;

/**
 * 内容需下载的推送消息。
 */
public final class PushMessage extends DownloadEntity {

    public String contentUrl;
}
