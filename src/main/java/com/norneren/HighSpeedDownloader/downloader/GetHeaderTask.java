/*
 * Probes a download URL on a background thread: a plain GET reads Content-Length into the download
 * size, then a second GET with a Range header from 0 to that size records the HTTP status. A
 * Handler created in onPreExecute lets doInBackground post the listener's start callback, and
 * onPostExecute passes size and status to the listener's complete callback. Failures do not stop
 * the task; they are kept as an error code and message that callers read through getError and
 * getErrorMsg. doInBackground posts through the handler, which is only set in onPreExecute, so
 * that step must run first.
 */
package com.norneren.HighSpeedDownloader.downloader;

import android.os.Handler;

import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.event.IGetHeaderListener;
import com.norneren.debug.DLog;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class GetHeaderTask extends AsyncTask2<Integer, Integer, Integer> {

	private Handler _handler = null;
	private IGetHeaderListener _listener = null;
	private String _url = null;
	
	private int _error_code;
	private String _errorMsg;
	/**
	 * Stays 0 when the first response is not 200 or has no Content-Length, so the range request
	 * then asks for bytes=0-0.
	 */
	private int _downloadSize;
	/**
	 * Stays 0 when the range request throws before its response is read.
	 */
	private int _httpStatus;
	
	public GetHeaderTask(String url){
		_url = url;
		_error_code = 0;
		_errorMsg = null;
	}
	
	public void setListener(IGetHeaderListener listener){
		_listener = listener;
	}
	
	@Override
	public void onPreExecute(){
		_handler = new Handler();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	public Integer doInBackground(Integer... params){
		
		// Posted through the handler rather than called directly, so start runs on the thread that
		// created the handler in onPreExecute.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if(_listener != null){
					_listener.start();
				}
			}
		});
		
		// Each client is shut down right after its own request; the flags tell the finally block
		// which clients still need closing after an exception.
		HttpClient size_client = new DefaultHttpClient();
		HttpClient range_client = new DefaultHttpClient();
		boolean is_size_client_shutdown = false;
		boolean is_range_client_shutdown = false;
		
		try{
			HttpConnectionParams.setConnectionTimeout(size_client.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(size_client.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSocketBufferSize(size_client.getParams(), 8192);
			
			HttpGet size_get = new HttpGet();
			size_get.setURI(new URI(_url));
			
			HttpResponse size_resp = size_client.execute(size_get);
			// Only a 200 response sets the size; if several Content-Length headers appear, the
			// last one read wins.
			if(size_resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				Header[] headers = size_resp.getAllHeaders();
				for(int i = 0;i < headers.length;i++){
					Header header = headers[i];
					if(header.getName().equalsIgnoreCase("Content-Length")){
						// A value that is not an integer throws NumberFormatException, which the
						// general catch below records as a socket error.
						_downloadSize = Integer.parseInt(header.getValue());
					}
				}
			}

            size_client.getConnectionManager().shutdown();
            is_size_client_shutdown = true;
			
			HttpConnectionParams.setConnectionTimeout(range_client.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(range_client.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSocketBufferSize(range_client.getParams(), 8192);
			
			// Second request with a Range header; its status code is reported to the listener
			HttpGet range_get = new HttpGet();
			// For example, a Content-Length of 5000 gives "bytes=0-5000".
			range_get.addHeader("Range", String.format("bytes=%d-%d", 0, _downloadSize));
			range_get.setURI(new URI(_url));
			
			HttpResponse range_resp = range_client.execute(range_get);
			_httpStatus = range_resp.getStatusLine().getStatusCode();
			
			range_client.getConnectionManager().shutdown();
			is_range_client_shutdown = true;
			
		}catch(SocketException e) {
			_error_code = IDs.ERROR_SOCKET;
			_errorMsg = e.getMessage();
			DLog.e(e);
			
		}catch(SocketTimeoutException e){
			_error_code = IDs.ERROR_SOCKET;
			_errorMsg = e.getMessage();
			DLog.e(e);
			
		}catch(IOException e){
			// IOException messages are matched by substring: none gives an unknown error,
			// "Authority expected" a URL failure, "No space" no free space, anything else a socket
			// error.
			String error_msg = e.getMessage();
			if(error_msg == null){
				_error_code = IDs.ERROR_UNKNOWN;
			}else if(error_msg.indexOf("Authority expected") >= 0){
				_error_code = IDs.ERROR_URL_FAILED;
			}else if(error_msg.indexOf("No space") >= 0){
				_error_code = IDs.ERROR_NOT_FREE_SPACE;
			}else{
				_error_code = IDs.ERROR_SOCKET;
			}
			
			_errorMsg = error_msg;
			DLog.e(e);
			
		}catch(Exception e){
			_error_code = IDs.ERROR_SOCKET;
			_errorMsg = e.getMessage();
			DLog.e(e);
			
		}finally{
			if(size_client != null && !is_size_client_shutdown){
				try{
					size_client.getConnectionManager().shutdown();
				}catch(Exception e){ DLog.e(e); };
			}
			
			if(range_client != null && !is_range_client_shutdown){
				try{
					range_client.getConnectionManager().shutdown();
				}catch(Exception e){ DLog.e(e); };
			}
		}
		
		// The result is always 0; success or failure is reported through the error fields instead.
		return 0;
	}
	
	public String getErrorMsg(){
		// Falls back to "unknown" when no exception message was recorded, including the case of no
		// error at all.
		return _errorMsg == null ? "unknown" : _errorMsg;
	}
	
	public int getError(){
		return _error_code;
	}
	
	@Override
	public void onCancelled(){
		if(_listener != null){
			_listener.cancel();
		}
	}
	
	@Override
	public void onPostExecute(Integer result){
		if(_listener != null){
			// The listener is cleared after complete, so this task keeps no reference to it
			// afterwards.
			_listener.complete(this, _downloadSize, _httpStatus);
			_listener = null;
		}
		
		_handler = null;
	}
	
}
