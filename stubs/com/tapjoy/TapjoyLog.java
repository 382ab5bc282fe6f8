// Stand-in for the Tapjoy offers SDK, which cannot be had here: its log switch, which has no log.
package com.tapjoy;

public class TapjoyLog {
	public static void enableLogging(boolean enable) {
	}
}
