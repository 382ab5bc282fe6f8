/*
 * Builds and shows a dialog that lets the user pick one of six download-thread presets. The saved
 * preset index picks which check box starts checked. A click on any row maps it to an index, a
 * per-download thread limit and a thread count, and writes all three to the shared preferences in
 * one commit. In demo mode rows with index above 1 open the upgrade prompt instead. The dialog
 * closes after every click.
 */
package com.norneren.HighSpeedDownloader.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.R;
import com.norneren.HighSpeedDownloader.event.IThreadConfSelectListener;
import com.norneren.HighSpeedDownloader.util.Utils;

public class ThreadSelectListView {
	public static void createView(final Context context,
			final IThreadConfSelectListener selectlistener) {
		final Dialog dialog = new Dialog(context, R.style.DialogTheme);
		dialog.setContentView(R.layout.download_thread_conf_dialog);
		// The same preferences file is read here for the current choice and written in the click
		// handler.
		final SharedPreferences conf_pref = context.getSharedPreferences(IDs.CONF_PREF_KEY, Context.MODE_PRIVATE);
		int current_check_box_id = -1;
		// Stored indexes 0 to 5 map in order to check boxes 1 to 6.
		switch (conf_pref.getInt(IDs.CONF_KEY_THREAD_TYPE, IDs.CONF_DEFAULT_THREAD_TYPE)) {
		case 0:
			current_check_box_id = R.id.download_thread_conf_check_1;
			break;
		case 1:
			current_check_box_id = R.id.download_thread_conf_check_2;
			break;
		case 2:
			current_check_box_id = R.id.download_thread_conf_check_3;
			break;
		case 3:
			current_check_box_id = R.id.download_thread_conf_check_4;
			break;
		case 4:
			current_check_box_id = R.id.download_thread_conf_check_5;
			break;
		case 5:
			current_check_box_id = R.id.download_thread_conf_check_6;
			break;
		}
		final ImageView current_check_view = (ImageView) dialog
				.findViewById(current_check_box_id);
		current_check_view.setImageResource(R.drawable.check_box_enabled);

		// One handler serves all six rows; the clicked view's id decides which preset applies.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				// Each preset pairs a thread limit with a thread count, e.g. row 1 stores limit 3
				// and 1 thread, and row 6 stores limit 1 and 5 threads.
				int selected_check_box_id = -1,select_index = -1, download_thread_limit = -1, thread_count = -1;
				switch (vid) {
				case R.id.download_thread_conf_1:
					selected_check_box_id = R.id.download_thread_conf_check_1;
					select_index = 0;
					download_thread_limit = 3;
					thread_count = 1;
					break;
				case R.id.download_thread_conf_2:
					selected_check_box_id = R.id.download_thread_conf_check_2;
					select_index = 1;
					download_thread_limit = 2;
					thread_count = 2;
					break;
				case R.id.download_thread_conf_3:
					selected_check_box_id = R.id.download_thread_conf_check_3;
					select_index = 2;
					download_thread_limit = 6;
					thread_count = 1;
					break;
				case R.id.download_thread_conf_4:
					selected_check_box_id = R.id.download_thread_conf_check_4;
					select_index = 3;
					download_thread_limit = 3;
					thread_count = 2;
					break;
				case R.id.download_thread_conf_5:
					selected_check_box_id = R.id.download_thread_conf_check_5;
					select_index = 4;
					download_thread_limit = 2;
					thread_count = 3;
					break;
				case R.id.download_thread_conf_6:
					selected_check_box_id = R.id.download_thread_conf_check_6;
					select_index = 5;
					download_thread_limit = 1;
					thread_count = 5;
					break;
				}

				// In demo mode only rows 1 and 2 (index 0 or 1) can be saved; rows 3 to 6 lead to
				// the upgrade prompt and the stored values stay unchanged.
				if (Utils.isDemo(context) && select_index > 1)
					Utils.showUpGradePro(context);
				else {
					// All three values go into one editor, so they are written together by a
					// single commit.
					SharedPreferences.Editor conf_editor = conf_pref.edit();
					conf_editor.putInt(IDs.CONF_KEY_THREAD_TYPE, select_index);
					conf_editor.putInt(IDs.CONF_KEY_DOWNLOAD_THREAD_LIMIT,
							download_thread_limit);
					conf_editor.putInt(IDs.CONF_KEY_THREAD_COUNT, thread_count);
					conf_editor.commit();

					// The box checked when the dialog opened is cleared before the new one is
					// checked, so only one shows as enabled.
					current_check_view
							.setImageResource(R.drawable.check_box_disable);
					final ImageView selected_check_view = (ImageView) dialog
							.findViewById(selected_check_box_id);
					selected_check_view.setImageResource(R.drawable.check_box_enabled);
					// The listener gets the clicked row's view id, not the preset index.
					selectlistener.select(vid);

					// Disabled rows ignore further taps, so a second click before the dialog
					// closes cannot save another preset.
					dialog.findViewById(R.id.download_thread_conf_1)
							.setEnabled(false);
					dialog.findViewById(R.id.download_thread_conf_2)
							.setEnabled(false);
					dialog.findViewById(R.id.download_thread_conf_3)
							.setEnabled(false);
					dialog.findViewById(R.id.download_thread_conf_4)
							.setEnabled(false);
					dialog.findViewById(R.id.download_thread_conf_5)
							.setEnabled(false);
					dialog.findViewById(R.id.download_thread_conf_6)
							.setEnabled(false);
				}
				// Runs on both branches, so a blocked demo choice also closes the dialog.
				dialog.dismiss();
			}
		};

		dialog.findViewById(R.id.download_thread_conf_1)
				.setOnClickListener(clickListener);
		dialog.findViewById(R.id.download_thread_conf_2)
				.setOnClickListener(clickListener);
		dialog.findViewById(R.id.download_thread_conf_3)
				.setOnClickListener(clickListener);
		dialog.findViewById(R.id.download_thread_conf_4)
				.setOnClickListener(clickListener);
		dialog.findViewById(R.id.download_thread_conf_5)
				.setOnClickListener(clickListener);
		dialog.findViewById(R.id.download_thread_conf_6)
				.setOnClickListener(clickListener);

		dialog.show();
	}
}
