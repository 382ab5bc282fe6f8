/*
 * Checks item-menu actions that pass through dialogs. These are open-with behind the points gate,
 * the row shown for an HTTP error, and deleting after a folder move has changed the list.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ItemJobsTest extends JobTestBase {

	@Test
	public void openWithPassesThePointsGateThenTheFileTypeAndTheAppChooser() throws Exception {
		ComponentName player = installApp("com.example.player", Intent.ACTION_VIEW, "video/*");
		launch(null);
		startHeld(1, "a.mp4");

		// With 0 points, open-with shows the offers dialog. With 10 points it shows the spend
		// dialog, and spending leads on to the file type list.
		click(itemMenu(0), R.id.download_menu_open_bt);
		waitFor(() -> dialog().findViewById(R.id.usepoint_offers_tapjoy_text) != null);
		givePoints(10);
		click(itemMenu(0), R.id.download_menu_open_bt);
		waitFor(() -> dialog().findViewById(R.id.use_tapjoy_text) != null);
		click(dialog(), R.id.offers_bt);
		waitFor(() -> dialog().findViewById(R.id.select_file_type_list_view) != null);
		((ListView) dialog().findViewById(R.id.select_file_type_list_view)).performItemClick(null, 2, 2);
		// Entry 2 of the type list opens a chooser titled video. Cancelling it returns to the type
		// list, as the next lookup of that list view shows.
		Dialog chooser = dialog();
		assertEquals(app.getString(R.string.video), ((TextView) chooser.findViewById(R.id.select_app_dialog_title)).getText().toString());
		chooser.cancel();
		idle();
		((ListView) dialog().findViewById(R.id.select_file_type_list_view)).performItemClick(null, 2, 2);
		((ListView) dialog().findViewById(R.id.select_app_list_view)).performItemClick(null, 0, 0);
		// A running item is opened by its URL, not by a local file, in the chosen app.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.url("a.mp4"), opened.getDataString());
		assertEquals(player, opened.getComponent());
	}

	@Test
	public void anAnswerOtherThan200Or206ShowsItsStatusInTheRow() throws Exception {
		launch(null);
		server.status = 404;
		activity.download(server.url("gone.bin"), null, null);
		waitFor(() -> !item(0).isRunning());
		// Any status other than 200 or 206 stops the item. The row then shows the status text and
		// hides the bottom status icon.
		assertEquals("http_status = 404", ((TextView) row(0).findViewById(R.id.download_list_msg)).getText().toString());
		assertFalse(row(0).findViewById(R.id.bottom_status_ico).isShown());
	}

	@Test
	public void deletingAfterTheItemsMovedRemovesTheTappedItem() throws Exception {
		launch(null);
		activity.download(server.url("done.bin"), null, null);
		waitFor(() -> item(0).isComplete());
		startHeld(2, "x.bin", "y.bin");
		// Start all pauses x and y. The folder move that follows leaves two items with x.bin at
		// row 0, so the indexes have shifted and deleting row 0 must remove x.bin and leave y.bin.
		click(itemMenu(1), R.id.download_menu_start_all_bt);
		server.open();
		waitFor(() -> !item(1).isRunning() && !item(2).isRunning());
		menu(R.id.menu_setting);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("download_path", true));
		waitFor(() -> app.getListItems().size() == 2 && !dialog().isShowing());

		click(itemMenu(0), R.id.download_menu_delete_bt);
		click(dialog(), R.id.ok_bt);
		assertEquals(1, app.getListItems().size());
		assertEquals("y.bin", item(0).getName());
	}
}
