package com.norneren.HighSpeedDownloader.event;

/**
 * スレッド数選択のリスナークラス
 */
public interface IThreadConfSelectListener {

	/**
	 * スレッド数の選択
	 * @param id
	 */
	public void select(int id);
}
