/*
 * Single start callback, given a flag saying whether to use a proxy.
 */
package com.norneren.HighSpeedDownloader.event;

public interface IRetryListener {

	public void start(boolean use_proxy);

}
