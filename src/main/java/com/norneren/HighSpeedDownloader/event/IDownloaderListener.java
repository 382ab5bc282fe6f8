package com.norneren.HighSpeedDownloader.event;

import com.norneren.HighSpeedDownloader.downloader.AsyncDownloadTask;

/**
 * ダウンローダイベント
 */
public interface IDownloaderListener {

	/**
	 * ダウンロード完了
	 * @param task 完了したダウンロードタスク
	 */
    public void complete(AsyncDownloadTask task);

    /**
     * 進捗状況
     * @param task
     * @param percent
     * @param cur_id
     */
    public void progress(AsyncDownloadTask task,int percent,int cur_id);

    /** ダウンロード開始 */
    public void start();

    /** ダウンロードキャンセル */
    public void cancel();

}
