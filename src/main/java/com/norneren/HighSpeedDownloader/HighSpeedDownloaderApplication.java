/*
 * Keeps one shared, mutable list of download items and starts, queues and saves them. onCreate
 * builds the list, the notification helper and the TapJoy helper, then replays save_state.bin once
 * through download(), passing the open stream on to each new ListItem. download() picks a free
 * file name, creates and lists a ListItem, and wires a listener that drives the notification. On
 * completion the listener starts waiting items through execQueueTasks and rewrites the state file.
 * An item starts at once only when the directory exists and fewer items are running than the
 * configured limit.
 */
package com.norneren.HighSpeedDownloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import com.norneren.HighSpeedDownloader.event.IMultiDownloaderListener;
import com.norneren.HighSpeedDownloader.service.HighSpeedDownloaderService;
import com.norneren.HighSpeedDownloader.util.Utils;
import com.norneren.HighSpeedDownloader.view.DownloadNotification;
import com.norneren.HighSpeedDownloader.view.ListItem;
import com.norneren.HighSpeedDownloader.view.TapJoyHelper;
import com.norneren.debug.DLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class HighSpeedDownloaderApplication extends Application {
	
	/**
	 * State file in the app's private files directory, written by saveState and read once at
	 * start-up by _loadState.
	 */
	private final String SAVE_STATE_FILE_PATH="save_state.bin";
	private ArrayList<ListItem> _array_list;
	/**
	 * Post-incremented in counter(), so the first call returns 0, the next 1, and so on.
	 */
	private int _counter;
	/**
	 * Only one activity is tracked; removeActivity clears it whichever activity is passed.
	 */
	private Activity _currentActivity;
	private DownloadNotification _downloadNotification;
	private TapJoyHelper _tapjoy;
	/**
	 * Starts false; _isFirst sets it, so only the first check returns true.
	 */
	private boolean _is_first;

	@Override
	public void onCreate() {
		DLog.d("Application onCreate()");
		_counter=0;
		_array_list=new ArrayList<ListItem>();
		_downloadNotification=new DownloadNotification(getApplicationContext());
		_tapjoy=new TapJoyHelper(this, Utils.isProPackage(this));
		if(_isFirst()){
			_loadState();
		}
	}

	public Activity getCurrentActivity(){
		return _currentActivity;
	}

	public void addActivity(Activity activity){
		_currentActivity=activity;
	}

	public void removeActivity(Activity activity){
		_currentActivity=null;
	}

	@Override
	public void onTerminate() {
		DLog.d("Application onTerminate()");
	}
	/**
	 * init runs with the given activity on every call before the single shared helper is returned.
	 */
	public TapJoyHelper getTapJoy(Activity context){
		_tapjoy.init(context);
		return _tapjoy;
	}
	// true only on the first call
	private boolean _isFirst(){
		boolean ret=_is_first;
		_is_first=true;
		return !ret;
	}
	public int counter(){
		return _counter++;
	}
	public DownloadNotification getDownloadNotification(){
		return _downloadNotification;
	}
	public ArrayList<ListItem>getListItems(){
		return _array_list;
	}
	/**
	 * Returns DOWNLOAD_RESULT_OK (the initial 0) when the item starts or is queued,
	 * DOWNLOAD_RESULT_DOWNLOAD_DIR_FAILED when the directory is missing (the item is still listed
	 * and queued), or DOWNLOAD_RESULT_FAILED for a null url; a non-null reader means a saved item
	 * is being restored.
	 */
	public int download(String url, String download_name,DataInputStream reader){
		int ret=0;
		is_found:
		if(url!=null){
			if(download_name==null){
				int lindex=url.lastIndexOf("/")+1;
				download_name=url.substring(lindex, url.length());
				download_name=download_name.replace("\\", "");
				download_name=download_name.replace("/", "");
				download_name=download_name.replace(":", "");
				download_name=download_name.replace("*", "");
				download_name=download_name.replace("?", "");
				download_name=download_name.replace("\"", "");
				download_name=download_name.replace("<", "");
				download_name=download_name.replace(">", "");
				download_name=download_name.replace("|", "");
				if(download_name.equals("")){
					download_name="Untitled";
				}
				if(download_name.length()>60){
					download_name=download_name.substring(0, 60);
				}
			}
			SharedPreferences conf_pref=getSharedPreferences(IDs.CONF_PREF_KEY, Context.MODE_PRIVATE);
			SharedPreferences default_pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The directory is joined to the name with no separator, so a stored path must end in
			// a slash, as the default does.
			String pref_download_dir_path=conf_pref.getString(IDs.CONF_KEY_DOWNLOAD_PATH, IDs.CONF_DEFAULT_DOWNLOAD_PATH);
			boolean is_download_dir_exists=false;
			File file_download_dir_path=new File(pref_download_dir_path);
			if(!file_download_dir_path.exists()||!file_download_dir_path.isDirectory()){
				ret=IDs.DOWNLOAD_RESULT_DOWNLOAD_DIR_FAILED;
			}else{
				is_download_dir_exists=true;
			}
			String download_path=null;
			String download_name_tmp=download_name;
			// New downloads get a free name; restored ones keep their saved name and path.
			if(reader==null){
				String download_first_name=download_name;
				String download_ext="";
				// Splits at the first dot, so a.tar.gz gives base a and extension .tar.gz; a name
				// starting with a dot (ext_pos 0) stays whole as the base.
				int ext_pos=download_name.indexOf(".");
				if(ext_pos>0){
					download_first_name=download_name.substring(0,ext_pos);
					download_ext=download_name.substring(ext_pos, download_name.length());
				}
				// A name is free only if no file exists at its path and no listed item uses it;
				// otherwise base(1)ext, base(2)ext and so on are tried, e.g. song.mp3 then
				// song(1).mp3, for up to 100 tries.
				for(int i=0;i<100;i++){
					download_path=new StringBuilder(pref_download_dir_path).append(download_name_tmp).toString();
					if(!(new File(download_path).exists())){
						boolean is_found=false;
						int list_len=_array_list.size();
						check_for_same_name:
						for(int j=0;j<list_len;j++){
							if(_array_list.get(j).getName().equals(download_name_tmp)){
								is_found=true;
								break check_for_same_name;
							}
						}
						if(is_found==false){
							break;
						}
					}
					download_name_tmp=new StringBuilder(download_first_name).append("(").append(i+1).append(")").append(download_ext).toString();
				}
			}else{
				download_path=new StringBuilder(pref_download_dir_path).append(download_name_tmp).toString();
			}
			// Thread count comes from the private conf preferences, but retry count comes from the
			// default preferences as a string, so Integer.parseInt throws on a non-numeric value.
			final ListItem listItem=new ListItem(getApplicationContext(),conf_pref.getInt(IDs.CONF_KEY_THREAD_COUNT,IDs.CONF_DEFAULT_THREAD_COUNT) ,download_name_tmp, download_path, url, Integer.parseInt(default_pref.getString(IDs.CONF_KEY_RETRY_COUNT, IDs.CONF_DEFAULT_RETRY_COUNT)),reader);
			// Listed before the checks below, so queued items and items whose directory is missing
			// still show up and get saved.
			_array_list.add(listItem);

			listItem.setListener(new IMultiDownloaderListener(){
				@Override
				public void downloadStart() {
					_downloadNotification.start(listItem);
					saveState();
				}
				@Override
				public void progress(int buffer_size) {
					_downloadNotification.progress(buffer_size);
				}
				// Unless the result is COMPLETE_ERROR, free slots go to waiting items before the
				// state is saved; in demo builds, a success that leaves no active download stops
				// the background service and switches the tracked activity's recovery button icon.
				@Override
				public void complete(int result) {
					_downloadNotification.complete(listItem);
					listItem.complete(result);
					if(result!=IDs.COMPLETE_ERROR){
						execQueueTasks(_array_list,conf_pref);
					}
					saveState();
					System.gc();
					if(result==IDs.COMPLETE_SUCCESS){
						if(Utils.isDemo(HighSpeedDownloaderApplication.this)){
							int downloading_count=0;
							int list_length=_array_list.size();
							for(int i=0;i<list_length;i++){
								ListItem listChild=_array_list.get(i);
								if(listChild.isPause()==false && listChild.isComplete()==false && listChild.isRunning()==true){
									downloading_count++;
								}
							}
							if(downloading_count==0&&Utils.isServiceRunning(HighSpeedDownloaderApplication.this, HighSpeedDownloaderService.class.getCanonicalName())){
								HighSpeedDownloaderApplication.this.stopService(new Intent(HighSpeedDownloaderApplication.this,HighSpeedDownloaderService.class));
								if(_currentActivity!=null){
									((ImageButton)_currentActivity.findViewById(R.id.bottom_bt_recovery)).setImageResource(R.drawable.recovery_disable_ico);
								}
							}
						}
					}
				}
			});
			// directory missing or download limit reached: the item stays queued
			if(!is_download_dir_exists||0>=canDownLoadThreadCount(_array_list,conf_pref)){
				// With a reader set, _loadState is still reading the state file, so it is not
				// rewritten here.
				if(reader==null){
					saveState();
				}
				break is_found;
			}
			if(reader==null){
				listItem.start();
			}else{
				// A restored item resumes only if it was saved neither complete nor paused.
				if(!listItem.isComplete() && !listItem.isPause()){
					listItem.resume();
				}
			}
		}else{
			ret=IDs.DOWNLOAD_RESULT_FAILED;
		}
		return ret;
	}
	/**
	 * Resumes waiting, non-running, unpaused, incomplete items in list order, up to the number
	 * canDownLoadThreadCount returns; a zero or negative count starts none.
	 */
	public static void execQueueTasks(ArrayList<ListItem> list_items, SharedPreferences conf_pref) {
		int thread_count=canDownLoadThreadCount(list_items,conf_pref);
		int list_view_length=list_items.size();
		int startCount=0;
		for(int i=0;i<list_view_length;i++){
			ListItem listChild=list_items.get(i);
			if(listChild.isWaiting()==true && listChild.isRunning()==false && listChild.isPause()==false && listChild.isComplete()==false){
				if(startCount>=thread_count){
					break;
				}else{
					listChild.resume();
					startCount++;
				}
			}
		}
	}
	/**
	 * Free slots are the configured limit minus running items, e.g. a limit of 3 with 4 running
	 * gives -1, which callers treat as no slot.
	 */
	public static int canDownLoadThreadCount(ArrayList<ListItem> list_items,SharedPreferences conf_pref){
		int startLimit=conf_pref.getInt(IDs.CONF_KEY_DOWNLOAD_THREAD_LIMIT, IDs.CONF_DEFAULT_DOWNLOAD_THREAD_LIMIT);
		int startCount=0;
		int length=list_items.size();
		for(int i=0;i<length;i++){
			ListItem listChild=list_items.get(i);
			if(listChild.isRunning()==true){
				startCount++;
			}
		}
		return startLimit-startCount;
	}
	private void _loadState(){
		// The file holds an int count, then for each item a name and a url as UTF strings; after
		// those two reads the stream goes on to download() still positioned inside that item's
		// record.
		if(new File(new StringBuilder(getFilesDir().getPath()).append("/")
				.append(SAVE_STATE_FILE_PATH).toString()).exists()){
			InputStream input=null;
			try {
				input=openFileInput(SAVE_STATE_FILE_PATH);
			} catch (Exception e) {
				DLog.e(e);
			}
			if(input!=null){
				DataInputStream reader=new DataInputStream(input);
				int len=0;
				try {
					// If the count cannot be read, len stays 0 and nothing is restored.
					len = reader.readInt();
				} catch (Exception e) {
					DLog.e(e);
				}
				for(int i=0;i<len;i++){
					String download_name=null;
					String url=null;
					try {
						// If a read fails, url stays null and download() returns
						// DOWNLOAD_RESULT_FAILED for that entry without adding an item.
						download_name=reader.readUTF();
						url=reader.readUTF();
					} catch (Exception e) {
						DLog.e(e);
					}
					download(url, download_name,reader);
				}
				try {
					input.close();
				} catch (Exception e) {
					DLog.e(e);
				}
			}
		}
	}
	/**
	 * Rewrites the whole file from the current list each time; errors are only logged, and the
	 * stream is closed on both the success and the failure path.
	 */
	public void saveState(){
		FileOutputStream output=null;
		try {
			output=openFileOutput(SAVE_STATE_FILE_PATH, Context.MODE_PRIVATE);
			DataOutputStream writer=new DataOutputStream(output);
			final int len=_array_list.size();
			writer.writeInt(len);
			for(int i=0;i<len;i++){
				ListItem listItem=_array_list.get(i);
				listItem.saveState(writer);
			}
			output.close();
		} catch (Exception e) {
			DLog.e(e);
			try {
				if(output!=null) output.close();
			} catch (Exception ex) {
				DLog.e(ex);
			}
		}
	}
}
