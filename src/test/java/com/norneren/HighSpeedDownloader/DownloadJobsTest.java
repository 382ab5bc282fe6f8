/*
 * Exercises whole downloads against the local range server. They are started from the menu, by
 * intents and by broadcasts, then paused and resumed, held at the thread limit, restored from
 * saved state, retried, handled from item menus, moved with the folder, or failed. Files land in
 * the temporary download folder from the base class, where tests compare them byte for byte with
 * the served data and check which part files remain. Most tests hold the server's bodies with
 * startHeld or server.hold so items stay running while menus are used, and then call server.open
 * to let them finish. Notifications are looked up on the shadow NotificationManager by title.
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
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.view.ListItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

public class DownloadJobsTest extends JobTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Gives the drawable of the status icon in that list row; row idles the main looper first, so
	 * the view reflects the latest posted state.
	 */
	private int statusIcon(int row) {
		return imageOf(row(row).findViewById(R.id.status_ico));
	}

	/**
	 * Two threads split the 300000-byte file at 300000 / 2 = 150000. The first range asks for
	 * bytes 0-150000, and the second starts one past it at 150001 and ends at 300000.
	 */
	@Test
	public void newDownloadFromTheMenuFetchesTwoRangesSideBySideAndJoinsThem() throws Exception {
		threads(2, 2);
		launch(null);
		server.hold();
		menu(R.id.menu_new_download);
		Dialog dialog = dialog();
		TextView url = (TextView) dialog.findViewById(R.id.download_url_txt);
		// Text that is not a URL keeps the dialog open, with url_error in its message line.
		url.setText("no url");
		click(dialog, R.id.ok_bt);
		assertEquals(activity.getString(R.string.url_error),
				((TextView) dialog.findViewById(R.id.new_download_msg_txt)).getText().toString());
		assertTrue(dialog.isShowing());

		url.setText(server.url("file.zip"));
		click(dialog, R.id.ok_bt);
		assertFalse(dialog.isShowing());
		waitFor(() -> server.held.get() == 2);
		// The ongoing notification is posted under the app_name id with a custom view. Applying
		// that view yields the shown text, which starts with Downloading while the ranges run.
		Notification ongoing = shadowOf(notifications()).getNotification(R.string.app_name);
		TextView ongoingText = (TextView) ongoing.contentView.apply(app, null).findViewById(R.id.download_msg);
		assertTrue(ongoingText.getText().toString().startsWith("Downloading"));
		assertTrue(server.ranges.contains("bytes=0-150000"));
		assertTrue(server.ranges.contains("bytes=150001-300000"));
		assertEquals(R.drawable.download_ico, statusIcon(0));

		server.open();
		// Run the callbacks one by one: when the join starts, every range's bytes are counted.
		while (!item(0).isOperationLock()) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// The size is read at the moment the join took the operation lock. 300000 means that no
		// range's last progress update was still queued behind it.
		assertEquals(300000, item(0).getDownloadSize());
		waitFor(() -> item(0).isComplete());
		assertArrayEquals(server.data, Files.readAllBytes(new File(dir + "file.zip").toPath()));
		// Joining removes both part files. The ongoing notification is replaced by a completion
		// notice whose tap views the file as application/zip.
		assertFalse(new File(dir + "file.zip.part1").exists());
		assertFalse(new File(dir + "file.zip.part2").exists());
		assertEquals("0.3MB", ((TextView) row(0).findViewById(R.id.download_list_msg)).getText().toString());
		assertEquals(R.drawable.complete_ico, statusIcon(0));
		assertNull(shadowOf(notifications()).getNotification(R.string.app_name));
		Notification done = notice(String.format(app.getString(R.string.download_complete_title), "file.zip"));
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file://" + dir + "file.zip", open.getDataString());
		assertEquals("application/zip", open.getType());
	}

	/**
	 * Sends ASK as an ordered broadcast with a final receiver, which reads the result extras the
	 * app's receiver filled in. The main looper must idle before that answer exists.
	 */
	private boolean askActive() {
		final Bundle[] result = new Bundle[1];
		app.sendOrderedBroadcast(new Intent("com.norneren.HighSpeedDownloader.ASK").putExtra("q", "active_activity"), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultExtras(true);
					}
				}, null, 0, null, null);
		idle();
		return result[0].getBoolean("active");
	}

	/**
	 * Hands a download to the app by broadcast, naming the file and saying whether it should run
	 * in the background.
	 */
	private void broadcastDownload(String name, boolean background) {
		app.sendBroadcast(new Intent("com.norneren.HighSpeedDownloader.DOWNLOAD").putExtra("url", server.url("x.bin"))
				.putExtra("download_name", name).putExtra("background", background));
		idle();
	}

	@Test
	public void downloadsHandedInByOtherAppsLand() throws Exception {
		// An ACTION_VIEW intent with a download_name starts the app and downloads to that name.
		// While the screen is resumed, the app answers that its activity is active.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("a.bin"))).putExtra("download_name", "viewed.bin"));
		waitFor(() -> item(0).isComplete());
		assertArrayEquals(server.data, read(dir + "viewed.bin"));
		assertTrue(askActive());

		broadcastDownload("front.bin", false);
		waitFor(() -> item(1).isComplete());
		assertArrayEquals(server.data, read(dir + "front.bin"));

		// After the screen is paused, the app reports no active activity, and a background
		// broadcast announces its start with a toast.
		controller.pause();
		assertFalse(askActive());
		broadcastDownload("back.bin", true);
		assertEquals(String.format(app.getString(R.string.download_start_msg), "back.bin"), ShadowToast.getTextOfLatestToast());
		waitFor(() -> item(2).isComplete());
		assertArrayEquals(server.data, read(dir + "back.bin"));
	}

	/**
	 * With two ranges held, the item's start button reads pause. Pressing it and then opening the
	 * server lets both range threads end, leaving data in both part files.
	 */
	@Test
	public void pauseThenStartResumesFromThePartFilesWithoutFetchingAByteTwice() throws Exception {
		threads(2, 2);
		launch(null);
		startHeld(2, "p.bin");
		Dialog menu = itemMenu(0);
		assertEquals(activity.getString(R.string.pause),
				((TextView) menu.findViewById(R.id.download_menu_start_bt)).getText().toString());
		click(menu, R.id.download_menu_start_bt);
		server.open();
		waitFor(() -> !item(0).isRunning());
		assertTrue(item(0).isPause());
		long part1 = new File(dir + "p.bin.part1").length(), part2 = new File(dir + "p.bin.part2").length();
		assertTrue(part1 > 0 && part2 > 0);
		// before marks the requests already served, so the resume requests can be told apart from
		// them.
		int before = server.ranges.size();

		// Resuming asks each range only for what its part lacks. With 40000 bytes saved in part1,
		// the first request is bytes=40000-150000. The second request starts at 150001 plus the
		// length of part2.
		click(itemMenu(0), R.id.download_menu_start_bt);
		waitFor(() -> item(0).isComplete());
		assertArrayEquals(server.data, read(dir + "p.bin"));
		List<String> resumed = server.ranges.subList(before, server.ranges.size());
		assertTrue(resumed.contains("bytes=" + part1 + "-150000"));
		assertTrue(resumed.contains("bytes=" + (150001 + part2) + "-300000"));
	}

	@Test
	public void pauseAllAndStartAllActOnEveryUnfinishedItem() throws Exception {
		launch(null);
		startHeld(2, "a.bin", "b.bin");
		// Start all on a running item pauses every unfinished item; on paused items it starts them
		// all again, which two held requests confirm.
		click(itemMenu(0), R.id.download_menu_start_all_bt);
		server.open();
		waitFor(() -> !item(0).isRunning() && !item(1).isRunning());
		assertTrue(item(0).isPause() && item(1).isPause());

		server.hold();
		click(itemMenu(1), R.id.download_menu_start_all_bt);
		waitFor(() -> server.held.get() == 2);
		server.open();
		waitFor(() -> item(0).isComplete() && item(1).isComplete());
		assertArrayEquals(server.data, read(dir + "a.bin"));
		assertArrayEquals(server.data, read(dir + "b.bin"));
	}

	/**
	 * With a limit of one download, the second item waits with the wait icon and starts only after
	 * the first one completes.
	 */
	@Test
	public void aNewItemWaitsAtTheLimitAndStartsWhenARunningOneEnds() throws Exception {
		threads(1, 1);
		launch(null);
		startHeld(1, "a.bin", "b.bin");
		assertTrue(item(1).isWaiting());
		assertFalse(item(1).isRunning());
		assertEquals(R.drawable.wait_ico, statusIcon(1));
		server.open();
		waitFor(() -> item(0).isComplete() && item(1).isComplete());
		assertArrayEquals(server.data, read(dir + "b.bin"));
	}

	@Test
	public void quitAndStartAgainBringsTheItemsBackFromSaveStateAndTheyFinish() throws Exception {
		threads(1, 1);
		launch(null);
		startHeld(1, "a.bin", "b.bin");
		// The state file is copied while a runs and b waits, so writing it back later reproduces
		// what a process ended at this moment would leave.
		File state = new File(app.getFilesDir(), "save_state.bin");
		byte[] saved = read(state.getPath());
		// The process ends here: its threads are stopped and its last saved state is kept.
		item(1).pause();
		item(0).pause();
		server.open();
		waitFor(() -> !item(0).isRunning());
		Files.write(state.toPath(), saved);

		// A second application object attached to the same base context reads the restored state
		// in onCreate. The items come back in their order with b still waiting, and both finish.
		HighSpeedDownloaderApplication restarted = new HighSpeedDownloaderApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();
		List<ListItem> items = restarted.getListItems();
		assertEquals("a.bin", items.get(0).getName());
		assertEquals("b.bin", items.get(1).getName());
		assertTrue(items.get(1).isWaiting());
		waitFor(() -> items.get(0).isComplete() && items.get(1).isComplete());
		assertArrayEquals(server.data, read(dir + "a.bin"));
		assertArrayEquals(server.data, read(dir + "b.bin"));
	}

	@Test
	public void aDroppedConnectionIsRetriedAfterItsWaitWithTheRetryNotice() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("retry_notice", true).commit();
		launch(null);
		// The server is set to drop connections. While the item waits to retry, it holds its
		// operation lock and a socket error notice is shown. After the retry it completes, and a
		// retry notice is shown because retry_notice is on.
		server.drops.set(4);
		activity.download(server.url("r.bin"), null, null);
		waitFor(() -> item(0).isOperationLock());
		assertNotNull(notice(app.getString(R.string.socket_error_title)));
		waitFor(() -> item(0).isComplete());
		assertNotNull(notice(app.getString(R.string.retry_title)));
		assertArrayEquals(server.data, read(dir + "r.bin"));
	}

	@Test
	public void itemMenusShowDetailsOpenRemoveAndDelete() throws Exception {
		launch(null);
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
			activity.download(server.url(name), null, null);
		}
		waitFor(() -> item(0).isComplete() && item(1).isComplete() && item(2).isComplete());
		// After three small downloads complete, a fourth download with two ranges stays running,
		// so that the menus of both kinds of item can be used.
		threads(3, 2);
		startHeld(2, "d.txt");

		click(itemMenu(3), R.id.download_menu_details_bt);
		// The details show the name, the size in MB (300000 bytes shown as 0.3) and the state.
		assertEquals(String.format(activity.getString(R.string.details_format), "d.txt", 0.3f, activity.getString(R.string.downloading)),
				((TextView) dialog().findViewById(R.id.details_dialog_text)).getText().toString());

		// A complete item opens its file in a viewer, here as text/plain for c.txt.
		click(itemMenu(2), R.id.complete_menu_open_bt);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file://" + dir + "c.txt", open.getDataString());
		assertEquals("text/plain", open.getType());

		// Removing from view drops only the list entry and keeps the file. Deleting asks first and
		// then removes the file as well.
		click(itemMenu(2), R.id.complete_menu_remove_view_bt);
		assertEquals(3, app.getListItems().size());
		assertTrue(new File(dir + "c.txt").exists());

		click(itemMenu(1), R.id.complete_menu_delete_bt);
		assertEquals(String.format(activity.getString(R.string.delete_confirm_msg), "b.txt"),
				((TextView) dialog().findViewById(R.id.delete_confirm_text)).getText().toString());
		click(dialog(), R.id.ok_bt);
		assertEquals(2, app.getListItems().size());
		assertFalse(new File(dir + "b.txt").exists());

		// The bottom button removes every completed item from view. That leaves the running d.txt
		// at index 0 and keeps the files on disk.
		activity.findViewById(R.id.bottom_bt_remove_view_all_dir).performClick();
		click(dialog(), R.id.ok_bt);
		assertEquals(1, app.getListItems().size());
		assertEquals("d.txt", item(0).getName());
		assertTrue(new File(dir + "a.txt").exists());

		// Deleting a running item also removes its part files.
		click(itemMenu(0), R.id.download_menu_delete_bt);
		click(dialog(), R.id.ok_bt);
		assertTrue(app.getListItems().isEmpty());
		assertFalse(new File(dir + "d.txt.part1").exists());
		assertFalse(new File(dir + "d.txt.part2").exists());
	}

	/**
	 * Europe/London kept UTC+1 all through 1970, so a duration formatted as a clock time from the
	 * epoch in that zone would read an hour more. 3725 seconds is 1 h 2 min 5 s and must show
	 * 01:02:05. The finally block restores the default zone for the other tests.
	 */
	@Test
	public void theTimeLeftInTheRowIsTheSameInAZoneThatWasOnSummerTimeIn1970() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			launch(null);
			startHeld(1, "t.bin");
			TextView time = (TextView) row(0).findViewById(R.id.download_list_time);
			item(0).updateText(false, 100f, 3725);
			assertEquals("01:02:05", time.getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aSinglePartThatCannotBeMovedIntoPlaceEndsInAnErrorNotACompletion() throws Exception {
		threads(1, 1);
		launch(null);
		startHeld(1, "d.bin");
		// A non-empty folder at the target name d.bin keeps the single part from being moved into
		// place. The item then ends with the unknown error notice and keeps d.bin.part1.
		assertTrue(new File(dir + "d.bin/taken").mkdirs());
		server.open();
		waitFor(() -> !item(0).isRunning());
		assertFalse(item(0).isComplete());
		assertNotNull(notice(app.getString(R.string.unknown_error_title)));
		assertTrue(new File(dir + "d.bin.part1").exists());
	}

	@Test
	public void aFolderMoveThatWaitsOutItsTimeLeavesTheDownloadThatStartedMeanwhileWhole() throws Exception {
		threads(1, 2);
		launch(null);
		server.hold();
		activity.download(server.url("m.bin"), null, null);
		// The move starts while the header's answer still waits on the main looper, so it waits
		// for a run that has no range tasks yet and gives up after 10 s.
		menu(R.id.menu_setting);
		// Returning download_path as a settings result starts the folder move.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("download_path", true));
		Thread.sleep(2000);
		waitFor(() -> !dialog().isShowing());
		// After the move gives up, the download that started meanwhile is still running with its
		// part in place, and it finishes whole.
		assertTrue(item(0).isRunning() && new File(dir + "m.bin.part1").exists());
		server.open();
		waitFor(() -> item(0).isComplete());
		assertArrayEquals(server.data, read(dir + "m.bin"));
	}

	@Test
	public void deletingAnItemWhoseHeaderRequestLaterFailsLeavesTheAppRunning() throws Exception {
		launch(null);
		// A server socket that is bound but never accepts lets the header request connect and then
		// go unanswered.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		activity.download("http://127.0.0.1:" + silent.getLocalPort() + "/s.bin", null, null);
		click(itemMenu(0), R.id.download_menu_delete_bt);
		click(dialog(), R.id.ok_bt);
		assertTrue(app.getListItems().isEmpty());
		// The unanswered header request times out after 10 s; its answer must not reach the item.
		long end = System.currentTimeMillis() + 12000;
		// waitFor idles the main looper for the whole 12 s, so the late failure is delivered.
		// Reaching the end without an exception is the check.
		waitFor(() -> System.currentTimeMillis() > end);
		silent.close();
	}
}
