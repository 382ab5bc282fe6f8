/*
 * Shows the download-directory help page with no title bar and wires its single
 * search_file_manager_bt button to an ACTION_VIEW intent on a market search URI.
 */
package com.norneren.HighSpeedDownloader.view.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.norneren.HighSpeedDownloader.R;

public class DownloadDirActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This has to run before setContentView adds content, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_download_dir);
        
        Button search_file_manager_bt = (Button)findViewById(R.id.search_file_manager_bt);
        search_file_manager_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a store search via the market scheme; with no app to handle it, a toast
                // says so.
                Uri uri = Uri.parse("market://search?q=file+explorer");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // market scheme; catching Exception also stops any other launch failure from
                // crashing the page.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(DownloadDirActivity.this, getString(R.string.start_app_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
