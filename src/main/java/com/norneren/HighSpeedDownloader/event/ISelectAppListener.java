package com.norneren.HighSpeedDownloader.event;

/**
 * アプリ選択イベント
 */
public interface ISelectAppListener {

	/** キャンセル */
	public void canceled();
}
