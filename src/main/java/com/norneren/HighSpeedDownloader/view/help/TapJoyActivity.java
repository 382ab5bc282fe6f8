/*
 * Shows the help_tapjoy page without a title bar; HelpActivity opens it from its help_tapjoy
 * button, visible only when Utils.isDemo holds.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.norneren.HighSpeedDownloader.R;

public class TapJoyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_tapjoy);
    }
}
