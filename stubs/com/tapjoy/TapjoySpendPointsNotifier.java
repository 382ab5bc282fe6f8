// Stand-in for the Tapjoy offers SDK, which cannot be had here: answer to a spend request.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	public void getSpendPointsResponse(String currencyName, int pointTotal);

	public void getSpendPointsResponseFailed(String error);
}
