/*
 * Callback that receives the chosen download directory as a path string.
 */
package com.norneren.HighSpeedDownloader.event;

/**
 * ダウンロードディレクトリ選択イベント
 */
public interface ISelectDownloadDirListener {

	public void selected(String download_dir);
}
