package com.norneren.HighSpeedDownloader.event;

/**
 * Tapjoy ポイント消費リスナークラス
 */
public interface TapjoySpendPointsListener {

	/**
	 * ポイント消費処理のレスポンス
	 * @param currencyName
	 * @param pointTotal
	 */
	public void getSpendPointsResponse(String currencyName,int pointTotal);

}
