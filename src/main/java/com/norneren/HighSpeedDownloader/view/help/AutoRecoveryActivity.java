/*
 * Shows the auto-recovery help page with no title bar; the title feature is requested first
 * because window features must precede setContentView.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.norneren.HighSpeedDownloader.R;

public class AutoRecoveryActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_auto_recovery);
    }
}
