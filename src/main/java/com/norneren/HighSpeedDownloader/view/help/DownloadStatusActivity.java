/*
 * Displays the download-status help page, help_download_status, without a title bar, which must be
 * requested before setContentView adds content, or Android throws.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.norneren.HighSpeedDownloader.R;

public class DownloadStatusActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_download_status);
    }
}
