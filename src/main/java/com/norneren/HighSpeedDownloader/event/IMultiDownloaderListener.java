/*
 * Callbacks for completion by integer key, percent progress, and download start.
 */
package com.norneren.HighSpeedDownloader.event;

public interface IMultiDownloaderListener {

	public void complete(int key);

	public void progress(int percent);

	public void downloadStart();
}
