/*
 * Shows a directory browser as a series of AlertDialogs built on the Context passed in, listing
 * only readable subdirectories so the user can pick a folder. show fills _dialog_file_list in the
 * same order as the displayed labels. The item click, the back key and the apply button then
 * either move to another directory or hand a File to the registered listener. Each move opens a
 * new dialog through show, and _currentFile tracks the directory shown by the latest dialog.
 */
package com.norneren.HighSpeedDownloader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.norneren.HighSpeedDownloader.R;
import com.norneren.debug.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileListDialog extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener {

	private File _currentFile;
	private Context _parent = null;
	private ArrayList<File> _dialog_file_list;
	private onFileListDialogListener _listener = null;
	private boolean _is_cancelable;
	/**
	 * When true, tapping a directory reports it to the listener instead of opening it.
	 */
	private boolean _is_directory_select = false;

	public void setDirectorySelect(boolean select) {
		_is_directory_select = select;
	}

	public boolean isDirectorySelect() {
		return _is_directory_select;
	}

	public FileListDialog(Context context, boolean is_cancelable) {
		_parent = context;
		_dialog_file_list = new ArrayList<File>();
		_is_cancelable = is_cancelable;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (_dialog_file_list != null && _listener != null) {
			// which indexes _dialog_file_list, whose order matches the labels given to setItems,
			// including the parent entry at index 0 when it is present.
			File file = _dialog_file_list.get(which);
			if (file.isDirectory() && !isDirectorySelect()) {
				show(file.getAbsolutePath(), file.getPath());
			} else {
				_listener.onClickFileList(file);
			}
		}

	}

	public void show(String path, String title) {
		try {
			File[] files = new File(path).listFiles();
			if (files != null) {

				//
				// 表示する要素
				//
				ArrayList<String> list = new ArrayList<String>();
				// Plain files and unreadable directories are skipped; each kept name gets a
				// trailing slash, used both for display and for building the child paths below.
				for (File file : files) {
					if (file.isDirectory() == true) {
						// フォルダ
						if (file.canRead() == true) {
							list.add(file.getName() + "/");
						}
					}
				}

				Collections.sort(list);
				_dialog_file_list.clear();
				// Makes sure path ends in a slash so that names can be appended; for example,
				// "/sdcard" with subdirectories "b" and "a" yields the labels "a/" and "b/" and
				// the files "/sdcard/a/" and "/sdcard/b/".
				if (!path.substring(path.length() - 1, path.length()).equals(
						"/")) {
					path = path + "/";
				}
				for (String fname : list) {
					_dialog_file_list.add(new File(path + fname));
				}

				_currentFile = new File(path);
				// The root has no parent, so the parent entry is added only for other directories,
				// at index 0 of both lists to keep them aligned.
				if (!path.equals("/")) {
					list.add(0, _parent.getString(R.string.parent_dir));
					_dialog_file_list.add(0, _currentFile.getParentFile());
				}

				//
				// ダイアログ表示
				//
				AlertDialog.Builder alert_builder = new AlertDialog.Builder(
						_parent);
				alert_builder
						.setTitle(title)
						.setPositiveButton(
								_parent.getString(R.string.apply),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										_listener
												.onClickFileList(_currentFile);
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog,
									int keycode, KeyEvent event) {
								// When back is released, opens the parent of the current
								// directory, adding a slash unless it is the root, and closes this
								// dialog; returning false leaves the key unconsumed.
								if ((keycode == KeyEvent.KEYCODE_BACK)
										&& event.getAction() == KeyEvent.ACTION_UP) {
									if (_currentFile.getParent() != null) {
										File parentFile = _currentFile
												.getParentFile();
										String dirPath = parentFile
												.getAbsolutePath();
										String title = parentFile.getPath();
										if (!parentFile.getAbsolutePath()
												.equals("/")) {
											dirPath = dirPath + "/";
											title = title + "/";
										}
										show(dirPath, title);
										dialog.dismiss();
									}
								}
								return false;
							}
						})
						.setCancelable(_is_cancelable)
						.setItems(list.toArray(new String[0]), this);
				if (_is_cancelable) {
					alert_builder.setNegativeButton(
							_parent.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing on purpose
								}
							});
				}
				AlertDialog alert_dialog = alert_builder.show();
				// Apply is disabled for a directory the app cannot write to.
				if (_currentFile.canWrite() == false) {
					alert_dialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(false);
				}
			} else {
				// listFiles returned null, for example when the path is not a readable directory,
				// so the listener receives null and no dialog is shown.
				if (_listener != null) {
					_listener.onClickFileList(null);
				}
			}
		} catch (SecurityException e) {
			Log.d("TAG", e.getMessage());
		} catch (Exception e) {
			DLog.e(e);
		}
	}

	public interface onFileListDialogListener {
		public void onClickFileList(File file);
	}

	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		_listener = listener;
	}

}
