/*
 * Two parameterless callbacks, start and end.
 */
package com.norneren.HighSpeedDownloader.service;

public interface IWorkerThreadListener {

	public void start();

	public void end();
}
