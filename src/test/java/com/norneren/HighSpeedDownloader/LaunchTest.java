/*
 * Checks under Robolectric that starting the list activity runs inside the app's own Application
 * class, builds the list and the four bottom-bar buttons, and at once shows a confirm dialog whose
 * message is the start-up help text.
 */
package com.norneren.HighSpeedDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchOpensTheListWithItsBottomBarAndTheHelpPrompt() {
		HighSpeedDownloaderActivity activity = Robolectric.setupActivity(HighSpeedDownloaderActivity.class);
		assertTrue(activity.getApplication() instanceof HighSpeedDownloaderApplication);
		assertNotNull(activity.findViewById(R.id.list_view));
		assertNotNull(activity.findViewById(R.id.bottom_bt_thread));
		assertNotNull(activity.findViewById(R.id.bottom_bt_open_dir));
		assertNotNull(activity.findViewById(R.id.bottom_bt_remove_view_all_dir));
		assertNotNull(activity.findViewById(R.id.bottom_bt_recovery));
		// The newest dialog is taken as the prompt, so any other dialog opened later during setup
		// would make these checks read the wrong one.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(activity.getString(R.string.start_up_help_confirm),
				((TextView) prompt.findViewById(R.id.confirm_msg)).getText().toString());
	}
}
