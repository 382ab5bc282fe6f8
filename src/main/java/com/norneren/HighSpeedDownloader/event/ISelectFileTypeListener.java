package com.norneren.HighSpeedDownloader.event;

/**
 * ダウンロードタイプ選択イベント
 */
public interface ISelectFileTypeListener {
	/**
	 * 選択イベント
	 * @param extension 拡張子
	 * @param mime_type MIME TYPE
	 */
	public void selected(String extension,String mime_type);
}
