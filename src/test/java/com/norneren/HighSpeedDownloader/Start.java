package com.norneren.HighSpeedDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.view.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, as the README's start command does: the manifest's
 * Application, then the list screen, launched with -Durl as its data when given, after -Ddir was
 * saved as the download folder. Runs the main looper until no download runs, then prints the rows.
 * Not named like a test, so the suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		HighSpeedDownloaderApplication application = (HighSpeedDownloaderApplication) RuntimeEnvironment.getApplication();
		String dir = System.getProperty("dir");
		if (dir != null) {
			application.getSharedPreferences(IDs.CONF_PREF_KEY, 0).edit()
					.putString(IDs.CONF_KEY_DOWNLOAD_PATH, dir.endsWith("/") ? dir : dir + "/").commit();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String url = System.getProperty("url");
		if (url != null && url.length() > 0) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		HighSpeedDownloaderActivity activity = Robolectric.buildActivity(HighSpeedDownloaderActivity.class, intent).setup().get();
		long end = System.currentTimeMillis() + 600 * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			for (ListItem item : application.getListItems()) {
				busy |= item.isRunning() || item.isOperationLock();
			}
			if (!busy) {
				break;
			}
			Thread.sleep(100);
		}
		ListView list_view = (ListView) activity.findViewById(R.id.list_view);
		System.out.println(list_view.getCount() + " rows");
		for (int i = 0; i < list_view.getCount(); i++) {
			View row = list_view.getAdapter().getView(i, null, list_view);
			int status = shadowOf(((ImageView) row.findViewById(R.id.status_ico)).getDrawable()).getCreatedFromResId();
			System.out.println(((TextView) row.findViewById(R.id.download_list_name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.download_list_msg)).getText() + " | "
					+ activity.getResources().getResourceEntryName(status));
		}
	}
}
