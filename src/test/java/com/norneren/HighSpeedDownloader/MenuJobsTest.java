/*
 * Drives the screens reached from the list activity at start-up and from its menu: the start-up
 * help prompt and its opt-out, the help index and each page it links to, the Wi-Fi and mobile
 * network cautions that system settings raise, and the offers dialog with its points and offer
 * wall. Each test begins with the base class's launch and then reads its results from Robolectric
 * shadows, such as started intents, toasts, dialogs and shared preferences.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.view.help.AutoRecoveryActivity;
import com.norneren.HighSpeedDownloader.view.help.DownloadDirActivity;
import com.norneren.HighSpeedDownloader.view.help.DownloadStatusActivity;
import com.norneren.HighSpeedDownloader.view.help.DownloadTaskActivity;
import com.norneren.HighSpeedDownloader.view.help.HelpActivity;
import com.norneren.HighSpeedDownloader.view.help.HowDownloadActivity;
import com.norneren.HighSpeedDownloader.view.help.TapJoyActivity;
import com.norneren.HighSpeedDownloader.view.help.TaskMenuActivity;
import com.tapjoy.OfferWallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuJobsTest extends JobTestBase {

	/**
	 * Reads the text of the view with the given id in a dialog; a missing view throws
	 * NullPointerException and a view that is not a TextView throws ClassCastException.
	 */
	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void helpOpensItsIndexAndEveryPageAndThePromptCanBeTurnedOff() throws Exception {
		launch(null);
		Dialog prompt = dialog();
		((CheckBox) prompt.findViewById(R.id.confirm_check)).setChecked(true);
		click(prompt, R.id.ok_bt);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("start_up_show_help", true));
		// Confirming the prompt opens the help index as well, and that intent is popped here so
		// the menu's own help intent comes next.
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.menu_help);
		Intent help = shadowOf(activity).getNextStartedActivity();
		HelpActivity index = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

		// The two arrays are parallel: the button at index i must open the page class at index i,
		// so both must keep the same length and order.
		int[] buttons = {R.id.help_how_download, R.id.help_how_task_menu, R.id.help_auto_recovery, R.id.help_download_task,
				R.id.help_open_dir, R.id.help_status_ico, R.id.help_tapjoy};
		Class<?>[] pages = {HowDownloadActivity.class, TaskMenuActivity.class, AutoRecoveryActivity.class,
				DownloadTaskActivity.class, DownloadDirActivity.class, DownloadStatusActivity.class, TapJoyActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			index.findViewById(buttons[i]).performClick();
			Intent page = shadowOf(index).getNextStartedActivity();
			assertEquals(pages[i].getName(), page.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity shown = Robolectric.buildActivity((Class<Activity>) pages[i], page).setup().get();
			// One child under the content frame shows the page set a content view.
			assertEquals(1, ((ViewGroup) shown.findViewById(android.R.id.content)).getChildCount());
			if (shown instanceof DownloadDirActivity) {
				// The search button is tried twice, first as a plain started intent and then with
				// checkActivities(true), under which Robolectric refuses starts that no activity
				// resolves, so the app must show its start_app_error toast.
				shown.findViewById(R.id.search_file_manager_bt).performClick();
				assertEquals("market://search?q=file+explorer", shadowOf(shown).getNextStartedActivity().getDataString());
				shadowOf(app).checkActivities(true);
				shown.findViewById(R.id.search_file_manager_bt).performClick();
				assertEquals(app.getString(R.string.start_app_error), ShadowToast.getTextOfLatestToast());
				// Turning the check off again keeps the later pages' starts unaffected.
				shadowOf(app).checkActivities(false);
			}
		}

		// Clearing the shadow dialogs and launching again shows that the opt-out holds: no dialog
		// at all opens at start.
		ShadowDialog.reset();
		launch(null);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theNetworkCautionsShowWhenTheSystemSettingsCallForThem() throws Exception {
		// The help prompt is switched off so that the first dialog is a network caution.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_up_show_help", false).commit();
		// With these two system values, launch shows both cautions, the Wi-Fi one first.
		Settings.System.putString(app.getContentResolver(), "wifi_sleep_policy", "0");
		Settings.System.putString(app.getContentResolver(), "3g_power_save", "1");
		launch(null);
		Dialog wifi = dialog();
		// The message is the shared caution text followed by the Wi-Fi part, passed through
		// Html.fromHtml, so the rendered plain text is what gets compared.
		assertEquals(Html.fromHtml(app.getString(R.string.caution_network) + app.getString(R.string.caution_wifi_sleep)).toString(),
				text(wifi, R.id.confirm_msg));
		// Cancelling the first caution brings up the second.
		click(wifi, R.id.cancel_bt);
		Dialog mobile = dialog();
		assertEquals(Html.fromHtml(app.getString(R.string.caution_network) + app.getString(R.string.caution_3g_sleep)).toString(),
				text(mobile, R.id.confirm_msg));
		click(mobile, R.id.ok_bt);
		// OK on the mobile caution opens the data roaming settings screen.
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void offersShowThePointsOpenTheWallAndShowThePointsOnReturn() throws Exception {
		launch(null);
		menu(R.id.menu_offers);
		// The stub's getTapPoints answers on its own thread, so the test polls until the points
		// view appears in the dialog.
		waitFor(() -> dialog().findViewById(R.id.your_tapjoy_point) != null);
		Dialog points = dialog();
		// The stub balance starts at 0 and nothing raises it, so the formatted text carries 0.
		assertEquals(String.format(app.getString(R.string.your_tapjoy_point), 0), text(points, R.id.your_tapjoy_point));
		click(points, R.id.offers_bt);
		// The offer wall intent is read from the application's shadow, not the activity's, because
		// that is where it lands.
		assertEquals(OfferWallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Taking the activity through stop and restart is like coming back from the offer wall,
		// and an alert with the points follows.
		controller.pause().stop().restart().start().resume();
		// A ProgressDialog is also an AlertDialog, so it is skipped until the message alert shows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(app.getString(R.string.get_offers_msg), 0), shadowOf(back).getMessage().toString());
	}
}
