/*
 * Shows the download list and routes every user action on it to the shared
 * HighSpeedDownloaderApplication, which owns the ListItem list, the notification, the TapJoy
 * helper and the download queue. Tapping an entry opens one of two dialogs: completed items get
 * open, remove and delete, and unfinished items get start or pause, start-all or pause-all,
 * details, delete and open-with. Bottom buttons pick the thread layout, open the download folder,
 * clear completed entries and start or stop the monitoring service. A queue of alert ids is filled
 * in onCreate and onResume and drained one dialog at a time by _checkAlertQueue. Each dialog's
 * dismiss callback shows the next alert. Settings and help return through onActivityResult, where
 * boolean extras say which settings changed.
 */
package com.norneren.HighSpeedDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norneren.HighSpeedDownloader.event.IChangeDownloadDirTaskListener;
import com.norneren.HighSpeedDownloader.event.IThreadConfSelectListener;
import com.norneren.HighSpeedDownloader.event.TapjoySpendPointsListener;
import com.norneren.HighSpeedDownloader.service.HighSpeedDownloaderService;
import com.norneren.HighSpeedDownloader.util.ChangeDownloadDirTask;
import com.norneren.HighSpeedDownloader.util.Utils;
import com.norneren.HighSpeedDownloader.view.DownloadNotification;
import com.norneren.HighSpeedDownloader.view.ListAdapter;
import com.norneren.HighSpeedDownloader.view.ListItem;
import com.norneren.HighSpeedDownloader.view.OpenURLDialogListener;
import com.norneren.HighSpeedDownloader.view.TapJoyHelper;
import com.norneren.HighSpeedDownloader.view.ThreadSelectListView;
import com.norneren.HighSpeedDownloader.view.help.HelpActivity;
import com.norneren.debug.DLog;

import java.io.DataInputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * ハイスピードダウンローダーアクティビティ
 */
public class HighSpeedDownloaderActivity extends Activity {
	/**
	 * The only request code used; onActivityResult acts on it just when the result is RESULT_OK,
	 * for the help screen, the settings screen and the download-path prompt alike.
	 */
	private static final int CONF_INTENT_REQUEST = 0;
	/** アラートキュー */
	private ArrayList<Integer> _alertQueue;
	/** ダウンロード通知 */
	private DownloadNotification _downloadNotification;
	/** アクティビティ状態 */
	private int _activityState;
	/** ＴａｐＪｏｙところ */
	private TapJoyHelper _tapjoy;

	/**
	 * Wires every list and bottom-button handler against one captured list_items and conf_pref,
	 * sets the thread icon, attaches the adapter, starts a download if the launching intent
	 * carries a data URI, and otherwise may queue the help alert.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created first because onResume, which always follows onCreate, appends alert ids to this
		// list and drains it.
		_alertQueue = new ArrayList<Integer>(); 

		final HighSpeedDownloaderApplication application =
			(HighSpeedDownloaderApplication)getApplicationContext();
		//タイトルバーなし
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Private preferences holding thread_type, thread_count and download_path. They are
		// separate from the default preferences, which hold the alert flags, open_dir_app and
		// retry_count.
		final SharedPreferences conf_pref = getSharedPreferences(IDs.CONF_PREF_KEY, MODE_PRIVATE);
		// Paired with removeActivity at the end of onDestroy.
		application.addActivity(this);
		// Captured once here and used by every handler below. Removals and state changes made
		// through it are what the list view redraws on invalidateViews.
		final ArrayList<ListItem> list_items = application.getListItems();
		_downloadNotification = application.getDownloadNotification();

		_tapjoy = application.getTapJoy(this);

		// requestWindowFeature above runs before setContentView, which Android requires. Content
		// may not be added before a window feature is requested.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final ListView list_view = (ListView)findViewById(R.id.list_view);
		//リストクリック
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			    // position indexes list_items directly, so the adapter's row order must match the
			    // list order.
			    final ListItem listItem = list_items.get(position);
			    // Completed items get the open, remove or delete menu. Anything else (waiting,
			    // paused or running) gets the download menu.
			    if (listItem.isComplete()) {
				    //完了
					final Dialog complete_menu_dialog = new Dialog(HighSpeedDownloaderActivity.this, R.style.DialogTheme);
					complete_menu_dialog.setContentView(R.layout.complete_menu);
					final Button open_bt
						= (Button)complete_menu_dialog.findViewById(R.id.complete_menu_open_bt);
					final Button remove_view
						= (Button)complete_menu_dialog.findViewById(R.id.complete_menu_remove_view_bt);
					final Button delete_bt
						= (Button)complete_menu_dialog.findViewById(R.id.complete_menu_delete_bt);
					open_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			try {
			    				// If no app can handle the file, or the intent cannot be built,
			    				// the exception turns into a plain OK alert. The menu dialog is
			    				// dismissed on both paths.
			    				startActivity(Utils.getFileOpenIntent(listItem));
							} catch (Exception e) {
								new AlertDialog.Builder(HighSpeedDownloaderActivity.this)
									.setMessage(R.string.start_app_error)
									.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
									.show();
							}
			    			complete_menu_dialog.dismiss();
			    		}
			    	});
					remove_view.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			// Drops only the row. The downloaded file is kept, because the last
			    			// argument is false, and no queued task is started.
			    			_removeFromAdapter(listItem, list_items, conf_pref, false/*queue実行しない*/, false);
			    			complete_menu_dialog.dismiss();
			    		}
			    	});
					delete_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			// Opens the delete confirmation with queue execution off, since
			    			// removing a finished item frees no download slot.
			    			_showDeleteMenu(listItem, list_items, conf_pref, false/*queue実行しない*/);
			    			complete_menu_dialog.dismiss();
			    		}
			    	});
					complete_menu_dialog.show();
			    }
			    else {
				    //ダウンロード
					final Dialog download_menu_dialog = new Dialog(HighSpeedDownloaderActivity.this, R.style.DialogTheme);
					download_menu_dialog.setContentView(R.layout.download_menu);
					final Button start_bt = (Button)download_menu_dialog.findViewById(R.id.download_menu_start_bt);
					final Button start_all_bt = (Button)download_menu_dialog.findViewById(R.id.download_menu_start_all_bt);
					final Button details_bt = (Button)download_menu_dialog.findViewById(R.id.download_menu_details_bt);
					final Button delete_bt = (Button)download_menu_dialog.findViewById(R.id.download_menu_delete_bt);
					final Button open_bt = (Button)download_menu_dialog.findViewById(R.id.download_menu_open_bt);
					// A running item flips both buttons to pause icons and labels. The click
					// handlers below check isRunning again on each click instead of trusting these
					// labels.
					if (listItem.isRunning()) {
						start_bt.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.pause_ico),null,null);
						start_all_bt.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.pause_all_ico),null,null);
						start_bt.setText(R.string.pause);
						start_all_bt.setText(R.string.pause_all);
					}
					start_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			// While an item is operation-locked the tap does nothing, but the
			    			// dialog still closes.
			    			if (!listItem.isOperationLock()) {
			    				if (listItem.isRunning()) {
			    					//ダウンロード中
			    					listItem.pause();
			    				}
			    				else {
					    			// A result above zero means a slot is free. A paused or
					    			// resumable item resumes, a fresh one starts, and with no free
					    			// slot the item is marked waiting instead.
					    			if (HighSpeedDownloaderApplication.canDownLoadThreadCount(list_items, conf_pref) > 0) {
					    				if (listItem.isPause() || listItem.canResume()) {
					    					//再開
					    					listItem.resume();
					    				}
					    				else {
					    					//開始
					    					listItem.start();
					    				}
					    			}
					    			else {
					    				//待機
					    				listItem.waiting();
					    				// Only the waiting branch saves state here. Starting,
					    				// resuming and pausing are left to ListItem.
					    				application.saveState();
					    			}
			    				}
			    			}
			    			download_menu_dialog.dismiss();
			    		}
			    	});
					start_all_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			//全て開始/一時停止
				    	    boolean is_running = listItem.isRunning();
			    			// is_running comes from the tapped item only, so tapping a running
			    			// item pauses all unfinished items and tapping an idle one starts as
			    			// many as thread_count allows.
			    			int thread_count = HighSpeedDownloaderApplication.canDownLoadThreadCount(list_items, conf_pref);
			    			int add_count = 0;
			    			for (int i = 0, length = list_items.size(); i < length; i++) {
			    	    	    final ListItem listChild = list_items.get(i);
			    	    	    if (!listChild.isComplete()) {
			    	    	    	if (is_running) {
			    	    	    		if (!listChild.isOperationLock()) {
			    	    	    			listChild.pause();
			    	    	    		}
			    	    	    	}
			    	    	    	else {
			    	    	    		if (!listChild.isRunning()) {
			    	    	    			if (!listChild.isOperationLock()) {
			    	    	    				// add_count also counts items that are already
			    	    	    				// running or locked. Example: with thread_count 2
			    	    	    				// and items A running, B paused, C new, A makes
			    	    	    				// add_count 1, B resumes and makes 2, and C is set
			    	    	    				// to waiting.
			    	    	    				if (add_count < thread_count) {
			    	    	    					if (listChild.isPause() || listChild.canResume()) {
			    	    	    						//再開
			    	    	    						if (listChild.resume()) {
			        	    	    						add_count++;
			        	    	    					}
			        	    	    					else {
			        	    	    						// A failed resume does not use up a slot, so a later
			        	    	    						// item can still take it.
			        	    	    						DLog.e("list " + i + " resume faild.");
			        	    	    					}
			    	    	    					}
			    	    	    					else {
			    	    	    						//開始
			    	    	    						listChild.start();
			    	    	    						add_count++;
			    	    	    					}
			    	    	    				}
			    	    	    				else {
			    	    	    					//待機
			    	    	    					listChild.waiting();
			    	    	    					application.saveState();
			    	    	    				}
				    	    	    		}
			    	    	    			else {
			    	    	    				add_count++;
			    	    	    			}
					    	    		}
			    	    	    		else {
			    	    	    			add_count++;
			    	    	    		}
			    	    	    	}
			    	    	    }
			    	    	}
			    			download_menu_dialog.dismiss();
			    		}
			    	});
					details_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			//詳細
			    			final Dialog details_dialog = new Dialog(HighSpeedDownloaderActivity.this, R.style.DialogTheme);
			    			details_dialog.setContentView(R.layout.details);
			    			// Widens the details dialog to the full screen width before it is
			    			// shown.
			    			ViewGroup.LayoutParams details_params = details_dialog.getWindow().getAttributes();
			    			details_params.width = ViewGroup.LayoutParams.FILL_PARENT;
			    			details_dialog.getWindow().setAttributes((WindowManager.LayoutParams) details_params);
			    			TextView details_dialog_text = (TextView)details_dialog.findViewById(R.id.details_dialog_text);
			    			int statusID;
			    			// Pause is checked before complete and running, so a paused item
			    			// always reads as paused. Anything matching none of the three reads as
			    			// waiting.
			    			if (listItem.isPause()) {
			    				statusID = R.string.pause;
			    			}
			    			else if (listItem.isComplete()) {
			    				statusID = R.string.complete;
			    			}
			    			else if (listItem.isRunning()) {
			    				statusID = R.string.downloading;
			    			}
			    			else {
			    				statusID = R.string.download_wait;
			    			}
			    			String status_str = getString(statusID);
			    			String details_format_str = getString(R.string.details_format);

			    			// details_format takes the name, the size from Utils.getMB and the
			    			// status string, in that order.
			    			details_dialog_text.setText(String.format(details_format_str,
			    				listItem.getName(),
			    				Utils.getMB(listItem.getFileSize()),
			    				status_str
			    			));
			    			final Button close_bt = (Button)details_dialog.findViewById(R.id.close_bt);
			    			close_bt.setOnClickListener(new View.OnClickListener() {
			    				@Override
			    				public void onClick(View v) {
			    					details_dialog.dismiss();
			    		    	}
			    			});
			    			details_dialog.show();
			    			download_menu_dialog.dismiss();
			    		}
			    	});
					delete_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			if (!listItem.isOperationLock()) {
			    				_showDeleteMenu(listItem, list_items, conf_pref,true/*queue実行する*/);
			    			}
			    			download_menu_dialog.dismiss();
			    		}
			    	});
					open_bt.setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			final OpenURLDialogListener open_url_dialog_listener = new OpenURLDialogListener(HighSpeedDownloaderActivity.this);
			    			open_url_dialog_listener.setListItem(listItem);
			    			// In the demo build, file-type selection runs only from inside the
			    			// TapJoy spend callback. In the full build it opens at once.
			    			if (Utils.isDemo(HighSpeedDownloaderActivity.this)) {
			    				Utils.showUseTapJoyPoint(HighSpeedDownloaderActivity.this, true, new TapjoySpendPointsListener() {
									@Override
									public void getSpendPointsResponse(String currencyName, final int pointTotal) {
										Utils.showSelectFileType(HighSpeedDownloaderActivity.this, open_url_dialog_listener);
									}
								});
			    			}
			    			else {
			    				Utils.showSelectFileType(HighSpeedDownloaderActivity.this, open_url_dialog_listener);
			    			}
			    			download_menu_dialog.dismiss();
			    		}
			    	});
					download_menu_dialog.show();
			    }
			 }
		 });

		//スレッド数ボタン
		final ImageButton bottom_bt_thread = (ImageButton)findViewById(R.id.bottom_bt_thread);
		bottom_bt_thread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//スレッド選択表示
				ThreadSelectListView.createView(HighSpeedDownloaderActivity.this, new IThreadConfSelectListener() {

					@Override
					public void select(int id) {
						_changeThreadType(true);
					}
				});
			}
		});

		//保存先開く
		final ImageButton bottom_bt_open_dir = (ImageButton)findViewById(R.id.bottom_bt_open_dir);
		bottom_bt_open_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dirPath = "file://" + conf_pref.getString(IDs.CONF_KEY_DOWNLOAD_PATH, IDs.CONF_DEFAULT_DOWNLOAD_PATH);
				SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String opendirApp = default_pref.getString(IDs.CONF_KEY_OPEN_DIR_APP, null);
				if (opendirApp == null) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					Utils.showSelectApp(HighSpeedDownloaderActivity.this,
						getString(R.string.select_filer_app),
						dirPath,
						intent,
						true,
						IDs.CONF_KEY_OPEN_DIR_APP,
						null,
						true
					);
				}
				else {
					try {
						Intent openDirIntent = new Intent(Intent.ACTION_VIEW);
						// Replaces the ACTION_VIEW intent above with the package's launch intent.
						// If that package has no launch intent the call returns null and the next
						// line throws into the catch.
						openDirIntent = getPackageManager().getLaunchIntentForPackage(opendirApp);

						openDirIntent.setData(Uri.parse(dirPath));
						openDirIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	
						startActivity(openDirIntent);
					} catch (Exception e) {
						// On any launch failure the saved app is cleared and the chooser is shown
						// again, so a removed or broken filer is not retried on every tap.
						Toast.makeText(HighSpeedDownloaderActivity.this, getString(R.string.start_app_error), Toast.LENGTH_SHORT).show();
						//選択しなおし
						SharedPreferences.Editor editor = default_pref.edit();
						editor.putString(IDs.CONF_KEY_OPEN_DIR_APP, null);
						editor.commit();
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						Utils.showSelectApp(HighSpeedDownloaderActivity.this,
							getString(R.string.select_filer_app),
							dirPath,
							intent,
							true,
							IDs.CONF_KEY_OPEN_DIR_APP,
							null,
							true
						);
					}
				}
			}
		});

		//ダウンロード完了アイテムを全てリストから消す
		final ImageButton bottom_bt_remove_view_all_dir = (ImageButton)findViewById(R.id.bottom_bt_remove_view_all_dir);
		bottom_bt_remove_view_all_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog remove_all_confirm_dialog= new Dialog(HighSpeedDownloaderActivity.this, R.style.DialogTheme);
				remove_all_confirm_dialog.setContentView(R.layout.remove_all_confirm);
				//OK
				Button ok_bt = (Button)remove_all_confirm_dialog.findViewById(R.id.ok_bt);
				ok_bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// i-- after each removal makes the loop check the element that slid into
						// slot i. Example: for [done, done, running], both done entries go and
						// running stays.
						for (int i = 0; i < list_items.size(); i++) {
							ListItem listChild = list_items.get(i);
							if (listChild.isComplete()) {
								list_items.remove(i); i--;
						    }
						}
						// Removed items are not disposed and their files are kept. Only the list
						// and saved state change.
						list_view.invalidateViews();
						application.saveState();
						remove_all_confirm_dialog.dismiss();
					}
				});
				//キャンセル
				Button cancel_bt = (Button)remove_all_confirm_dialog.findViewById(R.id.cancel_bt);
				cancel_bt.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		remove_all_confirm_dialog.dismiss();
			    	}
			    });

				remove_all_confirm_dialog.show();
			}
		});

		//リカバリボタン
		final ImageButton bottom_bt_recovery = (ImageButton)findViewById(R.id.bottom_bt_recovery);
		bottom_bt_recovery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ダウンロードモニタサービスが起動しているか
				final boolean is_start
					= Utils.isServiceRunning(getApplicationContext(), HighSpeedDownloaderService.class.getCanonicalName());

				// Starting the service in the demo build needs TapJoy points first. Stopping it is
				// never gated. is_start is read once, before any dialog opens.
				if (!is_start && Utils.isDemo(getApplicationContext())) {
					Utils.showUseTapJoyPoint(HighSpeedDownloaderActivity.this, true, new TapjoySpendPointsListener() {
						@Override
						public void getSpendPointsResponse(String currencyName, final int pointTotal) {
							_toggleService(bottom_bt_recovery, is_start);
						}
					});
				}
				else {
					_toggleService(bottom_bt_recovery, is_start);
				}
			}
		});

		// Sets only the thread icon at startup. false skips restarting downloads.
		_changeThreadType(false);

		list_view.setAdapter(new ListAdapter(getApplicationContext(), application.getListItems()));

		//ディープリンク等からダウンロード
		final Intent sendIntent = getIntent();
		// The data URI of the launching intent is the download URL. The optional download_name
		// extra is passed along with it.
		final String url = sendIntent.getDataString();
		final String download_name = sendIntent.getStringExtra("download_name");

		int download_result = IDs.DOWNLOAD_RESULT_OK;
		if (url != null) {
			download_result = download(url, download_name, null);
		}
		// download_result stays DOWNLOAD_RESULT_OK when there is no URL, so the help alert is queued
		// on a plain launch and after a successful one. Any other result skips it.
		if (download_result == IDs.DOWNLOAD_RESULT_OK) {
			Context context = getApplicationContext();
			SharedPreferences default_pre = PreferenceManager.getDefaultSharedPreferences(context);
			//起動時ヘルプ表示のチェック
			final boolean caution_show_help = default_pre.getBoolean(IDs.CONF_KEY_START_UP_SHOW_HELP, true);
			if (caution_show_help) {
				//ヘルプ実行アラート表示
				_alertQueue.add(IDs.ALERT_START_UP_HELP);
			}
		}
	}

	/**
	 * アラートキューから順番にアラートを表示
	 */
	private void _checkAlertQueue() {
		// Shows at most one alert per call. The next one comes from that dialog's dismiss
		// listener, or from a direct recursive call when a check finds nothing to show.
		if (_alertQueue.size() != 0) {
			// Ids are taken first-in-first-out. The help id is queued by onCreate and the two network
			// ids by onResume, so the order is help, Wi-Fi, then mobile network.
			int alert_id = _alertQueue.remove(0);
			final Intent intent;
			switch (alert_id) {
				case IDs.ALERT_START_UP_HELP:
					//ヘルプ実行アラート
					Utils.showStartUpConfirm(this,
							getString(R.string.app_name), 
							getString(R.string.start_up_help_confirm),
							getString(R.string.menu_help),
							IDs.CONF_KEY_START_UP_SHOW_HELP,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivityForResult(new Intent(HighSpeedDownloaderActivity.this, HelpActivity.class), CONF_INTENT_REQUEST);
							// Accepting an alert empties the queue, so no further alerts follow on
							// top of the opened screen.
							_alertQueue.clear();
						}
					},
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							_checkAlertQueue();
						}
					});
					break;
				case IDs.ALERT_NETWORK_CAUTION_WIFI:
					//wifiアラートの注意
					String conf_wifi_sleep_policy = Settings.System.getString(getContentResolver(), "wifi_sleep_policy");

					// The Wi-Fi alert appears only when the system setting exists and is anything
					// other than "2". Otherwise the queue moves straight on to the next id.
					if (conf_wifi_sleep_policy != null && !conf_wifi_sleep_policy.equals("2")) {
						intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
						Utils.showStartUpConfirm(this,
								getString(R.string.app_name), 
								getString(R.string.caution_network) + getString(R.string.caution_wifi_sleep),
								getString(R.string.setting),
								IDs.CONF_KEY_NETWORK_CAUTION_WIFI,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									startActivity(intent);
									_alertQueue.clear();
								} catch (Exception e) {
									// If the settings screen cannot be opened, only the app name
									// is shown as a toast and the queue is left untouched.
									Toast.makeText(HighSpeedDownloaderActivity.this, getString(R.string.app_name), Toast.LENGTH_LONG).show();
								}
							}
						},
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								_checkAlertQueue();
							}
						});
					}
					else {
						_checkAlertQueue();
					}
					break;
				case IDs.ALERT_NETWORK_CAUTION_3G:
					//3G省電力設定のアラート
					String conf_3g_power_save = Settings.System.getString(getContentResolver(), "3g_power_save");
					// The mobile-data alert appears only when "3g_power_save" exists and differs
					// from "0". The intent is pinned to the phone app's Settings component.
					if (conf_3g_power_save != null && !conf_3g_power_save.equals("0")) {
						intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
						intent.setComponent(new ComponentName("com.android.phone","com.android.phone.Settings"));
						Utils.showStartUpConfirm(this,
								getString(R.string.app_name), 
								getString(R.string.caution_network) + getString(R.string.caution_3g_sleep),
								getString(R.string.setting),
								IDs.CONF_KEY_NETWORK_CAUTION_3G,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									startActivity(intent);
									_alertQueue.clear();
								} catch (Exception e) {
									Toast.makeText(HighSpeedDownloaderActivity.this, getString(R.string.app_name), Toast.LENGTH_LONG).show();
								}
							}
						},
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								_checkAlertQueue();
							}
						});
					}
					else {
						_checkAlertQueue();
					}
					break;
			}
		}
	}

	/**
	 * ダウンローダーモニタサービスのトグル(ステートとりつつ)
	 * @param bottom_bt_recovery
	 * @param is_start
	 */
	private void _toggleService(final ImageButton bottom_bt_recovery, final boolean is_start) {
		//レイアウト一時ロック
		bottom_bt_recovery.setEnabled(false);

		//プログレスダイアログ
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.progress_msg));
		// Not cancelable, so the spinner stays until the posted runnable dismisses it, and the
		// button stays disabled until then.
		progressDialog.setCancelable(false);
		progressDialog.show();

		final Intent intent = new Intent(getApplicationContext(), HighSpeedDownloaderService.class);
		// is_start is the service state read before the tap, so the action inverts it: running is
		// stopped and stopped is started.
		if (is_start) {
			stopService(intent);
		}
		else {
			startService(intent);
		}

		//1秒待ってからボタン表示を更新
		final Handler handler = new Handler();
		// The one-second wait runs off the UI thread. The Handler, created on the UI thread, posts
		// the icon change, the spinner dismissal and the re-enable back to it.
		new Thread (new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					DLog.e(e);
				}
				handler.post( new Runnable() {
					public void run()
					{
						// The icon shows the expected new state rather than checking the service
						// again. onResume later re-reads the actual state.
						if (is_start) {
							bottom_bt_recovery.setImageResource(R.drawable.recovery_disable_ico);
						}
						else {
							bottom_bt_recovery.setImageResource(R.drawable.recovery_active_ico);
						}
						progressDialog.dismiss();

						//レイアウトのロック解除
						bottom_bt_recovery.setEnabled(true);
					}
				});
			}
		}).start();
	}

	/**
	 * ダウンロードファイル削除確認メニュー
	 * @param listItem
	 */
	private void _showDeleteMenu(final ListItem listItem, final ArrayList<ListItem> list_items, final SharedPreferences conf_pref, final boolean is_execQueueTasks) {
		//削除の確認
		final Dialog delete_confirm_dialog = new Dialog(HighSpeedDownloaderActivity.this, R.style.DialogTheme);
		delete_confirm_dialog.setContentView(R.layout.delete_confirm);

		//リソースのフォーマット変更
		final TextView delete_confirm_text = (TextView)delete_confirm_dialog.findViewById(R.id.delete_confirm_text);
		// delete_confirm_msg is a format string that gets the item name.
		delete_confirm_text.setText(String.format(getString(R.string.delete_confirm_msg), listItem.getName()));

		//OK
		Button ok_bt = (Button)delete_confirm_dialog.findViewById(R.id.ok_bt);
		ok_bt.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Removal deletes the downloaded file (true). Whether a queued task starts comes
	    		// from the caller. State is saved only after removal.
	    		_removeFromAdapter(listItem, list_items, conf_pref, is_execQueueTasks, true);
	    		((HighSpeedDownloaderApplication)getApplicationContext()).saveState();
	    		delete_confirm_dialog.dismiss();
	    	}
	    });
		//キャンセル
		Button cancel_bt = (Button)delete_confirm_dialog.findViewById(R.id.cancel_bt);
		cancel_bt.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		delete_confirm_dialog.dismiss();
	    	}
	    });

		delete_confirm_dialog.show(); 
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// ACTIVITY_STATE_PAUSE while paused and ACTIVITY_STATE_RESUME while resumed.
		// getActivityState exposes it to other code.
		_activityState = IDs.ACTIVITY_STATE_PAUSE;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases per-item views, drops the notification reference and the TapJoy helper, then
		// unregisters from the application. The item list itself lives on in the application.
		super.onDestroy();
		HighSpeedDownloaderApplication application =
			(HighSpeedDownloaderApplication)getApplicationContext();
		//リストのビューを解放
		final ArrayList<ListItem> list_items = application.getListItems();
		for (int i = 0, length = list_items.size(); i < length; i++) {
			final ListItem listItem = list_items.get(i);
			listItem.disposeViews();
		}
		_downloadNotification = null;

		// _tapjoy must not be used after this. It is set to null and onResume would dereference
		// it.
		_tapjoy.destory();
		_tapjoy = null;

		System.gc();

		application.removeActivity(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override  
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before the alert checks so getActivityState already reports resumed while alerts are
		// queued.
		_activityState = IDs.ACTIVITY_STATE_RESUME;

		//Tapjoyポイントの取得
		if (_tapjoy.isShowOffers()) {
			// Points are fetched only while the helper reports that offers are shown.
			_tapjoy.getTapPoints();
		}
		//リストの状態を更新
		ListView list_view = (ListView)findViewById(R.id.list_view);
		// Redraws rows so progress made while the activity was hidden becomes visible.
		list_view.invalidateViews();

		//リカバリボタンの状態
		final ImageButton bottom_bt_recovery = (ImageButton)findViewById(R.id.bottom_bt_recovery);
		// The recovery icon is synced with the real service state each time, correcting anything
		// _toggleService assumed.
		if (Utils.isServiceRunning(getApplicationContext(), HighSpeedDownloaderService.class.getCanonicalName())) {
			bottom_bt_recovery.setImageResource(R.drawable.recovery_active_ico);
		} else {
			bottom_bt_recovery.setImageResource(R.drawable.recovery_disable_ico);
		}

		Context context = getApplicationContext();
		SharedPreferences default_pre = PreferenceManager.getDefaultSharedPreferences(context);
		//wifiスリープ設定のアラートチェック
		boolean caution_wifi = default_pre.getBoolean(IDs.CONF_KEY_NETWORK_CAUTION_WIFI, true);
		// Both network ids are appended on every resume whose flag is still true. The flags are
		// the keys passed to showStartUpConfirm for these alerts.
		if (caution_wifi) {
			_alertQueue.add(IDs.ALERT_NETWORK_CAUTION_WIFI);
		}
		//モバイルネットワークの場合のアラートチェック
		boolean caution_3g = default_pre.getBoolean(IDs.CONF_KEY_NETWORK_CAUTION_3G, true);
		if (caution_3g) {
			_alertQueue.add(IDs.ALERT_NETWORK_CAUTION_3G);
		}
		// Starts draining: the help alert from onCreate, if queued, comes first.
		_checkAlertQueue();
	}

	/**
	 * ＴＡＰＪＯＹ
	 * @return
	 */
	public TapJoyHelper getTapJoy() {
		return _tapjoy;
	}

	/**
	 * アクティブステートの返却
	 * @return
	 */
	public int getActivityState() { return _activityState; }

	/**
	 * Threadタイプ変更
	 * @param reStart
	 */
	private void _changeThreadType(boolean reStart) {
		// Reads thread_type from the private preferences, default 0. The six values 0 to 5 each
		// map to one icon.
		final SharedPreferences conf_pref = getSharedPreferences(IDs.CONF_PREF_KEY, MODE_PRIVATE);
		int img_id = -1;
		int thread_type = conf_pref.getInt(IDs.CONF_KEY_THREAD_TYPE, IDs.CONF_DEFAULT_THREAD_TYPE);
		// The demo build allows only types 0 and 1. A higher type shows the upgrade prompt and
		// changes neither the icon nor any download.
		if (Utils.isDemo(HighSpeedDownloaderActivity.this) && thread_type > 1) {
			Utils.showUpGradePro(HighSpeedDownloaderActivity.this);
		}
		else {
			// A thread_type outside 0 to 5 leaves img_id at -1, which is passed straight to
			// setImageResource.
			switch(thread_type) {
				case 0: img_id = R.drawable.thread_3x1; break;
				case 1: img_id = R.drawable.thread_2x2; break;
				case 2: img_id = R.drawable.thread_6x1; break;
				case 3: img_id = R.drawable.thread_3x2; break;
				case 4: img_id = R.drawable.thread_2x3; break;
				case 5: img_id = R.drawable.thread_1x5; break;
			}
			//スレッド数ボタン
			final ImageButton bottom_bt_thread = (ImageButton)findViewById(R.id.bottom_bt_thread);
			bottom_bt_thread.setImageResource(img_id);
			// reStart applies the new per-item thread count to every item, not only running ones,
			// then restarts or parks the running ones.
			if (reStart) {
				final HighSpeedDownloaderApplication application =
					(HighSpeedDownloaderApplication)getApplicationContext();
				final ArrayList<ListItem> list_items = application.getListItems();
				final int threadCount = conf_pref.getInt(IDs.CONF_KEY_THREAD_COUNT, IDs.CONF_DEFAULT_THREAD_COUNT);
				int canThread = HighSpeedDownloaderApplication.canDownLoadThreadCount(list_items, conf_pref);
				for (int i = 0, length = list_items.size(); i < length; i++) {
					final ListItem listChild = list_items.get(i);
					listChild.threadCount = threadCount;
					if (listChild.isRunning()) {
						// A negative canThread means that many running items must stop. Example:
						// -2 with three running items parks the first two (-2 becomes -1, then 0)
						// and restarts the third.
						if (canThread >= 0) {
							listChild.restart();
						}
						else {
							listChild.pauseAndWait();
							canThread++;
						}
					}
				}
				// After parking, queued or waiting items get a chance to fill whatever slots are
				// now free.
				HighSpeedDownloaderApplication.execQueueTasks(list_items, conf_pref);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
    	// The demo build inflates a separate menu resource, which is where the offers entry is
    	// expected to live.
    	if (Utils.isDemo(this)) {
    		inflater.inflate(R.menu.menu_demo, menu);
    	}
    	else {
    		inflater.inflate(R.menu.menu, menu);
    	}

	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case R.id.menu_new_download:
				//新規ダウンロード
				final Dialog dialog = new Dialog(this, R.style.DialogTheme);
				dialog.setContentView(R.layout.new_download);
				//OK
				Button ok_bt = (Button)dialog.findViewById(R.id.ok_bt);
				//キャンセル
				Button cancel_bt = (Button)dialog.findViewById(R.id.cancel_bt);

				//URL部分
				final TextView download_url_txt = (TextView)dialog.findViewById(R.id.download_url_txt);
				//エラー表示部分
				final TextView new_download_msg_txt = (TextView)dialog.findViewById(R.id.new_download_msg_txt);
				// Pre-filled scheme. OK accepts only text that java.net.URL can parse.
				download_url_txt.setText("http://");
				ok_bt.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		try {
							// A MalformedURLException shows url_error and returns, leaving the
							// dialog open for correction.
							new URL(download_url_txt.getText().toString());
			    		} catch (Exception e) {
			    			new_download_msg_txt.setText(R.string.url_error);
			    			return;
			    		}
			    		
			    		// Goes through download() so a missing download folder still raises the
			    		// download-path prompt.
			    		HighSpeedDownloaderActivity.this.download(download_url_txt.getText().toString(), null, null);

			    		dialog.dismiss();
			    	}
			    });
				cancel_bt.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		dialog.dismiss();
			    	}
			    });
				dialog.show();
				break;
			case R.id.menu_help:
				Intent intent = new Intent(this, HelpActivity.class);
                startActivityForResult(intent, CONF_INTENT_REQUEST);
				break;
			case R.id.menu_setting:
				Intent settingIntent = new Intent(this, SettingActivity.class);
				startActivityForResult(settingIntent, CONF_INTENT_REQUEST);
				break;
			case R.id.menu_offers:
				Utils.showUseTapJoyPoint(this, false, null);
				break;
		}
	    // Every handled item still falls through to the superclass, whose return value is
	    // returned.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CONF_INTENT_REQUEST:
            	if (resultCode == Activity.RESULT_OK) {
            		// Each boolean extra marks one changed setting. Several may be set at once,
            		// and they are handled in this order: thread type, retry count, download path.
            		if (data.getBooleanExtra(IDs.CONF_KEY_THREAD_TYPE, false)) {
            			_changeThreadType(true);
            		}
            		if (data.getBooleanExtra(IDs.CONF_KEY_RETRY_COUNT, false)) {
            			final SharedPreferences default_pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            			final ArrayList<ListItem> list_items = ((HighSpeedDownloaderApplication)getApplicationContext()).getListItems();
    					// retry_count is kept as a string in the default preferences, default "3",
    					// and parsed here before being pushed to every item.
    					final int retry_count = Integer.parseInt(default_pre.getString(IDs.CONF_KEY_RETRY_COUNT, IDs.CONF_DEFAULT_RETRY_COUNT));
    					for (int i = 0, len = list_items.size(); i < len; i++) {
    						ListItem listItem = list_items.get(i);
    						listItem.setRetryCount(retry_count);
    					}
	        		}
            		if (data.getBooleanExtra(IDs.CONF_KEY_DOWNLOAD_PATH, false)) {
            			//ダウンロードパスの変更
            			final SharedPreferences conf_pref = getSharedPreferences(IDs.CONF_PREF_KEY, MODE_PRIVATE);
            			// Moves existing items to the newly saved download_path in the background.
            			// The listener only invalidates the list view when the task completes.
            			ChangeDownloadDirTask changeDownloadDirTask = new ChangeDownloadDirTask(this, conf_pref.getString(IDs.CONF_KEY_DOWNLOAD_PATH, IDs.CONF_DEFAULT_DOWNLOAD_PATH),
            				((HighSpeedDownloaderApplication)getApplicationContext()).getListItems(), new IChangeDownloadDirTaskListener() {
							@Override
							public void complete() {
		            			ListView list_view = (ListView)findViewById(R.id.list_view);
		            			list_view.invalidate();
							}
            			});
            			// The task takes no arguments, so an empty Integer array is passed.
            			changeDownloadDirTask.execute(new Integer[0]);
	        		}
            	}
                break;
        }
    }

	/**
	 * リストから削除
	 * @param listItem
	 * @param list_items
	 * @param conf_pref
	 * @param is_execQueueTasks
	 * @param is_del_downfile
	 */
	private void _removeFromAdapter(final ListItem listItem, final ArrayList<ListItem> list_items, final SharedPreferences conf_pref, final boolean is_execQueueTasks, final boolean is_del_downfile) {
		// Returns early, logging a warning, if the item was already removed, for example by two
		// quick taps on stale dialogs.
		if (!list_items.contains(listItem)) {
			DLog.w("_removeFromAdapter item not found " + listItem.getName());
			return;
		}

		// Removes the item itself: position is only set when its row is drawn.
		list_items.remove(listItem);
		final ListView list_view = (ListView)findViewById(R.id.list_view);
		list_view.invalidateViews();

		// Freeing a slot by deleting an unfinished download lets queued tasks start.
		if (is_execQueueTasks) {
			//削除後ダウンロードタスクを流す
			HighSpeedDownloaderApplication.execQueueTasks(list_items, conf_pref);
		}

		// Unfinished items get their notification completed so it does not linger after removal.
		if (!listItem.isComplete()) {
			_downloadNotification.complete(listItem);
		}

		//ダウンロードファイルの削除とリソース解放(呼び出し元スレッドで実行)
		new Thread (new Runnable() {
			public void run() {
				// The file is deleted before dispose, while the item still holds its download
				// data.
				if (is_del_downfile) {
					listItem.deleteDownloadFile();
				}
				listItem.dispose();
				System.gc();
			}
		}).run();
	}

	/**
	 * ダウンロード
	 * @param url
	 * @param download_name
	 * @param reader
	 * @return ステータス
	 */
	public int download(String url, String download_name, DataInputStream reader) {
		HighSpeedDownloaderApplication application = (HighSpeedDownloaderApplication)getApplicationContext();

		// The status code comes from the application. Only a missing download folder is handled
		// here, and the caller gets the value back unchanged.
		int result = application.download(url, download_name, reader);
		
		ListView list_view =(ListView)findViewById(R.id.list_view);
		list_view.invalidateViews();

		// A missing download folder offers to open settings with the download_path extra set to
		// true. The result returns through onActivityResult with CONF_INTENT_REQUEST.
		if (result == IDs.DOWNLOAD_RESULT_DOWNLOAD_DIR_FAILED) {
			new AlertDialog.Builder(HighSpeedDownloaderActivity.this)
				.setMessage(R.string.download_path_failed_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	Intent settingIntent = new Intent(HighSpeedDownloaderActivity.this, SettingActivity.class);
	                	settingIntent.putExtra(IDs.CONF_KEY_DOWNLOAD_PATH, true);
	                	startActivityForResult(settingIntent, CONF_INTENT_REQUEST);
	                }
				})
				.show();
		}
		return result;
	}
}
