/*
 * Joins the part files of AsyncDownloadTask instances into the final file on a background thread
 * and reports to an IConcatListener. Parts are appended in array order, so the array must be
 * ordered by byte range. A single part is renamed instead of copied; a failed rename is
 * ERROR_UNKNOWN.
 * Errors are caught and kept as a code and a message.
 */
package com.norneren.HighSpeedDownloader.downloader;

import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.event.IConcatListener;
import com.norneren.debug.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

public class ConcatTask extends AsyncTask2<Integer, Integer, Integer> {

	private String _download_path;
	private AsyncDownloadTask[] _tasks;
	private int _error_code;
	private String _errorMsg;
	private long _update_timer;
	private IConcatListener _listener;

	public ConcatTask(String download_path, AsyncDownloadTask[] tasks) {
		_download_path = download_path;
		_tasks = tasks;
		_error_code = 0;
		_errorMsg = null;
	}

	public void setListener(IConcatListener listener) {
		_listener = listener;
	}

	@Override
	public void onPreExecute() {
	}

	public int getError() {
		return _error_code;
	}

	public String getErrorMsg() {
		return _errorMsg;
	}

	@Override
	public Integer doInBackground(Integer... params) {
		try {
			// With several parts, the target is deleted first, so the output starts empty instead
			// of being appended to an earlier result.
			if (_tasks.length != 1) {
				File newFile = new File(_download_path);
				if (newFile.exists())
					newFile.delete();
				FileOutputStream outstream = new FileOutputStream(newFile);
				int total_file_size = 0;
				long update_timer = 0;
				for (int i = 0; i < _tasks.length; ++i) {
					AsyncDownloadTask task = _tasks[i];
					File file = new File(task.getDownloadPath());
					FileInputStream instream = new FileInputStream(file);

					byte[] buffReadBytes = new byte[4096];
					int sizeReadBytes = instream.read(buffReadBytes);

					while (sizeReadBytes != -1) {
						outstream.write(buffReadBytes, 0, sizeReadBytes);
						total_file_size += sizeReadBytes;
						// Progress is published at most about once a second. update_timer starts
						// at 0, so the first buffer always publishes.
						if (System.currentTimeMillis() > update_timer + 1000) {
							publishProgress(total_file_size);
							update_timer = System.currentTimeMillis();
						}
						sizeReadBytes = instream.read(buffReadBytes);
					}
					instream.close();
				}
				outstream.close();
			} else {
				// a single part only needs to be moved into place
				publishProgress(1);
				// In the single-part case the progress value is just 1, not a byte count.
				AsyncDownloadTask task = _tasks[0];
				File file = new File(task.getDownloadPath());
				if (!file.renameTo(new File(_download_path))) {
					_error_code = IDs.ERROR_UNKNOWN;
					_errorMsg = "rename failed " + _download_path;
				}
			}
		} catch (SocketException e) {
			_error_code = IDs.ERROR_SOCKET;
			_errorMsg = e.getMessage();
			DLog.e(e);
		} catch (IOException e) {
			// As in AsyncDownloadTask, a null message gives an unknown error, a full disk no free
			// space and anything else a socket error.
			String error = e.getMessage();
			if (error == null)
				_error_code = IDs.ERROR_UNKNOWN;
			else if (e.getMessage().indexOf("No space") >= 0)
				_error_code = IDs.ERROR_NOT_FREE_SPACE;
			else
				_error_code = IDs.ERROR_SOCKET;
			_errorMsg = e.getMessage();
			DLog.e(e);
		} catch (Exception e) {
			_error_code = IDs.ERROR_SOCKET;
			_errorMsg = e.getMessage();
			DLog.e(e);
		}
		return 0;
	}

	@Override
	public void onCancelled() {
		if (_listener != null)
			_listener.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// A second throttle on the UI side drops updates that arrive within 500 ms of the last
		// delivered one.
		if (System.currentTimeMillis() >= _update_timer + 500) {
			_update_timer = System.currentTimeMillis();
			if (_listener != null)
				_listener.progress(values[0]);
		}
	}

	@Override
	public void onPostExecute(Integer result) {
		if (_listener != null) {
			_listener.complete(this);
			_listener = null;
		}
		// Clearing the path and the tasks means this instance cannot be run again.
		_download_path = null;
		_tasks = null;
	}
}
