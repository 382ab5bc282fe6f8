/*
 * Presents the download-task help page from help_download_task with no title bar; requesting that
 * feature ahead of setContentView is required by the window.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.norneren.HighSpeedDownloader.R;

public class DownloadTaskActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_download_task);
    }
}
