/*
 * Answers a broadcast query. When q is "active_activity", it returns a result Bundle whose
 * "active" flag is true only if the application's current activity exists and is in the resumed
 * state.
 */
package com.norneren.HighSpeedDownloader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norneren.HighSpeedDownloader.HighSpeedDownloaderActivity;
import com.norneren.HighSpeedDownloader.HighSpeedDownloaderApplication;
import com.norneren.HighSpeedDownloader.IDs;

public class AskReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		// The intent must carry extras holding "q", since both are dereferenced without checks.
		String q = intent.getExtras().getString("q");
		HighSpeedDownloaderApplication app = ((HighSpeedDownloaderApplication)context.getApplicationContext());
		HighSpeedDownloaderActivity act=((HighSpeedDownloaderActivity)app.getCurrentActivity());

		if(q.equals("active_activity")){
			boolean active=false;
			if(act!=null && act.getActivityState()==IDs.ACTIVITY_STATE_RESUME)
				active=true;
			Bundle status = new Bundle();
			status.putBoolean("active", active);
			// Result extras reach the sender only when the broadcast is ordered. Any other q
			// leaves the result unset.
			this.setResultExtras(status);
		}
	}
}
