package com.norneren.HighSpeedDownloader.event;

import com.norneren.HighSpeedDownloader.downloader.ConcatTask;

/**
 * Concatタスクのリスナークラス
 */
public interface IConcatListener {

	/**
	 * タスク完了
	 * @param task
	 */
	public void complete(ConcatTask task);

	/**
	 * 進捗状況
	 * @param percent
	 */
	public void progress(int percent);

	/** キャンセル */
	public void cancel();
}
