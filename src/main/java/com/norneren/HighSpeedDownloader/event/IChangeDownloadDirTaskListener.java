package com.norneren.HighSpeedDownloader.event;

/**
 * ダウンロードディレクトリ変更タスクのリスナークラス
 */
public interface IChangeDownloadDirTaskListener {

	/** タスク完了 */
	public void complete();

}
