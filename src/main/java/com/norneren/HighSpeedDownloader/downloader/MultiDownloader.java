/*
 * Downloads one URL as several byte-range parts in parallel and joins them into the target file,
 * with support for pause, cancel, restart, retry, resume and moving to another folder. A
 * GetHeaderTask runs first to learn the HTTP status and file size. Its callback splits the size
 * into ranges, with one AsyncDownloadTask per part, and once every task reports complete a
 * ConcatTask joins the parts. Every outcome goes through _complete, which records resume data from
 * the live tasks, disposes them, and then either re-runs _exec for a restart or reports the result
 * to the listener. The flags and counters are shared by all these callbacks, and saveState writes
 * the state in the same field order the constructor reads it back.
 */
package com.norneren.HighSpeedDownloader.downloader;

import android.os.Handler;
import android.widget.Toast;

import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.event.IConcatListener;
import com.norneren.HighSpeedDownloader.event.IDownloaderListener;
import com.norneren.HighSpeedDownloader.event.IGetHeaderListener;
import com.norneren.HighSpeedDownloader.event.IMultiDownloaderListener;
import com.norneren.HighSpeedDownloader.event.IRetryListener;
import com.norneren.HighSpeedDownloader.util.Utils;
import com.norneren.HighSpeedDownloader.view.ListItem;
import com.norneren.debug.DLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class MultiDownloader {
	
	/**
	 * Run-state flags shared by the public methods and the task callbacks. _isRunning is set by
	 * _exec and cleared by _complete or by the header callback on a bad status or a failed split;
	 * while _is_changeDir is set, _complete only clears _isRunning.
	 */
	private boolean _is_waiting, _is_disposed, _is_cancel, _is_get_header_resume, _is_get_header, _is_pause, _is_operation_lock, _is_changeDir, _is_restart, _isRunning, _is_concating, _is_complete;
	
	/**
	 * _completeCount counts tasks that reported cancel or complete in the current run and is
	 * compared against the task count. _download_start_count counts started tasks. _retry_count
	 * rises with each retry and is cleared after a second of progress.
	 */
	private int _downloadSize, _file_size, _completeCount, _retry_count, _retry_max_count, _download_start_count, _threadCount;

	private ConcatTask _concat_task;	
	private GetHeaderTask _header_task;
	private AsyncDownloadTask[] _download_tasks;
	private ListItem _listItem;
	private IMultiDownloaderListener _listener;
	private ResumeData[] _resume_data;
	private String _url, _download_path;
	/**
	 * _bps_timer marks the last progress refresh and _bps_size collects the bytes since then;
	 * _bps_timer starts at zero, so the first progress call refreshes at once.
	 */
	private long _bps_timer, _start_time;
	private int _bps_size;
	private Handler _handler;
	
	/**
	 * With a null reader the downloader starts empty in the waiting state. Otherwise fields are
	 * read in the order saveState writes them; a saved part count of zero leaves _resume_data
	 * null, and on a read error the fields read so far are kept and the rest stay at their
	 * defaults.
	 */
	public MultiDownloader(String url, String download_path, ListItem listItem, int retry_count, DataInputStream reader) {
		
		_url = url;
		_handler = new Handler();	
		_download_path = download_path;
		_listItem = listItem;
		_is_waiting = true;
		_retry_count = 0;
		_retry_max_count = retry_count;
		
		try {
			
			if (reader != null) {
							
				_threadCount = reader.readInt();
				
				short task_length = reader.readShort();
				
				if (task_length > 0) {
					
					_resume_data = new ResumeData[task_length];
					
					for (int i=0; i<_resume_data.length; i++) {
						// Java evaluates arguments left to right, so path, start byte and end byte
						// are read in the order saveState writes them.
						_resume_data[i] = new ResumeData(reader.readUTF(),  reader.readLong(),  reader.readLong());
					}
				}
							
				_is_cancel = reader.readBoolean();
				_is_complete = reader.readBoolean();
				_is_pause = reader.readBoolean();
				_is_waiting = reader.readBoolean();		
				_downloadSize = reader.readInt();
				_file_size = reader.readInt();
				// saveState writes _is_get_header in this slot, so after a reload resume passes it
				// to _exec as the flag that allows resuming.
				_is_get_header_resume = reader.readBoolean();		
				
			}

		} catch (Exception error) {
			DLog.e(error);
		} 
		
	}
	
	/**
	 * Updates the task or saved paths first so the resume data already points at the new folder,
	 * then moves the part files there under their existing names. A running download is stopped
	 * without deleting parts, the call waits up to 10 seconds for _isRunning to drop, and if it
	 * had been running, resume is posted to the handler.
	 */
	public void changeDir(String download_path) {
		
		_is_changeDir = true;
		boolean is_run = _isRunning;
		_download_path = download_path;
		
		// Only the parent folder is used: a new path of /a/b/file.zip gives /a/b/, so a part
		// /x/file.zip.part2 moves to /a/b/file.zip.part2.
		final String dirPath = new File(_download_path).getParent() + "/";
		ArrayList <String> part_files = new ArrayList<String>();
		AsyncDownloadTask task;
		
		if (_download_tasks != null) {
			
			for (int i=0; i<_download_tasks.length; i++) {							
				task = _download_tasks[i];						
				part_files.add(task.getDownloadPath());
				DLog.d(task.getDownloadPath() + " -> " + new File(dirPath + new File(task.getDownloadPath()).getName()).getAbsolutePath());
				task.setDownloadPath(new File(dirPath + new File(task.getDownloadPath()).getName()).getAbsolutePath());
			}
			
			// Rebuilt after the path change so the saved ranges carry the new paths; without
			// tasks, the saved entries are edited in place below.
			_createResumeData();
			
		} else if (_resume_data != null) {
			
			ResumeData resumeData;
			
			for (int i=0; i<_resume_data.length; i++) {		
				resumeData = _resume_data[i];
				part_files.add(resumeData.download_path);
				DLog.d(resumeData.download_path + " -> " + new File(dirPath + new File(resumeData.download_path).getName()).getAbsolutePath());
				resumeData.download_path = new File(dirPath + new File(resumeData.download_path).getName()).getAbsolutePath();
			}
			
		}
		
		if (_isRunning) {
			
			// false keeps the part files for the move. When the cancelled tasks report back,
			// _complete sees _is_changeDir and only clears _isRunning, which ends the wait below.
			_disposeTask(false);
			long startTime = System.currentTimeMillis();
			
			while (_isRunning) {
				
				try {
					Thread.sleep(500);
				} catch (Exception error) {
					DLog.e(error);
				}
				
				// Polls every 500 ms and gives up after 10 seconds; the files are then moved
				// whether or not the run has stopped.
				if (startTime + (1000 * 10) < System.currentTimeMillis()) {
					DLog.w("changeDir runnnig time over");
					break;
				}
				
			}
			
		}
		
		int len = part_files.size();
		String path;
		File file , newFile ;
		
		for (int i=0; i<len; i++) {
			
			try {
				
				path = part_files.get(i);
				file = new File(path);
				
				// A part that is already gone is skipped, and renameTo's result is only logged, so
				// a failed move leaves that part where it was.
				if (!file.exists()) {
					DLog.w("changeDir not found part file " + path);
					continue;					
				}
				
				newFile = new File(dirPath + new File(path).getName());
				boolean ret = file.renameTo( newFile );					
				DLog.d("move " + ret + " " + file.getAbsolutePath() + " -> " + newFile.getAbsolutePath());
				
			} catch (Exception error) {
				DLog.e(error);
			}
			
		}
		
		// Cleared before the resume is posted so that later completions are handled normally
		// again.
		_is_changeDir = false;
		
		if (is_run) {
			
			// Posted rather than called directly; resume uses the stored _threadCount and the
			// updated resume data.
			_handler.post(new Runnable() {
				
				@Override public void run(){
					DLog.d("changeDir resume()");
					resume(_threadCount);
				}
				
			});
			
		}
		
	}
		
	/**
	 * True only while tasks exist; saved resume data alone does not count.
	 */
	public boolean haveSaveData() {
		return _download_tasks != null;
	}
	
	public void saveState(DataOutputStream writer) {
		
		try {
			
			// ダウンロードスレッド数
			
			writer.writeInt(_threadCount);
			
			// リジュームデータ
			
			if ((_is_pause || _is_waiting) && _resume_data != null) {
				
				writer.writeShort(_resume_data.length);
				
				for (int i=0; i<_resume_data.length; i++) {
					
					ResumeData resumeData = _resume_data[i];
					
					writer.writeUTF(resumeData.download_path);
					writer.writeLong(resumeData.startByte);
					writer.writeLong(resumeData.endByte);
					
				}
				
			} else if (_download_tasks == null) {
				writer.writeShort(0);
			} else {
				
				AsyncDownloadTask task;				
				writer.writeShort(_download_tasks.length);
								
				for (int i=0; i<_download_tasks.length; i++) {
					
					task = _download_tasks[i];
					
					writer.writeUTF(task.getDownloadPath());
					writer.writeLong(task.getStartByte());
					writer.writeLong(task.getEndByte());
					
				}
				
			}			
			
			writer.writeBoolean(_is_cancel);
			writer.writeBoolean(_is_complete);
			writer.writeBoolean(_is_pause);
			writer.writeBoolean(_is_waiting);	
			writer.writeInt(_downloadSize);
			writer.writeInt(_file_size);
			writer.writeBoolean(_is_get_header);
			
		} catch (Exception error) {
			DLog.e(error);
		}
		
	}
	
	/**
	 * Resets the flags and counters, then fetches the header; everything after that happens in the
	 * header callback. With f_use_resume and resume data present, the saved parts are reused and
	 * their count, not threadCount, sets the number of tasks.
	 */
	private void _exec(int threadCount, final boolean f_use_resume) {
		
		_threadCount = threadCount;
		// The chained assignment clears eight flags; _is_restart is not among them and is cleared
		// in _complete.
		_is_cancel = _is_complete = _is_pause = _is_waiting = _is_get_header = _is_concating = _is_operation_lock = _is_changeDir = false;
		_completeCount = 0;
		_isRunning = true;
		_download_start_count = 0;
		_start_time = System.currentTimeMillis();
		_header_task = new GetHeaderTask(_url);
		
		_header_task.setListener(new IGetHeaderListener() {
			
			@Override
			public void start() {
				_listItem.setStatus(0);
			}
			
			@Override
			public void cancel() {
				_complete(IDs.COMPLETE_CANSEL);
			}

			@Override
			public void complete(GetHeaderTask header_task, int file_size, int http_status) {
				
				if (header_task.getError() < 0) {
				
					_listItem.setStatus(header_task.getError());
					_listItem.postNotice(header_task.getError());
					Toast.makeText(_listItem.context, header_task.getErrorMsg(), Toast.LENGTH_SHORT).show();
					_complete(IDs.COMPLETE_ERROR);
					return;
					
				}
				
				_header_task = null;
				
				// A disposed downloader must not touch _listItem, which dispose sets to null.
				if (_is_disposed) {
					return;
				}
						
				// Only 200 and 206 continue. Any other status ends the run without calling
				// _complete, so the listener is not told.
				if (http_status != HttpURLConnection.HTTP_OK && http_status != HttpURLConnection.HTTP_PARTIAL) {
					
					_isRunning = false;
					DLog.e("http_status = " + http_status + " , " + _url);
					_listItem.setErrorMessage("http_status = " + http_status);
					
				}
				else {
					
					boolean is_resume = f_use_resume, can_resume = false;
					
					if (is_resume && _resume_data == null) {
						is_resume = false;
					}
							
					_is_get_header = true;
					_is_get_header_resume = _is_get_header;
					_file_size = file_size;
					// Inside this branch the status is 200 or 206, so can_resume is always true
					// here, and task_count is the saved part count when resuming and _threadCount
					// otherwise.
					can_resume =  http_status == HttpURLConnection.HTTP_PARTIAL || http_status == HttpURLConnection.HTTP_OK;
					
					// A fresh run restarts the byte count at zero; a resume keeps the size that
					// resume summed from the existing part files.
					if (!can_resume || !is_resume) {
						_downloadSize = 0;
					}
					
					final int task_count = can_resume ? (is_resume ? _resume_data.length : _threadCount) : 1;
					
					if (!is_resume || task_count == _resume_data.length) {
						
						_listItem.progress(0, _file_size);
						_download_tasks = new AsyncDownloadTask[task_count];
						
						int part_offset, part_size;
						long startByte, endByte;
						AsyncDownloadTask download_task;
						
						// Integer division, so the last part absorbs the remainder; task_count
						// must be at least 1 here.
						part_size = _file_size / task_count;
						
						for (int i=0; i<task_count; i++) {						
							
							String tDownloadPath;
							
							if (is_resume) {
								
								ResumeData resume_data = _resume_data[i];
								startByte = resume_data.startByte;
								endByte = resume_data.endByte;										
								tDownloadPath = resume_data.download_path;
								
							} else {
								
								// Example with 1000 bytes and 3 tasks: part_size is 333, giving
								// ranges 0 to 333, 334 to 666 and 667 to 1000, because the first
								// part starts at 0 and the last ends at _file_size.
								part_offset = part_size * i;
								startByte = part_offset + 1;
								endByte = (i + 1) * part_size;
								
								if (i == 0) {
									startByte = 0;
								} else if (i == task_count -1) {
									endByte = _file_size;
								}
								
								// Part files sit beside the target and are numbered from 1, such
								// as file.zip.part1 and file.zip.part2.
								tDownloadPath = _download_path + ".part" + (i + 1);
								
							}
														
							download_task = new AsyncDownloadTask(_url, tDownloadPath, startByte, endByte, can_resume, is_resume);
							
							download_task.setListener(new IDownloaderListener() {
								
								@Override
								public void start() {						
									// The header phase showed status 0, so the status then climbs
									// with each task that starts.
									_download_start_count++;			
									_listItem.setStatus(_download_start_count);			
								}
								
								@Override
								public void progress(AsyncDownloadTask task, int buffer_size, int total_size) {
									
									if (_is_disposed) {
										return;
									}
									
									// _downloadSize sums the bytes of all tasks, while the refresh
									// below runs at most once per second.
									_downloadSize += buffer_size;
									
									if (_listener != null) {
										_listener.progress(buffer_size);
									}
									
									_bps_size += buffer_size;
									
									if (System.currentTimeMillis() > _bps_timer + 1000) {
										
										// Each progress refresh clears the retry counter, so the
										// retry limit counts only the retries made since data last
										// arrived.
										_retry_count = 0;
	
										// More bytes than the file size means the parts overlap or
										// the resume ranges are wrong. The tasks are disposed with
										// their part files first, so _complete finds no tasks,
										// resets _downloadSize and builds no resume data.
										if (_file_size < _downloadSize) {
											
											DLog.d("ERROR_RESUME");
											
											_disposeTask(true);
											_listItem.threadCount = 1;
											_listItem.setStatus(IDs.ERROR_SOCKET);
											_listItem.postNotice(IDs.ERROR_RESUME);
											Toast.makeText(_listItem.context, "Resume/Download split Error", Toast.LENGTH_SHORT).show();											
											_complete(IDs.COMPLETE_ERROR);
											
											return;
											
										}										
										
										// The last value is remaining bytes divided by the bytes
										// of the last interval, roughly the seconds left:
										// 1,000,000 remaining at 200,000 per interval gives 5.
										_listItem.updateText(false, Utils.getKB(_bps_size), (_file_size - _downloadSize) / _bps_size);
										_bps_timer = System.currentTimeMillis();
										_bps_size = 0;
								        _listItem.progress(_downloadSize, _file_size);
											
									}
								}
								
								// A cancelled task still counts toward completion. Once every task
								// has reported, the run ends as paused when pausing or
								// restarting, and as cancelled otherwise.
								@Override
								public void cancel() {				
									if (_is_disposed) {
										return;
									}		
									_completeCount++;							
									if (_completeCount >= task_count) {
										_complete(!_is_pause && !_is_restart ? IDs.COMPLETE_CANSEL : IDs.COMPLETE_PAUSE);
									}	
								}
		
								@Override
								public void complete(AsyncDownloadTask task) {
									
									if (_is_disposed) {
										return;
									}
									_completeCount++;
									
									// A task error ends the whole run at once: _complete keeps
									// resume data and cancels the other tasks, whose later
									// callbacks find the run stopped.
									if (task.getError() < 0) {
										
										_listItem.setStatus(task.getError());
										_listItem.postNotice(task.getError());
										Toast.makeText(_listItem.context, task.getErrorMsg(), Toast.LENGTH_SHORT).show();
										_complete(IDs.COMPLETE_ERROR);	
										
									} else if (_completeCount >= task_count) {
										
										// Guards against a second ConcatTask if more completions
										// arrive after the count is reached; the flag also holds
										// the operation lock during joining.
										if (_is_concating) {
											return;
										}
										
										_is_concating = true;
										_listItem.changeConcat();
										DLog.d("new ConcatTask");
										_concat_task = new ConcatTask(_download_path, _download_tasks);
		
										_concat_task.setListener(new IConcatListener() {
																		
											@Override
											public void cancel() {
												_is_concating = false;
												_complete(IDs.COMPLETE_CANSEL);
											}
		
											@Override
											public void progress(int current) {
												if (_is_disposed) {
													return;
												}
												_listItem.progress(current, _file_size);
											}
		
											@Override
											public void complete(ConcatTask concat_task) {
												
												// Cleared before the disposed check so the operation
												// lock is released even after dispose.
												_is_concating = false;
												_concat_task = null;
												
												if (_is_disposed) {
													return;
												}
												
												if (concat_task.getError() < 0) {
													
													_listItem.setStatus(concat_task.getError());
													_listItem.postNotice(concat_task.getError());
													Toast.makeText(_listItem.context, concat_task.getErrorMsg(), Toast.LENGTH_SHORT).show();
													_complete(IDs.COMPLETE_ERROR);
													return;
													
												} 
												
												// Success makes _complete mark the download complete
												// and let _disposeTask delete the part files.
												_complete(IDs.COMPLETE_SUCCESS);
													
											}									
											
										});
		
										_concat_task.execute(0);
									}
								}
							});
							
							_download_tasks[i] = download_task; 
							download_task.execute(0);
							
						}
						
						if (_listener != null) {
							_listener.downloadStart();
						}
					}
					else {
						_isRunning = false;
						DLog.e("http_status = " + http_status + " , " + _url);
						_listItem.setErrorMessage("resume split download failed!");				
					}
				}
			}			
			
		});
		
		_header_task.execute(0);
	}
	
	/**
	 * The result codes are COMPLETE_CANSEL for cancelled, COMPLETE_SUCCESS for completed after
	 * concatenation, COMPLETE_PAUSE for paused or restarting, and COMPLETE_ERROR for an error. This
	 * method does nothing unless a run is active.
	 */
	private void _complete(int result) {
		if (isRunning()) {
			if (_is_changeDir) {
				// During changeDir only the running flag drops so the wait there can proceed;
				// tasks, counters and the listener are left alone.
				_isRunning = false;
			} else {
				switch (result) {
				case IDs.COMPLETE_SUCCESS:
					_is_complete = true;
					break;
				}
				
				// Java evaluates this as pause || (error && tasks exist). For a pause,
				// restart or error, the resume data is taken from the live tasks before they are
				// disposed, and their part files are kept. Any other result resets the downloaded
				// count and lets _disposeTask delete the parts.
				if (result == IDs.COMPLETE_PAUSE || result == IDs.COMPLETE_ERROR && _download_tasks != null) {			
					
					// pauseAndWait sets both pause and waiting; here waiting wins, so the item
					// ends waiting rather than paused.
					if (_is_waiting) {
						_is_pause = false;
					}
					
					_createResumeData();
					
				} else {
					_downloadSize = 0;
				}
				
				_completeCount = 0;
				_isRunning = false;
				_disposeTask(!(result == IDs.COMPLETE_PAUSE || result == IDs.COMPLETE_ERROR));
				
				// A restart re-runs _exec with resume on, using the resume data just built from
				// the cancelled tasks; the listener is told only when no restart follows.
				if (_is_restart && result != IDs.COMPLETE_ERROR) {
					_is_restart = false;
					_exec(_threadCount, true);				
				} else {
					if (_listener != null) {
						_listener.complete(result);
					}
				}
			}
		}
	}
	
	/**
	 * Copies each live task's path and current range. With no tasks it does nothing, and any older
	 * resume data stays in place.
	 */
	private void _createResumeData() {
		if (_download_tasks != null) {
			_resume_data = new ResumeData[_download_tasks.length];			
			for (int i=0; i<_resume_data.length; i++) {		
				AsyncDownloadTask task = _download_tasks[i];
				_resume_data[i] = new ResumeData(task.getDownloadPath(), task.getStartByte(), task.getEndByte());
			}
		}
	}
	
	public void setRetryCount(int retry_count) {
		_retry_max_count = retry_count;
	}
	
	public void setListener(IMultiDownloaderListener listener) {
		_listener = listener;
	}	
		
	public boolean isRunning() {
		return _isRunning;
	}
	
	public boolean isCancel(){
		return _is_cancel;
	}
	
	/**
	 * Returns false when idle. Clearing pause and restart makes the tasks' cancel callbacks end
	 * the run as COMPLETE_CANSEL, which deletes the part files.
	 */
	public boolean cancel() {
		boolean result = true;
		if (!_isRunning) {
			result = false;
			DLog.w("MultiDownloader.cancel not running!");
		} else {
			_is_cancel = true;
			_is_pause = false;
			_is_waiting = false;
			_is_restart = false;
			_cancelTasks();
		}
		return result;
	}
	
	/**
	 * Cancels whichever phase is active. Header and concat tasks are cancelled and dropped, while
	 * download tasks stay in the array so _complete can still read their ranges; tasks already
	 * complete or cancelled are skipped.
	 */
	private void _cancelTasks() {
		
		if (_header_task != null && !_header_task.isCancelled()) {
			_header_task.cancel(true);
			_header_task = null;
		}
		
		if (_concat_task != null && !_concat_task.isCancelled())  {			
			_concat_task.cancel(true);
			_concat_task = null;			
		}
		
		if (_download_tasks != null) {
			AsyncDownloadTask task;
			for (int i=0; i<_download_tasks.length; i++) {
				task = _download_tasks[i];
				if (!task.isComplete && !task.isCancelled()) {					
					task.cancel(true);
				}
			}
		}
	}
	
	/**
	 * Deletes the part files named in the saved data, then drops every entry.
	 */
	private void _disposeResumeData(){
		
		if (_resume_data != null ){
			
			for (int i=0; i<_resume_data.length; i++) {
				
				ResumeData resume_data = _resume_data[i];
				resume_data.deletePartFile();
				resume_data.dispose();
				_resume_data[i] = null;  
				
			}
			
			_resume_data = null;
			
		}
		
	}
	
	/**
	 * Cancels unfinished tasks, optionally deletes their part files, and leaves _download_tasks
	 * null, which _complete and haveSaveData read as having no tasks.
	 */
	private void _disposeTask(boolean deletePartFile) {				
		
		if (_download_tasks != null) {
			
			AsyncDownloadTask task;
			
			for (int i=0; i<_download_tasks.length; i++) {
				
				task = _download_tasks[i];
				
				if (!task.isComplete && !task.isCancelled()) {					
					task.cancel(true);
				}
				
				if (deletePartFile) {
					task.deletePartFile();
				}
								
				task.dispose();
				_download_tasks[i] = null;
			}
			
			_download_tasks = null;
			
		}
	}
	
	/**
	 * A cancel after completion makes this false.
	 */
	public boolean isComplete() {
		return !_is_cancel && _is_complete;
	}
	
	public int getDownloadSize() {
		return _downloadSize;
	}
	
	public int getFileSize() {
		return _file_size;
	}
	
	/**
	 * Refused while running, joining parts or waiting to retry; otherwise starts a fresh split
	 * with the given thread count.
	 */
	public boolean start(int threadCount) {
		
		boolean result = true;
		
		if (_isRunning || isOperationLock()) {
			result = false;
			DLog.w("MultiDownloader.start already running!");			
		} else {
			_exec(threadCount, false);
		}
		
		return result;
	}
	
	/**
	 * Only cancels the tasks. Because _is_restart is set, their callbacks report COMPLETE_PAUSE
	 * and _complete re-runs _exec with the resume data, so the part count comes from the saved
	 * parts rather than the new threadCount.
	 */
	public void restart(int threadCount) {
		
		if (_isRunning && !isOperationLock()) {
			_threadCount = threadCount;
			_is_restart = true;
			_cancelTasks();
		}
		
	}
	
	public void pauseAndWait(int threadCount) {
		_cancelTasks();
		_is_pause = true;
		_is_waiting = true;
	}
	
	public int getRetryCount() {
		return _retry_count;
	}
	
	public int getRetryMaxCount() {
		return _retry_max_count;
	}
	
	public void resetRetryCount() {
		_retry_count = 0;
	}
	
	/**
	 * The operation lock is held during a 10 second wait on a background thread. During that time
	 * start and resume refuse to run. The retry itself is posted to the handler, unless the
	 * downloader was disposed during the wait.
	 */
	public void retry(final int threadCount, final IRetryListener listener) {
		
		_is_operation_lock = true;
		
		new Thread(new Runnable(){
			
			@Override
			public void run(){
				
				try {
					Thread.sleep(1000 * 10);
				} catch (Exception error) {
					DLog.e(error);
				}
				
				// dispose sets _handler to null, so a dispose during the sleep must stop the retry
				// here.
				if (_is_disposed) {
					return;
				}
				
				_handler.post(new Runnable() {
					
					@Override
					public void run(){
						
						_is_operation_lock = false;
						_retry_count++;
						boolean result;
											
						// Resumes when every saved part is still on disk and otherwise starts
						// over; either way the listener receives the result.
						if (canResume() ) {
							result = resume(threadCount);
						} else {
							result = start(threadCount);
						}
						
						listener.start(result);
					}	
				});
			}	
		}).start();
	}
	
	/**
	 * With a maximum of 3, retries are allowed while the count is 0, 1 or 2.
	 */
	public boolean canRetry() {		
		return _retry_count < _retry_max_count;
	}
	
	/**
	 * Besides the state checks, true needs every saved entry to be present and every part file to
	 * exist on disk.
	 */
	public boolean canResume() {
		boolean result = true;
		if (_is_complete || _is_cancel || _isRunning || isOperationLock() || _resume_data == null) {
			result = false;
		} else {
			
			ResumeData resume_data;
			File tmpFile;

			for (int i=0; i<_resume_data.length; i++) {
				
				resume_data = _resume_data[i];
				
				if (resume_data == null) {
					result = false;
					DLog.e("canResume.resume_data[" + i + "] = null");
					break;
				}
				
				tmpFile = new File(resume_data.download_path);
				
				if (!tmpFile.exists()) {
					result = false;
					break;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when it resumes from part files. A completed or cancelled download starts
	 * again from scratch and still returns false.
	 */
	public boolean resume(int threadCount) {
		
		boolean result = true;

		if (_is_complete || _is_cancel) {
			result = false;
			DLog.w("MultiDownloader.resume completed or canceled!");
			_exec(_threadCount, false);
		} else if (_isRunning || isOperationLock()) {
			result = false;
			DLog.w("MultiDownloader.resume already running!");	
			// A running download keeps its tasks and part files.
			if (!_isRunning) {
				_disposeTask(true);
			}
		} else {
			
			// Bytes already on disk become the starting download size: parts of 400 and 250 bytes
			// give 650, which _exec keeps when resuming.
			_downloadSize = 0;
			
			if (_resume_data != null) {

				ResumeData resume_data;
				File tmpFile;

				for (int i=0; i<_resume_data.length; i++) {
					
					resume_data = _resume_data[i];
					
					if (resume_data == null) {
						result = false;
						DLog.e("resume.resume_data[" + i + "] = null");
						break;
					}
					
					tmpFile = new File(resume_data.download_path);
					
					// One missing part abandons the resume and starts a fresh split with the
					// stored thread count, still returning false; a null entry returns false
					// without starting anything.
					if (!tmpFile.exists()) {
						DLog.w("MultiDownloader.resume " + resume_data.download_path + " not found!");
						result = false;
						_exec(_threadCount, false);
						break;		
					}
					
					_downloadSize += tmpFile.length();
					
				}
			}
			
			if (result) {
				// _is_get_header_resume is set after a successful header or restored from saved
				// state; when false, _exec ignores the resume data and splits afresh.
				_exec(threadCount, _is_get_header_resume);
			}
		}
		
		return result;
	}
		
	public boolean isConcating() {
		return _is_concating;
	}
	
	/**
	 * True while parts are being joined or a retry is waiting.
	 */
	public boolean isOperationLock() {
		return _is_concating || _is_operation_lock;
	}
	
	public boolean isPause() {
		return _is_pause;
	}
		
	public boolean isWaiting() {
		return _is_waiting;
	}
	
	/**
	 * Marks the item as waiting without cancelling anything.
	 */
	public void waiting() {
		_is_pause = false;
		_is_waiting = true;
	}
	
	/**
	 * Always returns true. The tasks' cancel callbacks see _is_pause and end the run as
	 * COMPLETE_PAUSE, which keeps the part files and resume data.
	 */
	public boolean pause () {
		_cancelTasks();
		_is_pause = true;
		_is_waiting = false;
		return true;
	}
	
	/**
	 * After dispose, a running header request is cancelled, every other callback returns early on
	 * the disposed flag, and both the task part files and the saved part files are deleted.
	 */
	public void dispose() {
		if (_header_task != null) {
			_header_task.cancel(true);
		}
		_disposeTask(true);
		_disposeResumeData();
		_url = null;
		_download_path = null;
		_listener = null;
		_listItem = null;
		_is_disposed = true;
		_handler = null;
	}
}
