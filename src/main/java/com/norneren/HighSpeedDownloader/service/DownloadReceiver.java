/*
 * Starts a download using the url and download_name taken from the broadcast extras. When
 * "background" is true, the application object downloads it and shows a toast. Otherwise, the
 * current activity handles it if it is resumed, and the application does so in every other case.
 */
package com.norneren.HighSpeedDownloader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norneren.HighSpeedDownloader.HighSpeedDownloaderActivity;
import com.norneren.HighSpeedDownloader.HighSpeedDownloaderApplication;
import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.R;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        String url = data.getString("url");
        String download_name=data.getString("download_name");
        boolean is_background=data.getBoolean("background");

        HighSpeedDownloaderApplication app = ((HighSpeedDownloaderApplication)context.getApplicationContext());

        if(is_background){
        	app.download(url,download_name, null);
        	// download_start_msg is used as a format pattern, and the download name is filled into
        	// it.
        	Toast.makeText(app,
        		String.format(app.getString(R.string.download_start_msg),download_name),
        		Toast.LENGTH_LONG).show();
        }
        else{
			boolean is_download=false;
			HighSpeedDownloaderActivity act = ((HighSpeedDownloaderActivity)app.getCurrentActivity());

			// A null or non-resumed activity falls through to the application below, so the
			// request is still started, without a toast.
			if(act!=null && act.getActivityState()==IDs.ACTIVITY_STATE_RESUME){
				act.download(url, download_name, null);
				is_download=true;
			}
			if(!is_download){
				app.download(url,download_name, null);
			}
     	}
	}
}
