/*
 * Shows a toast on each start command and spawns a thread that sleeps five seconds, then logs,
 * repeating until onDestroy clears the flag. Binding is not supported.
 */
package com.norneren.HighSpeedDownloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.norneren.HighSpeedDownloader.R;
import com.norneren.debug.DLog;

public class HighSpeedDownloaderService extends Service {

	/**
	 * volatile so the worker thread sees the false value written by onDestroy on the main thread.
	 */
	private volatile boolean _is_thread_active;
	private Handler _handler;
	private Thread _thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.d("Service.onStartCommand");

		Toast.makeText(this, getString(R.string.start_service), Toast.LENGTH_SHORT).show();

		_handler=new Handler();
		_is_thread_active=true;
		_thread=new Thread(new Runnable(){

			@Override
			public void run() {
				DLog.d("start Thread");

				// The flag is checked only between sleeps, so the loop can run one more sleep and
				// log after onDestroy before it ends.
				while(_is_thread_active){
					try{
						Thread.sleep(5000);
					}catch(Exception e){
						DLog.e(e);
					}
					DLog.d("proc Thread");
				}

				DLog.d("end Thread");
				_thread=null;
				_handler=null;

			}

		});
		_thread.start();

		// If the process is killed, the system restarts the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this, getString(R.string.stop_service), Toast.LENGTH_SHORT).show();

		_is_thread_active=false;
	}

}
