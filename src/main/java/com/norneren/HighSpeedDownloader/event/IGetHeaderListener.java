/*
 * Callbacks for a header task: start, cancel, and completion with two integer counts.
 */
package com.norneren.HighSpeedDownloader.event;

import com.norneren.HighSpeedDownloader.downloader.GetHeaderTask;

public interface IGetHeaderListener {

	public void complete(GetHeaderTask task,int ok_count,int hit_count);

	public void start();

	public void cancel();

}
