/*
 * Background task that removes completed items from the caller's list in place and then calls
 * changeDir with the new directory on each remaining item. A non-cancelable spinner is shown as
 * soon as the task is constructed. onPostExecute notifies the listener and then calls destory,
 * which dismisses the dialog and drops the references, so an instance is single-use.
 */
package com.norneren.HighSpeedDownloader.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.norneren.HighSpeedDownloader.R;
import com.norneren.HighSpeedDownloader.downloader.AsyncTask2;
import com.norneren.HighSpeedDownloader.event.IChangeDownloadDirTaskListener;
import com.norneren.HighSpeedDownloader.view.ListItem;
import com.norneren.debug.DLog;

import java.util.ArrayList;

/**
 * ダウンロードディレクトリ変更タスク
 */
public class ChangeDownloadDirTask extends AsyncTask2<Integer,Integer,Integer>{

	private ArrayList<ListItem> _list_items;
	private String _download_dir;
	private IChangeDownloadDirTaskListener _listener;
	private ProgressDialog _progressDialog;

	/**
	 * コンストラクタ
	 * @param context
	 * @param download_dir
	 * @param list_items
	 * @param listener
	 */
	public ChangeDownloadDirTask(Context context,String download_dir,ArrayList<ListItem> list_items,IChangeDownloadDirTaskListener listener){
		_list_items=list_items;
		_download_dir=download_dir;
		_listener=listener;

		_progressDialog=new ProgressDialog(context);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(context.getString(R.string.progress_msg));
		_progressDialog.setCancelable(false);
		// The dialog is shown from the constructor, so the task has to be built on the UI thread.
		_progressDialog.show();
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public Integer doInBackground(Integer... params) {
		int len;
		//完了タスクの削除
		for(int i=0;i<_list_items.size();i++){
			ListItem item=_list_items.get(i);
			if(item.isComplete()){
				DLog.d("complete remove -> "+item.getName());
				_list_items.remove(item);
				// Stepping back after a removal rechecks the slot that the next element shifted
				// into. For example, removing c from [a,b,c,d] at index 2 moves d to 2, which is
				// then checked.
				i--;
			}
		}
		//フォルダ移動
    	len=_list_items.size();
		for(int i=0;i<len;i++){
			ListItem item=_list_items.get(i);

			DLog.d(i+"/"+len+" = "+item.getName());

			item.changeDir(_download_dir);
		}
		return 0;
	}

	@Override
	public void onCancelled() {
		// Cancellation dismisses the dialog without calling the listener.
		destory();
	}

	@Override
	protected void onProgressUpdate(Integer... values){
	}

	@Override
	public void onPostExecute(Integer result) {
		if(_listener!=null){
			_listener.complete();
		}
		destory();
	}

	public void destory(){

		// The null check lets destory run more than once without error.
		if(_progressDialog!=null){
			_progressDialog.dismiss();
			_progressDialog=null;
		}

		_list_items=null;
		_listener=null;
	}
}
