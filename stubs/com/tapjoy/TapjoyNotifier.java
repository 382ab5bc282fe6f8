// Stand-in for the Tapjoy offers SDK, which cannot be had here: answer to a balance request.
package com.tapjoy;

public interface TapjoyNotifier {
	public void getUpdatePoints(String currencyName, int pointTotal);

	public void getUpdatePointsFailed(String error);
}
