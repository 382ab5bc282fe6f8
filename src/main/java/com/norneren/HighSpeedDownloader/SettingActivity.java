/*
 * Settings screen that loads its preferences from a resource and reports to the caller which
 * settings changed. Each change puts its preference key as a true boolean extra into one shared
 * result intent and sets RESULT_OK; until then the result stays RESULT_CANCELED. Three entries
 * open custom pickers instead of default editors: thread type, the app used to open folders, and
 * the download directory. Preference writes are also caught through the change listener, which is
 * registered only while the activity is resumed.
 */
package com.norneren.HighSpeedDownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norneren.HighSpeedDownloader.event.ISelectDownloadDirListener;
import com.norneren.HighSpeedDownloader.event.IThreadConfSelectListener;
import com.norneren.HighSpeedDownloader.util.Utils;
import com.norneren.HighSpeedDownloader.view.ThreadSelectListView;

public class SettingActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Extras accumulate over the whole session, so the caller receives every key touched, not just
	 * the last one.
	 */
	private Intent _result_intent;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        _result_intent = new Intent();
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
        PreferenceScreen thread_type_pref = (PreferenceScreen)findPreference(IDs.CONF_KEY_THREAD_TYPE);
        thread_type_pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only the fact that the thread type changed is reported; the selected id itself
				// is not put into the result.
				ThreadSelectListView.createView(SettingActivity.this, new IThreadConfSelectListener(){
					@Override
					public void select(int id) {
						_result_intent.putExtra(IDs.CONF_KEY_THREAD_TYPE, true);
						setResult(Activity.RESULT_OK, _result_intent);
					}
				});
				// Returning false leaves the preference's default click handling in place.
				return false;
			}
        });
        PreferenceScreen open_dir_app = (PreferenceScreen)findPreference(IDs.CONF_KEY_OPEN_DIR_APP);
    	open_dir_app.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Dialog dialog = new Dialog(SettingActivity.this, R.style.DialogTheme);
				dialog.setContentView(R.layout.conf_open_dir);
				ListView conf_open_dir_list_view = (ListView)dialog.findViewById(R.id.conf_open_dir_list_view);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingActivity.this, R.layout.simple_list_item, new String[]{
					SettingActivity.this.getString(R.string.conf_select_filer_app),
					SettingActivity.this.getString(R.string.clear_default)});
				conf_open_dir_list_view.setAdapter(adapter);
				conf_open_dir_list_view.setOnItemClickListener(new OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						SharedPreferences conf_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Position 0 is the first adapter entry, choosing a file app; any other
						// position, here only the second entry, clears the stored default.
						if (position == 0) {
							// The stored path is given a "file://" prefix before being passed as
							// the folder to open; the fallback applies only when download_path was
							// never saved.
							String dirPath = "file://" + conf_pref.getString(IDs.CONF_KEY_DOWNLOAD_PATH, IDs.CONF_DEFAULT_DOWNLOAD_PATH);
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					    	intent.setType("*/*");
							Utils.showSelectApp(SettingActivity.this, SettingActivity.this.getString(R.string.select_filer_app), 
									dirPath, intent , false, IDs.CONF_KEY_OPEN_DIR_APP, null, false);
							dialog.dismiss();
						} else {
							// SharedPreferences treats a null value as removing the key; commit
							// writes synchronously, and the change also reaches
							// onSharedPreferenceChanged, which flags open_dir_app in the result.
							conf_pref.edit().putString(IDs.CONF_KEY_OPEN_DIR_APP, null).commit();
							Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.cleared_default), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					}
				});
				dialog.show();
				return false;
			}
    	});
        
        PreferenceScreen download_path = (PreferenceScreen)findPreference(IDs.CONF_KEY_DOWNLOAD_PATH);
        download_path.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.showSelectDownloadDir(SettingActivity.this, true, new ISelectDownloadDirListener(){
					@Override
					public void selected(String filePath) {
						_result_intent.putExtra(IDs.CONF_KEY_DOWNLOAD_PATH, true);
						setResult(Activity.RESULT_OK, _result_intent);
					}
				});
				return false;
			}
        });
        // When launched with the download_path extra set to true, the directory picker opens at
        // once, and a selection closes the screen with RESULT_OK.
        if (getIntent().getBooleanExtra(IDs.CONF_KEY_DOWNLOAD_PATH, false)) {
			Utils.showSelectDownloadDir(SettingActivity.this, false, new ISelectDownloadDirListener(){
				@Override
				public void selected(String filePath) {
					_result_intent.putExtra(IDs.CONF_KEY_DOWNLOAD_PATH, true);
					setResult(Activity.RESULT_OK, _result_intent);
					finish();
				}
			});
		}
        // This is set after the listeners are wired but before any callback fires, so the default
        // is canceled; any later setResult with RESULT_OK replaces it.
        setResult(Activity.RESULT_CANCELED);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so changes are only recorded while this screen
		// is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any changed key, for example thread_type, becomes an extra thread_type=true, and the
		// result switches to RESULT_OK.
		_result_intent.putExtra(key, true);
		setResult(Activity.RESULT_OK, _result_intent);
	}
}
