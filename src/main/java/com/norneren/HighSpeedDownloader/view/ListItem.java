/*
 * Ties one download to a list row: it owns a MultiDownloader, forwards start, pause, resume,
 * cancel, wait and retry to it, and reflects its state in the row's views and in system
 * notifications. Row views are lent through init and may later be reused for another item. Each
 * view is therefore tagged with this item's download path, and every update first checks that the
 * tag still equals _downloadPath. The downloader is given this item, and the public progress,
 * updateText, setStatus and complete methods redraw the row. complete decides what to do after an
 * error from the status last stored by setStatus.
 */
package com.norneren.HighSpeedDownloader.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.HighSpeedDownloaderActivity;
import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.R;
import com.norneren.HighSpeedDownloader.downloader.MultiDownloader;
import com.norneren.HighSpeedDownloader.event.IMultiDownloaderListener;
import com.norneren.HighSpeedDownloader.event.IRetryListener;
import com.norneren.HighSpeedDownloader.util.Utils;
import com.norneren.debug.DLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ListItem {
    /**
     * Row index last given to init.
     */
    public int position;

    /**
     * The six view fields are lent by init and stay null before it and after disposeViews, so
     * every use checks for null.
     */
    private ProgressBar _progress;
    private TextView _msgText;
    private TextView _bpsText;
    private TextView _timeText;
    private ImageView _status_ico;
    private ImageView _bottom_status_ico;
    
    /**
     * Created in the constructor and set to null only by dispose, which is why the is* queries
     * check it.
     */
    private MultiDownloader _downloader;
    
    public Context context;
    
    private String _name;
    private String _url;
    /**
     * Full path of the downloaded file, and also the tag value that marks a view as showing this
     * item.
     */
    private String _downloadPath;
    /**
     * Passed to the downloader on start, resume, retry, restart and pauseAndWait.
     */
    public int threadCount;
 
    /**
     * Static, so every item draws from one counter and each notice gets a fresh id. It starts at
     * the R.string.image_desc resource value.
     */
    private static int _notice_id = R.string.image_desc;
    
    /**
     * Last type given to setStatus, or Integer.MIN_VALUE when none. init replays it on newly lent
     * views, and complete reads it to choose how to handle an error.
     */
    private int _current_status_id;
    
    /**
     * The reader goes straight to the MultiDownloader together with the url, path and retry count.
     * No views exist yet, and the status starts as none.
     */
    public ListItem(Context context, int thread_count, String download_name, String download_path, String url, int retry_count, DataInputStream reader)
    {
        this.context = context;
        
        _name = download_name;
        _downloadPath = download_path;
        _url = url;
        _downloader = new MultiDownloader(url, _downloadPath, this, retry_count, reader);
        threadCount = thread_count;
        _current_status_id = Integer.MIN_VALUE;
    }
    
    public void changeDir(String download_dir)
    {
        // download_dir is joined without a separator, so it must already end with one. The tags
        // of a drawn row are refreshed before the downloader moves so views keep matching the new
        // path; a row that was never drawn gets them in init.
        _downloadPath = download_dir + _name;
        if(_msgText != null) {
            _updateTag();
        }
        _downloader.changeDir(_downloadPath);
    }
    
    public boolean haveSaveData()
    {
        return _downloader.haveSaveData();
    }
    
    /**
     * The name and URL are written before the downloader's own data. A write failure is only
     * logged, and the downloader still appends its part.
     */
    public void saveState(DataOutputStream writer)
    {
        try {
            writer.writeUTF(_name);
            writer.writeUTF(_url);
        } catch (Exception e) {
            DLog.e(e);
        }
        
        _downloader.saveState(writer);
    }
    
    public String getUrl()
    {
        return _url;
    }
    
    public String getDownloadPath()
    {
        return _downloadPath;
    }
    
    public void setRetryCount(int retry_count)
    {
        _downloader.setRetryCount(retry_count);
    }
    
    public void setListener(IMultiDownloaderListener listener)
    {
        _downloader.setListener(listener);
    }
    
    public void cancel()
    {
        // The icons change only when the downloader reports that the cancel took effect.
        if(_downloader.cancel()) {
            // The view may now be showing another item, so only a view tagged with this path is
            // touched.
            if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                _status_ico.setImageResource(R.drawable.cancel_ico);
            }
            _hideBottomStatusIco();
        }
    }

    /**
     * Also clears the remembered status, so a later init does not bring the bottom icon back.
     */
    private void _hideBottomStatusIco() {
        _current_status_id = Integer.MIN_VALUE;
        if(_bottom_status_ico != null && _bottom_status_ico.getTag().equals(_downloadPath)) {
            _bottom_status_ico.setVisibility(View.INVISIBLE);
        }
    }
    
    public boolean canResume()
    {
        return _downloader.canResume();
    }
    
    public boolean resume()
    {
        _show_progress();
        
        // Resetting the retry count gives a manual resume the full number of automatic retries
        // again.
        _downloader.resetRetryCount();
        boolean ret = _downloader.resume(threadCount);
        if(ret) {
            if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                _status_ico.setImageResource(R.drawable.download_ico);
            }
            _hideBottomStatusIco();
        } else {
            // A failed resume shows its message in the row.
            setErrorMessage("resume faild");
        }
        return ret;
    }

    /**
     * Unlike resume, a failed start leaves the row as it was and shows no message.
     */
    public void start()
    {
        _show_progress();
        _downloader.resetRetryCount();
        if(_downloader.start(threadCount)) {
            if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                _status_ico.setImageResource(R.drawable.download_ico);
            }
            _hideBottomStatusIco();
        }
    }
    
    private void _retry()
    {
        // The recovery icon appears at once. The listener swaps in the download icon only if the
        // downloader reports that the retry started.
        if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
            _status_ico.setImageResource(R.drawable.recovery_ico);
        }
        
        _downloader.retry(threadCount, new IRetryListener() {
            public void start(boolean result) {
                SharedPreferences conf_pref = PreferenceManager.getDefaultSharedPreferences(context);
                // The notice reports the current and the maximum retry count.
                boolean notify = conf_pref.getBoolean(IDs.CONF_KEY_RETRY_NOTICE, IDs.CONF_DEFAULT_RETRY_NOTICE);
                if(notify) {
                    _createNotice(
                            context.getString(R.string.retry_title), 
                            String.format(
                            		context.getString(R.string.retry_msg), 
                                    Utils.strimwidthNotification(_name), 
                                    _downloader.getRetryCount(), 
                                    _downloader.getRetryMaxCount()), 
                            R.drawable.notify_logo, 
                            new Intent(context, HighSpeedDownloaderActivity.class));
                }
                
                if(result) {
                    if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                        _status_ico.setImageResource(R.drawable.download_ico);
                    }
                    _hideBottomStatusIco();
                }
            }
        });
    }
    
    public boolean isPause()
    {
        if(_downloader == null) return false;
        return _downloader.isPause();
    }
    
    public boolean isWaiting()
    {
        if(_downloader == null) return false;
        return _downloader.isWaiting();
    }
    
    public void pause()
    {
        if(_downloader.pause()) {
            if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                _status_ico.setImageResource(R.drawable.pause_ico_status);
            }
            _hideBottomStatusIco();
        }
    }
    
    /**
     * Unlike pause, the wait icon is set whatever the downloader does.
     */
    public void waiting()
    {
        _downloader.waiting();
        if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
            _status_ico.setImageResource(R.drawable.wait_ico);
        }
    }
    
    public void restart()
    {
        _downloader.restart(threadCount);
    }
    
    public void pauseAndWait()
    {
        _downloader.pauseAndWait(threadCount);
        if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
            _status_ico.setImageResource(R.drawable.wait_ico);
        }
    }
    
    private void _show_progress()
    {
        if(_progress != null && _progress.getTag().equals(_downloadPath)) {
            _progress.setVisibility(View.VISIBLE);
        }
    }

    private void _hide_progress()
    {
        if(_progress != null && _progress.getTag().equals(_downloadPath)) {
            _progress.setVisibility(View.GONE);
        }
    }
    
    public String getName()
    {
        return _name;
    }
    
    /**
     * Binds this item to a row and redraws everything from the downloader's state. All six views
     * must be non-null, because _updateTag and the later calls use them without checks.
     */
    public void init(int position, TextView msgText, TextView bpsText, TextView timeText, ProgressBar progress, ImageView status_ico, ImageView bottom_status_ico)
    {
        this.position=position;
        
        _msgText = msgText;
        _bpsText = bpsText;
        _timeText = timeText;
        _progress = progress;
        _status_ico = status_ico;
        _bottom_status_ico = bottom_status_ico;
        _updateTag();
        
        if(_downloader.isComplete()) {
            _progress.setVisibility(View.GONE);
        } else {
            _progress.setVisibility(View.VISIBLE);
            // Max is set before progress, because a ProgressBar clamps the progress to its current
            // max.
            _progress.setMax(_downloader.getFileSize());
            _progress.setProgress(_downloader.getDownloadSize());
            
            if(_downloader.isConcating()) {
                _change_progress_color(context.getResources().getDrawable(R.drawable.concat_progressbar));
            } else {
                _change_progress_color(context.getResources().getDrawable(R.drawable.download_progressbar));
            }
            _progress.invalidate();
        }
            
        // Passing -1 for speed and time blanks both fields.
        updateText(_downloader.isComplete(), -1, -1);
        
        // A download that is merging shows its icon before the pause, running, cancel and complete
        // icons. The wait icon is used when no state matches.
        int status_ico_id = R.drawable.wait_ico;
        if(_downloader.isConcating()) {
            status_ico_id = R.drawable.concat_ico;
        } else if(_downloader.isPause()) {
            status_ico_id = R.drawable.pause_ico_status;
        } else if(_downloader.isRunning()) {
            status_ico_id = R.drawable.download_ico;
        } else if(_downloader.isCancel()) {
            status_ico_id = R.drawable.cancel_ico;
        } else if(_downloader.isComplete()) {
            status_ico_id = R.drawable.complete_ico;
        }
        _status_ico.setImageResource(status_ico_id);
        
        // Restores the bottom icon that an earlier setStatus stored while the row was showing
        // another item.
        if(_current_status_id != Integer.MIN_VALUE){
            setStatus(_current_status_id);
        } else {
            _hideBottomStatusIco();
        }
    }

    private void _updateTag()
    {
        _msgText.setTag(_downloadPath);
        _bpsText.setTag(_downloadPath);
        _timeText.setTag(_downloadPath);
        _progress.setTag(_downloadPath);
        _status_ico.setTag(_downloadPath);
        _bottom_status_ico.setTag(_downloadPath);
    }
    
    public int getDownloadSize()
    {
        return _downloader.getDownloadSize();
    }
    
    public int getFileSize()
    {
        return _downloader.getFileSize();
    }
    
    public void setErrorMessage(String msg)
    {
        _hideBottomStatusIco();
        if(_msgText != null && _msgText.getTag().equals(_downloadPath)) {
            _msgText.setText(msg);
        }
    }
    
    /**
     * Everything here depends on the progress bar still belonging to this item. The bar restarts
     * at 0 in the merge colour, and the text shows only the total size.
     */
    public void changeConcat()
    {
        if(_progress != null && _progress.getTag().equals(_downloadPath)) {
            _progress.setProgress(0);
            _change_progress_color(context.getResources().getDrawable(R.drawable.concat_progressbar));
            updateText(true, -1, -1);
            if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                _status_ico.setImageResource(R.drawable.concat_ico);
            }
            _hideBottomStatusIco();
        }
    }

    private void _change_progress_color(Drawable d)
    {
        if(_progress != null && _progress.getTag().equals(_downloadPath)){
            // The old drawable's bounds are copied to the new one, so it draws at the same size
            // without waiting for a layout pass.
            Rect bounds = _progress.getProgressDrawable().getBounds();
            _progress.setProgressDrawable(d);
            _progress.getProgressDrawable().setBounds(bounds);
        }
    }
    
    public boolean isRunning()
    {
        if(_downloader == null) return false;
        return _downloader.isRunning();
    }
    
    public boolean isComplete()
    {
        if(_downloader == null) return false;
        return _downloader.isComplete();
    }
    
    public boolean isOperationLock()
    {
        if(_downloader == null) return false;
        return _downloader.isOperationLock();
    }
    
    /**
     * Success completes with a notice, cancel only hides the progress bar, and an error picks the
     * next step from the last status: a URL failure pauses, a socket error retries while retries
     * remain, anything else waits.
     */
    public void complete(int result)
    {
        switch(result) {
        case IDs.COMPLETE_SUCCESS:
        {
            if(_progress != null && _progress.getTag().equals(_downloadPath)) {
                _progress.setProgress(_progress.getMax());
            }
            if(_status_ico != null && _status_ico.getTag().equals(_downloadPath)) {
                _status_ico.setImageResource(R.drawable.complete_ico);
            }
            postNotice(IDs.COMPLETE_SUCCESS);
            _hide_progress();
            break;
        }
        case IDs.COMPLETE_CANSEL:
        {
            _hide_progress();
            break;
        }
        case IDs.COMPLETE_ERROR:
        {
            // For example, after setStatus(IDs.ERROR_SOCKET) with retries left, the item retries.
            // With no retries left, it waits.
            if(_current_status_id == IDs.ERROR_URL_FAILED) {
                pause();
            } else if(_current_status_id == IDs.ERROR_SOCKET && _downloader.canRetry()) {
                _retry();
            } else {
                waiting();
            }
            break;
        }
        }
        
        // An error may have just set a new state through pause or retry, so the status icon is
        // left alone.
        if(result != IDs.COMPLETE_ERROR) {
            _hideBottomStatusIco();
        }
    }
    
    /**
     * Each of the three text views is checked against the tag separately, because any of them may
     * have been reused.
     */
    public void updateText(boolean complete, float bps, int time)
    {
        if(_msgText == null || _timeText == null || _bpsText == null) return;
        
        if(_msgText.getTag().equals(_downloadPath)) {
	        if(complete) {
	            // A completed or merging download shows only the total size, with no
	            // downloaded/total pair.
	            _msgText.setText(Utils.getMB(_downloader.getFileSize())+"MB");
	        } else {
	            _msgText.setText(Utils.getMB(_downloader.getDownloadSize())+"MB / "+Utils.getMB(_downloader.getFileSize())+"MB");
	        }
        }
        
        if(_timeText.getTag().equals(_downloadPath)) {
	        if(time > 0){
	            // The seconds are shown as a clock time; subtracting the zone's offset at that time,
	            // summer time included, makes local formatting show the duration, e.g. 3725 gives
	            // 01:02:05. time*1000 is int arithmetic and overflows past about 24 days.
	            _timeText.setText(new SimpleDateFormat("HH:mm:ss", Locale.UK).format(new Date(time * 1000 - TimeZone.getDefault().getOffset(time * 1000))));
	        } else {
	            _timeText.setText("");
	        }
        }
        
        if(_bpsText.getTag().equals(_downloadPath)) {
	        // Zero or a negative speed, such as the -1 from init, clears the field. Otherwise the
	        // float is printed as is, for example 12.5KB/s.
	        if(bps > 0) {
	            _bpsText.setText(bps+"KB/s");
	        } else {
	            _bpsText.setText("");
	        }
        }
    }
    
    /**
     * Makes the bar visible again if _hide_progress hid it. Max is set before progress so the new
     * value is not clamped to the old max.
     */
    public void progress(int current, int max)
    {
        if(_progress != null && _progress.getTag().equals(_downloadPath)){
	        if(_progress.getVisibility() != View.VISIBLE) {
	            _progress.setVisibility(View.VISIBLE);
	        }
	        
	        _progress.setMax(max);
	        _progress.setProgress(current);
        }
    }
    
    /**
     * Every call posts a new notification under the next id, so notices do not replace each other.
     * FLAG_AUTO_CANCEL removes a notice when it is tapped.
     */
    private void _createNotice(String title, String msg, int ico, Intent notificationIntent)
    {
        SharedPreferences conf_pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(ico, msg, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, msg, contentIntent);
        
        String modeStr = conf_pref.getString(IDs.CONF_KEY_NOTICE_MODE, IDs.CONF_DEFAULT_NOTICE_MODE);
        // The mode preference is stored as a string. 0 adds sound, 1 adds vibration, 2 adds both,
        // and any other number adds neither. Text that is not a number makes parseInt throw.
        int mode = Integer.parseInt(modeStr);
        switch(mode) {
        case 0:
            notification.defaults |= Notification.DEFAULT_SOUND;
            break;
        case 1:
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            break;
        case 2:
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        mNotificationManager.notify(_notice_id++, notification);
        // notification ids cycle through a fixed range
        if(_notice_id > 2131165194) {
            _notice_id = R.string.image_desc;
        }
    }
    
    /**
     * Types are COMPLETE_SUCCESS or one of the error codes: disk full, socket error, URL failure,
     * unknown and resume error. The socket and resume notices honour the retry_notice preference.
     */
    public void postNotice(int type)
    {
        switch(type) {
        case IDs.COMPLETE_SUCCESS:
        {
            // The success notice opens the downloaded file through an intent from Utils. The error
            // notices open the main activity.
            _createNotice(
                    String.format(context.getString(R.string.download_complete_title), Utils.strimwidthNotification(_name)), 
                    context.getString(R.string.download_complete),
                    R.drawable.notify_logo,
                    Utils.getFileOpenIntent(this));
            break;
        }
        case IDs.ERROR_NOT_FREE_SPACE:
        {
            _createNotice(
                    context.getString(R.string.not_free_space_title), 
                    String.format(context.getString(R.string.not_free_space_msg), Utils.strimwidthNotification(_name)),
                    R.drawable.stat_notify_disk_full,
                    new Intent(context, HighSpeedDownloaderActivity.class));
            break;
        }
        case IDs.ERROR_SOCKET:
        {
            SharedPreferences conf_pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean notify = conf_pref.getBoolean(IDs.CONF_KEY_RETRY_NOTICE, IDs.CONF_DEFAULT_RETRY_NOTICE);
            if(notify) {
                _createNotice(
                        context.getString(R.string.socket_error_title), 
                        String.format(context.getString(R.string.socket_error_msg), Utils.strimwidthNotification(_name)),
                        R.drawable.notify_logo,
                        new Intent(context, HighSpeedDownloaderActivity.class));
            }
            break;
        }
        case IDs.ERROR_URL_FAILED:
        {
            _createNotice(
                    context.getString(R.string.url_failed_title), 
                    String.format(context.getString(R.string.url_failed_msg), Utils.strimwidthNotification(_url)), 
                    R.drawable.notify_logo, 
                    new Intent(context, HighSpeedDownloaderActivity.class));
            break;
        }
        case IDs.ERROR_UNKNOWN:
        {
            _createNotice(
                    context.getString(R.string.unknown_error_title), 
                    String.format(context.getString(R.string.unknown_error_msg), 
                    Utils.strimwidthNotification(_name)), 
                    R.drawable.notify_logo, 
                    new Intent(context, HighSpeedDownloaderActivity.class));
            break;
        }
        case IDs.ERROR_RESUME:
        {
            SharedPreferences conf_pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean notify = conf_pref.getBoolean(IDs.CONF_KEY_RETRY_NOTICE, IDs.CONF_DEFAULT_RETRY_NOTICE);
            if(notify) {
                _createNotice(
                		context.getString(R.string.resume_error_title), 
                        String.format(context.getString(R.string.resume_error_title), Utils.strimwidthNotification(_name)), 
                        R.drawable.notify_logo, 
                        new Intent(context, HighSpeedDownloaderActivity.class));
            }
            break;
        }
        default:
        {
            DLog.e("ListItem.postNotice type = "+type+" unknown");
        }
        }
    }
    
    /**
     * Codes 0 to 5 are connection and thread states, and the error codes pick error icons. Any
     * other code hides the bottom icon and logs.
     */
    public void setStatus(int type)
    {
        int image_id = Integer.MIN_VALUE;
        
        switch(type) {
        case IDs.ERROR_NOT_FREE_SPACE:
        {
            image_id = R.drawable.disk_error_ico;
            break;
        }
        case IDs.ERROR_URL_FAILED:
        case IDs.ERROR_SOCKET:
        {
            image_id = R.drawable.stat_socket_error_ico;
            break;
        }
        case IDs.ERROR_UNKNOWN:
        {
            image_id = R.drawable.stat_unknown_error_ico;
            break;
        }
        case 0:
        {
            image_id = R.drawable.connecting_status_ico;
            break;
        }
        case 1:
        {
            image_id = R.drawable.download_thread_status_ico1;
            break;
        }
        case 2:
        {
            image_id = R.drawable.download_thread_status_ico2;
            break;
        }
        case 3:
        {
            image_id = R.drawable.download_thread_status_ico3;
            break;
        }
        case 4:
        {
            image_id = R.drawable.download_thread_status_ico4;
            break;
        }
        case 5:
        {
            image_id = R.drawable.download_thread_status_ico5;
            break;
        }
        }
        
        if(_bottom_status_ico != null && _bottom_status_ico.getTag().equals(_downloadPath)) {
            if(image_id == Integer.MIN_VALUE) {
                _bottom_status_ico.setVisibility(View.INVISIBLE);
                DLog.e("ListView.setStatus image_id not found!");
            } else {
                _bottom_status_ico.setVisibility(View.VISIBLE);
                _bottom_status_ico.setImageResource(image_id);
            }
        }
        // The type is stored even when the view now belongs to another item, so init can restore
        // it later.
        _current_status_id = type;
    }

    public void deleteDownloadFile() {
        File downloadFile = new File(_downloadPath);
        // The result of delete is ignored, so a failed delete goes unnoticed.
        if(downloadFile.exists()){
            downloadFile.delete();
        }
    }
    
    /**
     * Only the views are dropped, so the downloader keeps going, and later updates are skipped by
     * the null checks.
     */
    public void disposeViews()
    {
        _msgText = null;
        _bpsText = null;
        _timeText = null;
        _progress = null;
        _status_ico = null;
        _bottom_status_ico = null;
    }
    
    /**
     * Afterwards only the is* queries tolerate the null downloader. Methods such as start or
     * cancel would throw.
     */
    public void dispose() {
        if(_downloader != null) _downloader.dispose();
        _name = null;
        _url = null;
        _downloader = null;
        context = null;
        disposeViews();
    }
}
