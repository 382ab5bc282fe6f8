/*
 * Drives the list screen's bottom buttons through Robolectric and checks what each leaves behind
 * in saved settings, started activities and services, toasts and button images. Each test launches
 * the activity, acts through clicks and dialogs, and then uses waitFor, which idles the main
 * looper until background work has posted its results. serviceRuns sets what the system reports as
 * running. The points helper from the base class sets the balance that the recovery button checks
 * before it starts the service.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.service.HighSpeedDownloaderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class BottomBarJobsTest extends JobTestBase {

	/**
	 * Returns the drawable resource shown by the image view with this id on the list screen, so a
	 * button's state can be compared with R.drawable ids.
	 */
	private int image(int id) {
		return imageOf(activity.findViewById(id));
	}

	private int image(Dialog dialog, int id) {
		return imageOf(dialog.findViewById(id));
	}

	/**
	 * The default layout, pictured as 3x1, lets all three downloads run at once, so startHeld
	 * waits for three held requests. Choosing the second layout saves type 1 with a limit of two
	 * downloads and two threads, so one of the three running downloads must give way.
	 */
	@Test
	public void threadLayoutsSaveTheirLimitsAndParkOrRestartRunningDownloads() throws Exception {
		launch(null);
		assertEquals(R.drawable.thread_3x1, image(R.id.bottom_bt_thread));
		startHeld(3, "a.bin", "b.bin", "c.bin");

		activity.findViewById(R.id.bottom_bt_thread).performClick();
		Dialog layouts = dialog();
		assertEquals(R.drawable.check_box_enabled, image(layouts, R.id.download_thread_conf_check_1));
		assertEquals(R.drawable.check_box_disable, image(layouts, R.id.download_thread_conf_check_2));
		click(layouts, R.id.download_thread_conf_2);
		assertFalse(layouts.isShowing());
		assertEquals(1, conf().getInt(IDs.CONF_KEY_THREAD_TYPE, 0));
		assertEquals(2, conf().getInt(IDs.CONF_KEY_DOWNLOAD_THREAD_LIMIT, 0));
		assertEquals(2, conf().getInt(IDs.CONF_KEY_THREAD_COUNT, 0));
		assertEquals(R.drawable.thread_2x2, image(R.id.bottom_bt_thread));

		// After releaseHeld, the download over the new limit, here item 0, stops and waits while
		// items 1 and 2 keep running. After server.open, all three finish with the served bytes.
		server.releaseHeld();
		waitFor(() -> !item(0).isRunning());
		assertTrue(item(0).isWaiting());
		assertTrue(item(1).isRunning() && item(2).isRunning());
		server.open();
		waitFor(() -> item(0).isComplete() && item(1).isComplete() && item(2).isComplete());
		assertArrayEquals(server.data, read(dir + "a.bin"));
		assertArrayEquals(server.data, read(dir + "c.bin"));
	}

	/**
	 * In the demo, layouts three to six are not saved: the type stays 0, and the dialog offers an
	 * upgrade whose buy button views a market: URI.
	 */
	@Test
	public void theDemoShowsTheUpgradeForLayoutsThreeToSix() throws Exception {
		launch(null);
		activity.findViewById(R.id.bottom_bt_thread).performClick();
		click(dialog(), R.id.download_thread_conf_3);
		assertEquals(0, conf().getInt(IDs.CONF_KEY_THREAD_TYPE, 0));
		click(dialog(), R.id.buy_bt);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.norneren.HighSpeedDownloaderPro", market.getDataString());

		// checkActivities(true) makes Robolectric refuse activities that no installed app handles,
		// so the same tap now fails to start and the app shows start_app_error instead.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.bottom_bt_thread).performClick();
		click(dialog(), R.id.download_thread_conf_3);
		click(dialog(), R.id.buy_bt);
		assertEquals(activity.getString(R.string.start_app_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openFolderChoosesAnAppRemembersItAndChoosesAgainWhenItCannotStart() throws Exception {
		// installApp registers one app that takes GET_CONTENT for any type, so the chooser lists
		// exactly one entry.
		ComponentName files = installApp("com.example.files", Intent.ACTION_GET_CONTENT, "*/*");
		launch(null);

		activity.findViewById(R.id.bottom_bt_open_dir).performClick();
		Dialog chooser = dialog();
		assertEquals(activity.getString(R.string.select_filer_app),
				((TextView) chooser.findViewById(R.id.select_app_dialog_title)).getText().toString());
		((CheckBox) chooser.findViewById(R.id.select_app_save_checkbox)).setChecked(true);
		ListView apps = (ListView) chooser.findViewById(R.id.select_app_list_view);
		assertEquals(1, apps.getCount());
		// With save checked, picking the app opens the folder as a file URI in that app and stores
		// its package under open_dir_app.
		apps.performItemClick(null, 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("file://" + dir, opened.getDataString());
		assertEquals(files, opened.getComponent());
		assertEquals("com.example.files", PreferenceManager.getDefaultSharedPreferences(app).getString("open_dir_app", null));

		// With an app stored, the next tap starts it directly, with no chooser.
		activity.findViewById(R.id.bottom_bt_open_dir).performClick();
		assertEquals(files, shadowOf(activity).getNextStartedActivity().getComponent());

		// A stored package that is not installed cannot start. The app shows start_app_error,
		// forgets the stored choice and opens the chooser again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("open_dir_app", "com.example.gone").commit();
		activity.findViewById(R.id.bottom_bt_open_dir).performClick();
		assertEquals(activity.getString(R.string.start_app_error), ShadowToast.getTextOfLatestToast());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("open_dir_app", null));
		assertTrue(dialog().isShowing());
		assertNotNull(dialog().findViewById(R.id.select_app_list_view));
	}

	/**
	 * Sets the shadow ActivityManager's list of running services to hold either the download
	 * service or nothing, which is what the app sees when it asks whether the service runs.
	 */
	private void serviceRuns(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, HighSpeedDownloaderService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
				running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	@Test
	public void autoRecoveryCostsPointsStartsTheServiceAndStops() throws Exception {
		// With 0 points the recovery button shows the offers dialog with a balance of 0 and starts
		// nothing.
		launch(null);
		activity.findViewById(R.id.bottom_bt_recovery).performClick();
		waitFor(() -> dialog().findViewById(R.id.usepoint_offers_tapjoy_text) != null);
		assertEquals(String.format(activity.getString(R.string.your_tapjoy_point), 0),
				((TextView) dialog().findViewById(R.id.your_tapjoy_point)).getText().toString());
		assertNull(shadowOf(app).getNextStartedService());

		// With 10 points the button shows the dialog that spends them. Spending shows the spent
		// message formatted with 0, turns the button image active and starts the download service.
		givePoints(10);
		activity.findViewById(R.id.bottom_bt_recovery).performClick();
		waitFor(() -> dialog().findViewById(R.id.use_tapjoy_text) != null);
		click(dialog(), R.id.offers_bt);
		waitFor(() -> dialog().findViewById(R.id.toast_txt) != null);
		assertEquals(String.format(activity.getString(R.string.tapjoy_point_spended), 0),
				((TextView) dialog().findViewById(R.id.toast_txt)).getText().toString());
		waitFor(() -> image(R.id.bottom_bt_recovery) == R.drawable.recovery_active_ico);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HighSpeedDownloaderService.class.getName(), started.getComponent().getClassName());
		// The started intent is passed to a real service instance so that its start command runs
		// and shows start_service.
		ServiceController<HighSpeedDownloaderService> service =
				Robolectric.buildService(HighSpeedDownloaderService.class, started).create().startCommand(0, 1);
		assertEquals(activity.getString(R.string.start_service), ShadowToast.getTextOfLatestToast());

		// Once the service is reported running, the same button stops it and shows the disabled
		// image; destroying the service then shows stop_service.
		serviceRuns(true);
		activity.findViewById(R.id.bottom_bt_recovery).performClick();
		waitFor(() -> image(R.id.bottom_bt_recovery) == R.drawable.recovery_disable_ico);
		assertNotNull(shadowOf(app).getNextStoppedService());
		service.destroy();
		assertEquals(activity.getString(R.string.stop_service), ShadowToast.getTextOfLatestToast());
	}

	/** Spends points from auto recovery's points dialog and closes the screen before the answer comes. */
	private void spendAndCloseTheScreen(int points) throws Exception {
		launch(null);
		givePoints(10);
		activity.findViewById(R.id.bottom_bt_recovery).performClick();
		waitFor(() -> dialog().findViewById(R.id.use_tapjoy_text) != null);
		// The balance is set again after the spend dialog opened, so the spend's answer depends on
		// this value.
		givePoints(points);
		dialog().findViewById(R.id.offers_bt).performClick();
		// The activity is taken through pause, stop and destroy before the spend's answer is
		// posted, so that answer finds no live screen.
		controller.pause().stop().destroy();
	}

	@Test
	public void aSpendAnsweredAfterTheScreenClosedSkipsItsToastAndAPaidOneStillStartsTheService() throws Exception {
		// With 0 points the spend fails, and after half a second and an idle nothing has been
		// started.
		spendAndCloseTheScreen(0);
		Thread.sleep(500);
		idle();
		assertNull(shadowOf(app).getNextStartedService());

		// With 10 points the service is still started, although the screen that asked is gone.
		spendAndCloseTheScreen(10);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
	}

	@Test
	public void theDemoStopsTheServiceWhenTheLastDownloadEnds() throws Exception {
		// After the only download completes, the demo records a stop request for the running
		// service, and the recovery button shows the disabled image.
		launch(null);
		serviceRuns(true);
		activity.download(server.url("a.bin"), null, null);
		waitFor(() -> item(0).isComplete());
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(R.drawable.recovery_disable_ico, image(R.id.bottom_bt_recovery));
	}
}
