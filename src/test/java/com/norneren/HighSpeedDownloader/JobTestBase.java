package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norneren.HighSpeedDownloader.view.ListItem;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Starts the app as Android does, with a download folder of its own and a RangeServer, and drives
 * the main looper while the downloads run on their threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected RangeServer server;
	protected HighSpeedDownloaderApplication app;
	protected ActivityController<HighSpeedDownloaderActivity> controller;
	protected HighSpeedDownloaderActivity activity;
	protected String dir;

	@Before
	public void startServer() throws Exception {
		server = new RangeServer(300000);
		app = (HighSpeedDownloaderApplication) RuntimeEnvironment.getApplication();
		dir = tmp.newFolder("download").getAbsolutePath() + "/";
		conf().edit().putString(IDs.CONF_KEY_DOWNLOAD_PATH, dir).commit();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	protected SharedPreferences conf() {
		return app.getSharedPreferences(IDs.CONF_PREF_KEY, 0);
	}

	/** Saves a thread layout as the thread dialog does: running downloads, threads each. */
	protected void threads(int limit, int count) {
		conf().edit().putInt(IDs.CONF_KEY_DOWNLOAD_THREAD_LIMIT, limit).putInt(IDs.CONF_KEY_THREAD_COUNT, count).commit();
	}

	protected HighSpeedDownloaderActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(HighSpeedDownloaderActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** Downloads the names from the list screen with their bodies held, until running of them are held. */
	protected void startHeld(int running, String... names) throws Exception {
		server.hold();
		for (String name : names) {
			activity.download(server.url(name), null, null);
		}
		waitFor(() -> server.held.get() == running);
	}

	/** Installs an app whose activity takes the action for the type and can be launched. */
	protected ComponentName installApp(String name, String action, String type) throws Exception {
		ComponentName component = new ComponentName(name, name + ".Main");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(component);
		IntentFilter takes = new IntentFilter(action);
		takes.addCategory(Intent.CATEGORY_DEFAULT);
		takes.addDataType(type);
		packages.addIntentFilterForActivity(component, takes);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(component, main);
		return component;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable resource an ImageView shows. */
	protected int imageOf(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	protected ListItem item(int i) {
		return app.getListItems().get(i);
	}

	protected View row(int i) {
		idle();
		return ((ListView) activity.findViewById(R.id.list_view)).getChildAt(i);
	}

	/** Taps row i of the list and returns the item menu it opens. */
	protected Dialog itemMenu(int i) {
		ListView list_view = (ListView) activity.findViewById(R.id.list_view);
		list_view.performItemClick(row(i), i, i);
		return dialog();
	}

	/** The notification whose title is the given one, or null. */
	protected Notification notice(String title) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (title.equals(shadowOf(notification).getContentTitle().toString())) {
				return notification;
			}
		}
		return null;
	}

	/** Gives the Tapjoy stand-in points, which nothing in the app can do. */
	protected void givePoints(int points) {
		ReflectionHelpers.setField(TapjoyConnect.getTapjoyConnectInstance(), "_points", points);
	}

	protected byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	protected void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}
}
