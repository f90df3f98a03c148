/*
 * Callbacks for one download: onProgress after each chunk, then either onStop with a
 * DownloadResult code or onFinish with the saved path and whether fewer bytes arrived than
 * announced.
 */
package cn.jpush.android.service;

/**
 * 下载的回调。
 */
interface DownloadTask {

    void onStop(int result);

    void onProgress(long current, long total);

    void onFinish(String absolutePath, boolean interrupted);
}
