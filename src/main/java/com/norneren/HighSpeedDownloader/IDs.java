/*
 * Constants shared across the app: the preference file name, preference keys with their defaults,
 * error and alert codes, activity states, the results download() returns, and the completion codes
 * the download listener receives.
 */
package com.norneren.HighSpeedDownloader;

public class IDs {
	public static final String PACKAGE_NAME_PRO="com.norneren.HighSpeedDownloaderPro";
	public static final String CONF_PREF_KEY="CONF_PREF_KEY";
	public static final String CONF_KEY_DOWNLOAD_PATH="download_path";
	public static final String CONF_KEY_DOWNLOAD_THREAD_LIMIT="download_thread_limit";
	public static final String CONF_KEY_THREAD_COUNT="thread_count";
	public static final String CONF_KEY_THREAD_TYPE="thread_type";
	public static final String CONF_KEY_START_UP_SHOW_HELP="start_up_show_help";
	public static final String CONF_KEY_OPEN_DIR_APP="open_dir_app";
	public static final String CONF_KEY_NETWORK_CAUTION_WIFI="network_caution_wifi";
	public static final String CONF_KEY_NETWORK_CAUTION_3G="network_caution_3g";
	public static final String CONF_KEY_RETRY_COUNT="retry_count";
	public static final String CONF_KEY_RETRY_NOTICE="retry_notice";
	public static final String CONF_KEY_NOTICE_MODE="notice_mode";
	/**
	 * File names are appended straight to this path, so it must keep its trailing slash.
	 */
	public static final String CONF_DEFAULT_DOWNLOAD_PATH="/mnt/sdcard/download/";
	/**
	 * Default cap on running downloads, checked by canDownLoadThreadCount.
	 */
	public static final int CONF_DEFAULT_DOWNLOAD_THREAD_LIMIT=3;
	public static final int CONF_DEFAULT_THREAD_COUNT=1;
	public static final int CONF_DEFAULT_THREAD_TYPE=0;
	public static final boolean CONF_DEFAULT_RETRY_NOTICE=false;
	/**
	 * Stored as a string because download() reads it with getString from the default preferences
	 * and parses it to an int.
	 */
	public static final String CONF_DEFAULT_RETRY_COUNT="3";
	public static final String CONF_DEFAULT_NOTICE_MODE="0";
	public static final int ERROR_NOT_FREE_SPACE=-1;
	public static final int ERROR_SOCKET=-2;
	public static final int ERROR_URL_FAILED=-3;
	public static final int ERROR_UNKNOWN=-4;
	public static final int ERROR_RESUME=-5;
	public static final int ALERT_START_UP_HELP=0;
	public static final int ALERT_NETWORK_CAUTION_WIFI=1;
	public static final int ALERT_NETWORK_CAUTION_3G=2;
	public static final int ACTIVITY_STATE_PAUSE=0;
	public static final int ACTIVITY_STATE_RESUME=1;
	/**
	 * download() returns one of these; its result starts at 0, so an item that is started or
	 * queued reports DOWNLOAD_RESULT_OK.
	 */
	public static final int DOWNLOAD_RESULT_OK=0;
	public static final int DOWNLOAD_RESULT_DOWNLOAD_DIR_FAILED=1;
	public static final int DOWNLOAD_RESULT_FAILED=2;
	public static final int CONNECTION_TIME_OUT=10000;
	/**
	 * Passed to the listener's complete(); COMPLETE_ERROR skips starting queued items, and in demo
	 * builds COMPLETE_SUCCESS can stop the service.
	 */
	public static final int COMPLETE_CANSEL=0;
	public static final int COMPLETE_SUCCESS=1;
	public static final int COMPLETE_PAUSE=2;
	public static final int COMPLETE_ERROR=3;
}
