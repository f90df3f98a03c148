/*
 * Integer codes for why a download stopped. isFailure counts every code from 1 upward as a
 * failure, so 0 or a negative value is not a failure.
 */
package cn.jpush.android.service;

/**
 * 下载停止的原因。
 */
public final class DownloadResult {

    public static final int SERVER_ERROR = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int FILE_ERROR = 3;

    private DownloadResult() {
    }

    public static boolean isFailure(final int result) {
        return result >= DownloadResult.SERVER_ERROR;
    }
}
