/*
 * Walks the settings screen opened from the list activity's menu. Each preference is tapped
 * through the ListView and its dialog answered, and the stored values are checked in shared
 * preferences and the conf store. The result is then handed back so the list screen and a running
 * download pick up the changes. A second test points the download folder at a missing directory,
 * follows the failure dialog into the folder picker and checks that the items move to the chosen
 * folder and finish there. Downloads are held partway through their bodies by the test server
 * until open or releaseHeld.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.norneren.HighSpeedDownloader.downloader.MultiDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class SettingsJobsTest extends JobTestBase {

	/**
	 * Pops the next intent the list activity started, requires it to target SettingActivity and
	 * sets that activity up from it. Callers peek the same intent first so they can pass it to
	 * returnResult later.
	 */
	private SettingActivity openSettings(Intent intent) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
	}

	/** Taps the preference at position i of the settings list. */
	private void tap(SettingActivity settings, int i) {
		ListView list = settings.getListView();
		// Position and id are passed as the same number, and the click goes through the preference
		// list so that the preference at that row handles it.
		list.performItemClick(null, i, i);
		idle();
	}

	/** Picks entry i of the list dialog a ListPreference opened. */
	private void pick(int i) {
		// Acts on whatever alert dialog opened last, so it must come straight after the tap that
		// opened the list.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(i);
		idle();
	}

	private void returnResult(SettingActivity settings, Intent started) {
		// Hands the settings screen's result code and intent to the list activity as the answer to
		// the given request intent.
		shadowOf(activity).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
	}

	@Test
	public void everySettingOpensAndItsChangesReachTheListScreen() throws Exception {
		// An installed app that answers GET_CONTENT for any type gives the app chooser below its
		// first row.
		installApp("com.example.files", Intent.ACTION_GET_CONTENT, "*/*");
		launch(null);
		// A held download keeps running while the settings change, so the new retry count and
		// thread icon can be checked on a live item.
		startHeld(1, "a.bin");
		menu(R.id.menu_setting);
		// The intent is peeked, not popped, so openSettings can still pop it and returnResult can
		// pass it back.
		Intent started = shadowOf(activity).peekNextStartedActivity();
		SettingActivity settings = openSettings(started);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		tap(settings, 0);
		// Row 0 is the thread count; the 2 button stores 2 in the conf store.
		click(dialog(), R.id.download_thread_conf_2);
		assertEquals(2, conf().getInt(IDs.CONF_KEY_THREAD_COUNT, 0));

		tap(settings, 1);
		// Row 0 of the open-folder dialog leads to the app chooser, whose first app is saved as
		// open_dir_app; row 1 clears it again with a toast.
		Dialog openDir = dialog();
		((ListView) openDir.findViewById(R.id.conf_open_dir_list_view)).performItemClick(null, 0, 0);
		((ListView) dialog().findViewById(R.id.select_app_list_view)).performItemClick(null, 0, 0);
		assertEquals("com.example.files", prefs.getString("open_dir_app", null));
		tap(settings, 1);
		((ListView) dialog().findViewById(R.id.conf_open_dir_list_view)).performItemClick(null, 1, 1);
		assertEquals(settings.getString(R.string.cleared_default), ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("open_dir_app", null));

		// The picker lists subfolders of the current download folder, so with other/ holding
		// inside/ the list's row 1 reads inside/.
		File other = tmp.newFolder("other");
		tmp.newFolder("other", "inside");
		conf().edit().putString(IDs.CONF_KEY_DOWNLOAD_PATH, other.getPath() + "/").commit();
		tap(settings, 2);
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("inside/", folders.getListView().getAdapter().getItem(1));
		// The positive button keeps the folder the picker started at, so the path stays the same
		// and the update toast shows.
		press(folders, DialogInterface.BUTTON_POSITIVE);
		assertEquals(other.getPath() + "/", conf().getString(IDs.CONF_KEY_DOWNLOAD_PATH, null));
		assertEquals(settings.getString(R.string.update_conf), ShadowToast.getTextOfLatestToast());
		// The test's own folder is put back for the rest of the test.
		conf().edit().putString(IDs.CONF_KEY_DOWNLOAD_PATH, dir).commit();

		tap(settings, 3);
		// Entry 5 stores the string "5", since list preferences keep string values.
		pick(5);
		assertEquals("5", prefs.getString("retry_count", null));
		// Check box rows flip on each tap: retry_notice turns on, and both caution flags turn off
		// from their default of on.
		tap(settings, 4);
		assertTrue(prefs.getBoolean("retry_notice", false));
		tap(settings, 5);
		// notice_mode "1" is checked at the end through the completion notice's DEFAULT_VIBRATE.
		pick(1);
		assertEquals("1", prefs.getString("notice_mode", null));
		tap(settings, 6);
		assertFalse(prefs.getBoolean("network_caution_wifi", true));
		tap(settings, 7);
		assertFalse(prefs.getBoolean("network_caution_3g", true));

		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		returnResult(settings, started);
		// The running item's downloader is read by reflection to see that the retry count of 5
		// reached it, and the thread button shows the 2x2 icon.
		MultiDownloader downloader = ReflectionHelpers.getField(item(0), "_downloader");
		assertEquals(5, downloader.getRetryMaxCount());
		assertEquals(R.drawable.thread_2x2,
				imageOf(activity.findViewById(R.id.bottom_bt_thread)));
		// Opening the server lets the held body finish, so the item completes and posts its
		// notice.
		server.open();
		waitFor(() -> item(0).isComplete());
		Notification done = notice(String.format(app.getString(R.string.download_complete_title), "a.bin"));
		assertEquals(Notification.DEFAULT_VIBRATE, done.defaults);
	}

	@Test
	public void aMissingFolderOpensThePickerAndTheItemsMoveToTheChosenFolder() throws Exception {
		launch(null);
		// done.bin completes in the original folder and must stay there while the later items
		// move.
		activity.download(server.url("done.bin"), null, null);
		waitFor(() -> item(0).isComplete());
		startHeld(1, "run.bin");

		// moved/ exists but the configured gone/ does not, so the next new download fails its path
		// check.
		File moved = new File(dir + "moved");
		assertTrue(moved.mkdir());
		conf().edit().putString(IDs.CONF_KEY_DOWNLOAD_PATH, dir + "gone/").commit();
		menu(R.id.menu_new_download);
		((android.widget.TextView) dialog().findViewById(R.id.download_url_txt)).setText(server.url("wait.bin"));
		click(dialog(), R.id.ok_bt);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.download_path_failed_msg), shadowOf(failed).getMessage().toString());
		// Positive on the failure dialog starts settings with download_path set to true, and
		// SettingActivity then opens the folder picker at once.
		press(failed, DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(activity).peekNextStartedActivity();
		assertTrue(started.getBooleanExtra("download_path", false));
		SettingActivity settings = openSettings(started);

		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		// The picker opens in the test folder, where moved/ is row 1.
		assertEquals("moved/", folders.getListView().getAdapter().getItem(1));
		// Tapping moved/ enters it, and the positive button on the next dialog confirms it and
		// finishes settings.
		shadowOf(folders).clickOnItem(1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		returnResult(settings, started);
		// Handing back the result starts the move, shown by a progress dialog.
		ProgressDialog moving = (ProgressDialog) dialog();
		assertEquals(activity.getString(R.string.progress_msg), shadowOf(moving).getMessage().toString());

		// releaseHeld lets the held body go on and holds any that start later, so the move can
		// finish.
		server.releaseHeld();
		waitFor(() -> !moving.isShowing());
		assertEquals(2, app.getListItems().size());
		assertEquals(moved.getPath() + "/run.bin", item(0).getDownloadPath());
		// The moved item runs again, and the second row is started from its item menu before the
		// server opens for both.
		waitFor(() -> item(0).isRunning());
		click(itemMenu(1), R.id.download_menu_start_bt);
		server.open();
		waitFor(() -> item(0).isComplete() && item(1).isComplete());
		// Both files under moved/ match the served bytes, and done.bin is left in the old folder.
		assertArrayEquals(server.data, read(moved.getPath() + "/run.bin"));
		assertArrayEquals(server.data, read(moved.getPath() + "/wait.bin"));
		assertTrue(new File(dir + "done.bin").exists());
	}
}
