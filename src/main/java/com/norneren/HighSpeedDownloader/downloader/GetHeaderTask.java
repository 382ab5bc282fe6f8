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
	private int _downloadSize;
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
		// The Handler is created here so listener.start() in doInBackground is posted to the
		// thread that ran onPreExecute.
		_handler = new Handler();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	public Integer doInBackground(Integer... params){
		
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if(_listener != null){
					_listener.start();
				}
			}
		});
		
		HttpClient httpcli = new DefaultHttpClient();
		HttpClient httpcli2 = new DefaultHttpClient();
		// These flags stop the finally block from shutting down a client a second time after the
		// normal path has already done so.
		boolean is_disconnect_1 = false;
		boolean is_disconnect_2 = false;
		
		try{
			HttpConnectionParams.setConnectionTimeout(httpcli.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpcli.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSocketBufferSize(httpcli.getParams(), 8192);
			
			HttpGet httpget = new HttpGet();
			httpget.setURI(new URI(_url));
			
			HttpResponse resp = httpcli.execute(httpget);
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				Header[] headers = resp.getAllHeaders();
				for(int i = 0;i < headers.length;i++){
					Header header = headers[i];
					if(header.getName().equalsIgnoreCase("Content-Length")){
						// A value that is not an integer throws NumberFormatException, which the
						// general catch below records as a socket error.
						_downloadSize = Integer.parseInt(header.getValue());
					}
				}
			}

            httpcli.getConnectionManager().shutdown();
            is_disconnect_1 = true;
			
			HttpConnectionParams.setConnectionTimeout(httpcli2.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpcli2.getParams(), IDs.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSocketBufferSize(httpcli2.getParams(), 8192);
			
			// Second request with a Range header; its status code is reported to the listener
			HttpGet httpget2 = new HttpGet();
			// With no Content-Length header or a non-200 first response, _downloadSize stays 0, so
			// this asks for "bytes=0-0". Otherwise the end index is the size itself, one past the
			// last byte, e.g. size 1000 gives "bytes=0-1000".
			httpget2.addHeader("Range", String.format("bytes=%d-%d", 0, _downloadSize));
			httpget2.setURI(new URI(_url));
			
			HttpResponse resp2 = httpcli2.execute(httpget2);
			_httpStatus = resp2.getStatusLine().getStatusCode();
			
			httpcli2.getConnectionManager().shutdown();
			is_disconnect_2 = true;
			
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
			if(httpcli != null && !is_disconnect_1){
				try{
					httpcli.getConnectionManager().shutdown();
				}catch(Exception e){ DLog.e(e); };
			}
			
			if(httpcli2 != null && !is_disconnect_2){
				try{
					httpcli2.getConnectionManager().shutdown();
				}catch(Exception e){ DLog.e(e); };
			}
		}
		
		// The result is always 0; errors are read through getError() and getErrorMsg().
		return 0;
	}
	
	public String getErrorMsg(){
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
			// _listener is cleared after complete() so it is reported to at most once.
			_listener.complete(this, _downloadSize, _httpStatus);
			_listener = null;
		}
		
		_handler = null;
	}
	
}
