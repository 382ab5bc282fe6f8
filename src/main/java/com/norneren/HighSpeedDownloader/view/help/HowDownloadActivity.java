/*
 * Shows the how-to-download help page, help_how_download, without a title bar; the feature request
 * comes before setContentView as Android requires.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.norneren.HighSpeedDownloader.R;

public class HowDownloadActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_how_download);
    }
}
