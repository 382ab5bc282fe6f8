// Stand-in for the Tapjoy offers SDK, which cannot be had here: told of video ads.
package com.tapjoy;

public interface TapjoyVideoNotifier {
	public void videoReady();

	public void videoComplete();

	public void videoError(int statusCode);
}
