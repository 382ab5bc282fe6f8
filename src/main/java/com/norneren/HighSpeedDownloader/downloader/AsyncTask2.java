/*
 * Base of the download, header, concat and folder-move tasks. Works like android.os.AsyncTask, but
 * every task gets a thread of its own, so the ranges of one file download side by side.
 * onPreExecute runs on the calling thread, doInBackground on the task's thread, and the other
 * callbacks on the main thread. A cancelled task gets onCancelled instead of onPostExecute, also
 * when it was cancelled before doInBackground began.
 */
package com.norneren.HighSpeedDownloader.downloader;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncTask2<Params, Progress, Result> {

	private volatile boolean _is_cancelled;
	private Handler _main_handler;
	private Thread _thread;

	public final AsyncTask2<Params, Progress, Result> execute(final Params... params) {
		_main_handler = new Handler(Looper.getMainLooper());
		onPreExecute();
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = _is_cancelled ? null : doInBackground(params);
				_main_handler.post(new Runnable() {
					@Override
					public void run() {
						if (_is_cancelled) {
							onCancelled();
						} else {
							onPostExecute(result);
						}
					}
				});
			}
		});
		_thread.start();
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		_is_cancelled = true;
		if (mayInterruptIfRunning && _thread != null) {
			_thread.interrupt();
		}
		return true;
	}

	public final boolean isCancelled() {
		return _is_cancelled;
	}

	protected final void publishProgress(final Progress... values) {
		_main_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!_is_cancelled) {
					onProgressUpdate(values);
				}
			}
		});
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}
}
