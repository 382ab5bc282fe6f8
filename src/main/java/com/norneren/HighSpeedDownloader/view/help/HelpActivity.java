/*
 * Acts as the help menu: it shows the help layout, looks up seven buttons and gives all of them
 * one shared click listener. That listener maps the tapped view's id to a help-page activity and
 * starts it with an explicit intent. The help_tapjoy button is hidden unless Utils.isDemo returns
 * true for this context.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.norneren.HighSpeedDownloader.R;
import com.norneren.HighSpeedDownloader.util.Utils;

public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        Button help_how_download = (Button) findViewById(R.id.help_how_download);
        Button help_download_task = (Button) findViewById(R.id.help_download_task);
        Button help_auto_recovery = (Button) findViewById(R.id.help_auto_recovery);
        Button help_status_ico = (Button) findViewById(R.id.help_status_ico);
        Button help_open_dir = (Button) findViewById(R.id.help_open_dir);
        Button help_tapjoy = (Button) findViewById(R.id.help_tapjoy);
        Button help_how_task_menu = (Button) findViewById(R.id.help_how_task_menu);
        
       // GONE takes the button out of the layout, so no blank gap is left. The listener is still
       // attached below, but a hidden view can't be tapped.
       if(!Utils.isDemo(this)) {
            help_tapjoy.setVisibility(View.GONE);
        }

        // Every button wired below has a matching case, so classObj is always set before the
        // intent is built. A new button needs both a case here and a setOnClickListener call; a
        // button wired without a case would leave classObj null.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class<?> classObj = null;
                switch (v.getId()) {
                case R.id.help_how_download:
                    classObj = HowDownloadActivity.class;
                    break;
                case R.id.help_how_task_menu:
                    classObj = TaskMenuActivity.class;
                    break;
                case R.id.help_auto_recovery:
                    classObj = AutoRecoveryActivity.class;
                    break;
                case R.id.help_download_task:
                    classObj = DownloadTaskActivity.class;
                    break;
                case R.id.help_open_dir:
                    classObj = DownloadDirActivity.class;
                    break;
                case R.id.help_status_ico:
                    classObj = DownloadStatusActivity.class;
                    break;
                case R.id.help_tapjoy:
                    classObj = TapJoyActivity.class;
                    break;
                }
                // Each target is one of the title-less help-page activities in this package, each
                // showing a single layout.
                startActivity(new Intent(HelpActivity.this, classObj));
            }
        };

        help_how_download.setOnClickListener(clickListener);
        help_download_task.setOnClickListener(clickListener);
        help_auto_recovery.setOnClickListener(clickListener);
        help_status_ico.setOnClickListener(clickListener);
        help_open_dir.setOnClickListener(clickListener);
        help_tapjoy.setOnClickListener(clickListener);
        help_how_task_menu.setOnClickListener(clickListener);

    }
}
