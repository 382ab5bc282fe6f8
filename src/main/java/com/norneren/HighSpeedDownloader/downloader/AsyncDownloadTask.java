/*
 * Downloads one byte range of a URL into a part file on a background thread and reports to an
 * IDownloaderListener. The constructor empties the part file unless resuming is both wanted and
 * possible. doInBackground then appends from where that file ends, sending a Range header when the
 * server can resume. Failures never escape the task: they become a numeric code and a message,
 * read later through getError and getErrorMsg.
 */
package com.norneren.HighSpeedDownloader.downloader;

import android.os.Handler;

import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.event.IDownloaderListener;
import com.norneren.debug.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AsyncDownloadTask extends AsyncTask2<Integer, Integer, Integer> {

	private String _url;
	private String _download_path;
	private long _startByte;
	private long _endByte;
	private boolean _can_resume;
	private boolean _use_resume;
	private int _downloadFileSizeCount;
	private int _sizeReadBytes;
	public boolean isComplete;
	private int _error_code;
	private String _errorMsg;
	private IDownloaderListener _listener;
	private Handler _handler;

	public AsyncDownloadTask(String url, String download_path, long startByte, long endByte, boolean can_resume,
			boolean use_resume) {
		_url = url;
		_download_path = download_path;
		_startByte = startByte;
		_endByte = endByte;
		_can_resume = can_resume;
		_use_resume = use_resume;
		_downloadFileSizeCount = 0;
		_error_code = 0;
		_errorMsg = null;

		// Without resuming, the part file is recreated empty, so its length adds nothing to the
		// start offset. If creating it fails, the code is left at ERROR_UNKNOWN and doInBackground
		// returns at once.
		if (!_use_resume || !_can_resume) {
			File temporaryFile = new File(_download_path);
			if (temporaryFile.exists())
				temporaryFile.delete();
			try {
				temporaryFile.createNewFile();
			} catch (IOException e) {
				DLog.e(e);
				_errorMsg = e.getMessage();
				_error_code = IDs.ERROR_UNKNOWN;
			}
		}
	}

	public void setListener(IDownloaderListener listener) {
		_listener = listener;
	}

	@Override
	public void onPreExecute() {
		// The Handler binds to the thread that runs onPreExecute, so the start callback posted
		// from doInBackground runs there and not on the worker.
		_handler = new Handler();
	}

	@Override
	public Integer doInBackground(Integer... params) {
		if (_error_code != 0)
			return 0;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null)
					_listener.start();
			}
		});
		// With _startByte 1000 and 300 bytes already in the part file, the request starts at 1300.
		// _endByte is the last byte the Range header asks for, so only when the start passes it does
		// the single-pass do-while break out and nothing is fetched.
		File temporaryFile = new File(_download_path);
		// resume after the bytes already written to the part file
		long startByte = _startByte + temporaryFile.length();

		HttpURLConnection connection = null;
		InputStream is = null;
		FileOutputStream os = null;
		do {
			if (startByte > _endByte)
				break;
			try {
				URL url = new URL(_url);
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(IDs.CONNECTION_TIME_OUT);
				connection.setConnectTimeout(IDs.CONNECTION_TIME_OUT);
				connection.setRequestMethod("GET");
				if (_can_resume) {
					connection.setRequestProperty("Range", String.format("bytes=%d-%d", startByte, _endByte));
				}
				connection.connect();
				// Both full and partial responses are written. Any other status writes nothing and
				// leaves the error code at 0.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
						|| connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					is = connection.getInputStream();
					os = new FileOutputStream(temporaryFile, true);
					byte[] buffReadBytes = new byte[4096];
					_sizeReadBytes = is.read(buffReadBytes);

					while (_sizeReadBytes != -1) {
						os.write(buffReadBytes, 0, _sizeReadBytes);
						// _downloadFileSizeCount counts only the bytes received in this run, not
						// those already in the part file.
						_downloadFileSizeCount += _sizeReadBytes;
						publishProgress(_sizeReadBytes, _downloadFileSizeCount);
						// Cancellation is checked after each buffer is written, so a cancelled
						// task keeps what it has already appended.
						if (isCancelled())
							break;
						_sizeReadBytes = is.read(buffReadBytes);
					}
					isComplete = true;
				}
			} catch (MalformedURLException e) {
				_error_code = IDs.ERROR_UNKNOWN;
				_errorMsg = e.getMessage();
				DLog.e(e);
			} catch (ProtocolException e) {
				_error_code = IDs.ERROR_UNKNOWN;
				_errorMsg = e.getMessage();
				DLog.e(e);
			} catch (SocketException e) {
				_error_code = IDs.ERROR_UNKNOWN;
				_errorMsg = e.getMessage();
				DLog.e(e);
			} catch (SocketTimeoutException e) {
				_error_code = IDs.ERROR_SOCKET;
				_errorMsg = e.getMessage();
				DLog.e(e);
			} catch (IOException e) {
				// The IOException is classed by its message text: null gives an unknown error, an
				// authority complaint a URL failure, a full disk no free space and anything else a
				// socket error.
				String error = e.getMessage();
				if (error == null)
					_error_code = IDs.ERROR_UNKNOWN;
				else if (error.indexOf("Authority expected") >= 0)
					_error_code = IDs.ERROR_URL_FAILED;
				else if (error.indexOf("No space") >= 0)
					_error_code = IDs.ERROR_NOT_FREE_SPACE;
				else
					_error_code = IDs.ERROR_SOCKET;

				_errorMsg = error;
				DLog.e(e);
			} catch (Exception e) {
				_error_code = IDs.ERROR_SOCKET;
				_errorMsg = e.getMessage();
				DLog.e(e);
			} finally {
				// Cleanup runs whether the copy succeeded or failed. Each close is guarded, so one
				// failure does not stop the others.
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						DLog.e(e);
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						DLog.e(e);
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						DLog.e(e);
					}
				}
			}
		} while (false);
		return 0;
	}

	public long getStartByte() {
		return _startByte;
	}

	public long getEndByte() {
		return _endByte;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values holds the chunk size and the run's total as they were when published.
		if (_listener != null)
			_listener.progress(this, values[0], values[1]);
	}

	@Override
	public void onPostExecute(Integer result) {
		if (_listener != null) {
			// The listener is dropped after complete, so it is called at most once.
			_listener.complete(this);
			_listener = null;
		}
		_handler = null;
	}

	public int getError() {
		return _error_code;
	}

	public String getErrorMsg() {
		return _errorMsg == null ? "unknown" : _errorMsg;
	}

	@Override
	public void onCancelled() {
		if (_listener != null)
			_listener.cancel();
	}

	public String getUrl() {
		return _url;
	}

	public void setDownloadPath(String path) {
		_download_path = path;
	}

	public String getDownloadPath() {
		return _download_path;
	}

	public void deletePartFile() {
		File file = new File(_download_path);
		if (file.exists())
			file.delete();
	}

	/**
	 * After this call, getUrl and getDownloadPath return null, and the part file can no longer be
	 * reached through this task.
	 */
	public void dispose() {
		_url = null;
		_download_path = null;
	}
}
