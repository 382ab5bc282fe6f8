/*
 * Keeps one ongoing status-bar notification that shows the combined progress of every download
 * passed to start. start registers an item and adds its downloaded and file sizes to two running
 * totals. progress adds each received buffer and redraws at most once a second. complete drops an
 * item and rebuilds the totals from the items still listed. The notification is always posted and
 * cancelled under the R.string.app_name id, and it is hidden once the remaining file sizes sum to
 * zero or less.
 */
package com.norneren.HighSpeedDownloader.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.norneren.HighSpeedDownloader.HighSpeedDownloaderActivity;
import com.norneren.HighSpeedDownloader.R;
import com.norneren.debug.DLog;

import java.util.ArrayList;

public class DownloadNotification {

	private Notification _notification;
	private NotificationManager _manager;
	private Context _context;
	/**
	 * Holds the time of the last redraw in milliseconds; it starts at 0, so the first progress
	 * call after the notification is shown redraws at once.
	 */
	private long _timer;
	private boolean _is_show;
	private ArrayList<ListItem> _list_items;

	private int _totalSize;
	private int _downloadTotal;

	public DownloadNotification(Context context) {
		_context = context;
		_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		_list_items = new ArrayList<ListItem>();
	}

	/**
	 * Resets both totals and marks the notification as shown, but builds and posts it only when
	 * none exists yet; after a _hide, the existing object is posted again only by the next
	 * throttled progress redraw.
	 */
	private void _show() {
		_downloadTotal = 0;
		_totalSize = 0;
		_is_show = true;
		if (_notification == null) {
			_notification = new Notification(R.drawable.notify_logo, _context.getString(R.string.download_notification),
					System.currentTimeMillis());
			_notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
			_notification.contentView = new RemoteViews(_context.getPackageName(),
					R.layout.download_notification);
			_notification.contentView.setProgressBar(R.id.download_progress, _totalSize, _downloadTotal,
					false);
			_notification.contentView.setTextViewText(R.id.download_msg, "Downloading 0%");

			Intent notificationIntent = new Intent(_context, HighSpeedDownloaderActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
			_notification.contentIntent = contentIntent;
			_manager.notify(R.string.app_name, _notification);
		}
	}

	private void _hide() {
		_manager.cancel(R.string.app_name);
		_is_show = false;
	}

	public void start(ListItem listItem) {
		if (!_is_show) {
			_show();
		}

		// Items are compared with equals, so registering the same item twice leaves both the list
		// and the totals unchanged.
		int len = _list_items.size();
		for(int i = 0; i < len; i++){
			ListItem item = _list_items.get(i);
			if(item.equals(listItem)) {
				DLog.e("DownloadNotification.start " +listItem.getName()+" already list skip.");
				return;
			}
		}
		_list_items.add(listItem);

		_downloadTotal += listItem.getDownloadSize();
		_totalSize += listItem.getFileSize();
	}

	public void progress(int buffer_size) {
		if (_is_show) {
			_downloadTotal += buffer_size;
			// Redraws only when more than 1000 ms have passed since the last redraw. The layout is
			// rebuilt each time and the percent is rounded, so 512 of 2048 bytes shows 25%.
			if (System.currentTimeMillis() > _timer + 1000) {
				_notification.contentView = new RemoteViews(_context.getPackageName(),R.layout.download_notification);
				_notification.contentView.setProgressBar(R.id.download_progress, _totalSize, _downloadTotal,false);
				_notification.contentView.setTextViewText(R.id.download_msg, "Downloading.. "
						+ Math.round((float) _downloadTotal / _totalSize * 100) + "%");
				_manager.notify(R.string.app_name, _notification);
				_timer = System.currentTimeMillis();
			}
		}
	}

	public void complete(ListItem listItem) {
		_totalSize = 0;
		_downloadTotal = 0;
		int len = _list_items.size();
		boolean is_find = false;
		for(int i = 0 ; i < len; i++) {
			ListItem item = _list_items.get(i);
			if(item.equals(listItem)) {
				_list_items.remove(listItem);
				is_find = true;
				len --;
				break;
			}
		}
		if (!is_find) {
			DLog.e("DownloadNotification.complete " +listItem.getName()+" not found list.");
		}
		// len was lowered when the item was removed, so this loop sums exactly the remaining
		// items, each adding its downloaded and file sizes.
		for (int i = 0; i < len; i++) {
			ListItem item = _list_items.get(i);
			_downloadTotal += item.getDownloadSize();
			_totalSize += item.getFileSize();
		}
		if(_totalSize <= 0) {
			if(_is_show) {
				_hide();
			}
		} else {
			if(!_is_show){
				_show();
			}
		}
	}

}
