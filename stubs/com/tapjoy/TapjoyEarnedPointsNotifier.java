// Stand-in for the Tapjoy offers SDK, which cannot be had here: told of points earned.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	public void earnedTapPoints(int amount);
}
