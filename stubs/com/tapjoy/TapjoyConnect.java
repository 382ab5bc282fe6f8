/*
 * Stand-in for the Tapjoy offers SDK, which cannot be had here. It keeps a balance that starts at
 * 0 and that nothing in the app can raise, so every spend is refused; answers come on a worker
 * thread, as the SDK gives them. The offer wall is a plain empty screen (OfferWallActivity).
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;

public class TapjoyConnect {
	private static TapjoyConnect _instance;
	private static final String CURRENCY_NAME = "points";

	private final Context _context;
	private int _points;

	private TapjoyConnect(Context context) {
		_context = context;
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		_instance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return _instance;
	}

	public void initVideoAd(TapjoyVideoNotifier notifier) {
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		new Thread(new Runnable() {
			public void run() {
				notifier.getUpdatePoints(CURRENCY_NAME, _points);
			}
		}).start();
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (TapjoyConnect.this) {
					if (amount > _points) {
						notifier.getSpendPointsResponseFailed("Balance too low");
						return;
					}
					_points -= amount;
				}
				notifier.getSpendPointsResponse(CURRENCY_NAME, _points);
			}
		}).start();
	}

	public void showOffers() {
		_context.startActivity(new Intent(_context, OfferWallActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
