/*
 * Static helpers for a download manager's UI and environment checks. They cover byte-count
 * formatting, MIME lookup and open intents for downloaded files, process, service and package
 * checks, and a set of dialogs built on the app's dialog theme. The dialogs cover upgrading,
 * spending Tapjoy points, choosing an app, a file type or a download folder, and a startup
 * confirmation. Choices made in those dialogs are either stored in SharedPreferences or passed to
 * caller-supplied listeners. Each dialog method must run on a thread that can show views, normally
 * the UI thread.
 */
package com.norneren.HighSpeedDownloader.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapjoy.TapjoyNotifier;
import com.norneren.HighSpeedDownloader.HighSpeedDownloaderActivity;
import com.norneren.HighSpeedDownloader.IDs;
import com.norneren.HighSpeedDownloader.R;
import com.norneren.HighSpeedDownloader.event.ISelectDownloadDirListener;
import com.norneren.HighSpeedDownloader.event.ISelectFileTypeListener;
import com.norneren.HighSpeedDownloader.event.TapjoySpendPointsListener;
import com.norneren.HighSpeedDownloader.view.FileListDialog;
import com.norneren.HighSpeedDownloader.view.ListItem;
import com.norneren.HighSpeedDownloader.view.SelectAppAdapter;
import com.norneren.HighSpeedDownloader.view.SelectAppListItem;
import com.norneren.debug.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Converts to megabytes rounded to one decimal by scaling by 10, rounding, then dividing back.
     * For example, 1,000,000 bytes gives 0.9537, then 9.537, which rounds to 10, giving 1.0.
     */
    public static float getMB(int byte_value) {
        return Math.round(((byte_value/1024.0f)/1024.0f)*10.0f)/10.0f;
    }
    /**
     * Same one-decimal rounding as getMB but only divides by 1024 once, so 1536 bytes gives 1.5.
     */
    public static float getKB(int byte_value) {
        return Math.round((byte_value/1024.0f)*10.0f)/10.0f;
    }
    /**
     * Not rounded; divides by 1024 and multiplies by 8 (kilobits), so 2048 gives 16.0.
     */
    public static float getKBPS(int byte_value) {
        return byte_value / 1024f * 8;
    }
    public static String getMimeType(String path) {
        // The platform helper can return an empty extension for some paths, so the fallback below
        // takes everything after the last dot instead.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if (ext.equals("") || ext == null) {
            ext = path.substring(
                    path.lastIndexOf(".") + 1, path.length());
        }
        // Lowercased because the MIME table lookup is case-sensitive, so "Movie.MP4" resolves the
        // same as "movie.mp4".
        ext = ext.toLowerCase();
        String mimetype = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);
        if (mimetype == null) {
            // These video extensions may be absent from the platform table, so they get a generic
            // video type letting video players offer to open them.
            if(ext.equals("flv") || ext.equals("f4v") || ext.equals("m4v")) {
                mimetype = "video/*";
            } else {
                mimetype = "*/*";
            }
        }
        return mimetype;
    }
    public static Intent getFileOpenIntent(ListItem listItem) {
        // The stored download path is turned into a file: URI, while the MIME type comes from the
        // item's name, so the name's extension decides which viewers are offered.
        Uri uri = Uri.parse("file://" + listItem.getDownloadPath());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, getMimeType(listItem.getName()));
        return intent;
    }
    public static boolean isAppRunning(Context context,String appName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info : apps){
            DLog.d("app = " + info.processName);
            // Only an exact process-name match that is currently in the foreground counts; a
            // matching background process returns false.
            if(appName.equals(info.processName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                return true;
            }
        }
        return false;
    }
    public static boolean isServiceRunning(Context context,String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service so none is cut off by the limit.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // Compares the full class name of each service component, so callers must pass a fully
            // qualified name.
            if(serviceName.equals(info.service.getClassName())){
                return true;
            }
        }
        return false;
    }
    public static boolean isDemo(Context context) {
        // Any package name other than the Pro one counts as the demo build.
        return !((context.getPackageName()).equals("com.norneren.HighSpeedDownloaderPro"));
    }
    public static boolean isProPackage(Context context) {
        return !isDemo(context);
    }
    public static void showUpGradePro(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.upgrade_pro);
        Button buy_bt = (Button) dialog.findViewById(R.id.buy_bt);
        buy_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A market: URI pointing at the Pro package; if no activity can handle it,
                // startActivity throws and a toast is shown instead.
                Uri uri = Uri.parse("market://details?id=com.norneren.HighSpeedDownloaderPro");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.start_app_error), Toast.LENGTH_SHORT).show();
                }
                // Dismissed whether or not the store could be opened.
                dialog.dismiss();
            }
        });
        Button cancel_bt = (Button) dialog.findViewById(R.id.cancel_bt);
        cancel_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    public static void showUseTapJoyPoint(final Context context,final boolean is_use_point,
            final TapjoySpendPointsListener spend_listener) {
        // The Handler binds to the calling thread's Looper, so Tapjoy callbacks are posted back to
        // that thread for UI work.
        final Handler handler = new Handler();
        // The cast requires context to be the main activity; any other Context throws
        // ClassCastException here.
        final HighSpeedDownloaderActivity activity = ((HighSpeedDownloaderActivity)context);
        activity.getTapJoy().showProgress();
        final long getpoint_start_time = System.currentTimeMillis();
        activity.getTapJoy().getTapPoints(new TapjoyNotifier() {
            public void getUpdatePointsFailed(String error) {
                DLog.d("getUpdatePointsFailed");
                // keep retrying for up to 10 seconds before reporting failure
                if(getpoint_start_time + 10000 < System.currentTimeMillis()){
                    handler.post(new Runnable() {
                        public void run() {
                            activity.getTapJoy().hideProgress();
                            activity.getTapJoy().toastShow(context.getString(R.string.tapjoy_get_point_failed),2.0f);
                        }
                    });
                } else {
                    DLog.d("retry getTapPoints");
                    // Waits a second and re-registers this same notifier, so retries continue
                    // until the 10-second window measured from getpoint_start_time has passed.
                    try{Thread.sleep(1000);}catch(Exception e){DLog.e(e);};
                    if(activity != null && activity.getTapJoy() != null){
                        activity.getTapJoy().getTapPoints(this);
                    }
                }
            }
            public void getUpdatePoints(final String currencyName, final int pointTotal) {
                handler.post(new Runnable() {
                    public void run() {
                        activity.getTapJoy().hideProgress();
                        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
                        // With fewer than 10 points, or when points are not being spent, an offers
                        // dialog is shown. For example, 7 points with is_use_point shows the
                        // usepoint offers layout, while 12 points with is_use_point shows the
                        // spend layout.
                        if (pointTotal < 10 || !is_use_point) {
                            if (is_use_point) {
                                dialog.setContentView(R.layout.usepoint_offers_tapjoy);
                                TextView offers_tapjoy_text = (TextView) dialog.findViewById(R.id.usepoint_offers_tapjoy_text);
                                offers_tapjoy_text.setText(Html.fromHtml(activity.getString(R.string.usepoint_offers_tapjoy_text)));
                            } else{
                                dialog.setContentView(R.layout.offers_tapjoy);
                            }
                            Button offers_bt = (Button) dialog.findViewById(R.id.offers_bt);
                            offers_bt.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    activity.getTapJoy().showOffers();
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            dialog.setContentView(R.layout.use_tapjoy_point);                           
                            TextView use_tapjoy_text = (TextView) dialog.findViewById(R.id.use_tapjoy_text);
                            use_tapjoy_text.setText(Html.fromHtml(activity.getString(R.string.use_tapjoy_text)));
                            Button offers_bt = (Button) dialog.findViewById(R.id.offers_bt);
                            offers_bt.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Spends exactly 10 points, matching the threshold above; the
                                    // result goes to spend_listener.
                                    activity.getTapJoy().spendTapPoints(10, spend_listener);
                                    dialog.dismiss();
                                }
                            });
                        }
                        // Looked up after the branch, so every layout used above must contain
                        // cancel_bt and your_tapjoy_point.
                        Button cancel_bt = (Button) dialog.findViewById(R.id.cancel_bt);
                        cancel_bt.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        TextView your_tapjoy_point = (TextView) dialog.findViewById(R.id.your_tapjoy_point);                    
                        // The point total is formatted into the string resource and then rendered
                        // as HTML.
                        your_tapjoy_point.setText(Html.fromHtml(String.format(activity.getString(R.string.your_tapjoy_point), pointTotal)));
                        dialog.show();
                    }
                });
            }
        });
        
    }
    public static void showSelectApp(final Context context,
            String title,final String url,
            Intent search_intent,
            boolean is_check_box,
            final String save_pref_key,
            final DialogInterface.OnCancelListener cancelListener,
            final boolean is_start_activity) {
        // Lists the activities that resolve search_intent, lets the user pick one, optionally
        // launches it on url, and may store the chosen package name under save_pref_key in the
        // default preferences.
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.select_app_dialog);
        if(cancelListener != null){
            dialog.setOnCancelListener(cancelListener);
        }
        
        TextView select_app_dialog_title = (TextView) dialog.findViewById(R.id.select_app_dialog_title);
        select_app_dialog_title.setText(title);
        
        final CheckBox select_app_save_checkbox = (CheckBox) dialog.findViewById(R.id.select_app_save_checkbox);
        select_app_save_checkbox.setVisibility(is_check_box ? View.VISIBLE : View.GONE);
        ListView list_view = (ListView)dialog.findViewById(R.id.select_app_list_view);
        // Despite its name this is the backing list; click positions index into it directly, so it
        // must keep the same order as the adapter built from it.
        final ArrayList<SelectAppListItem> adapter = new ArrayList<SelectAppListItem>();
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> appInfoList = pm.queryIntentActivities(search_intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : appInfoList) {
            // Apps are listed with their label and package name.
            if (ri.loadLabel(pm).toString() != null) {
                adapter.add(new SelectAppListItem(ri.loadLabel(pm).toString(),ri.activityInfo.packageName));
            }
        }
        list_view.setAdapter(new SelectAppAdapter(context.getApplicationContext(),adapter));
        list_view.invalidateViews();
            
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapter_view, View view, int position, long id) {
                SelectAppListItem item = adapter.get(position);
                boolean is_error = false;
                if(is_start_activity){
                    try {
                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // entry, so that case lands in the catch below like any other launch
                        // failure.
                        Intent intent = pm.getLaunchIntentForPackage(item.packageName);
                        // The launch intent is changed into a VIEW of url, so the chosen app is
                        // asked to open the link rather than just start.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);  
                        context.startActivity(intent);
                    } catch (Exception e) {
                        new AlertDialog.Builder(context)
                        .setMessage(R.string.start_app_error)
                        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                        // Marks the failure so the selection is not saved and the dialog stays
                        // open for another choice.
                        is_error = true;
                    }
                }
                // Without launching, the pick is always saved. With launching, it is saved only
                // when the launch succeeded and the save checkbox is both shown and checked.
                if(!is_start_activity || 
                        (!is_error && select_app_save_checkbox.getVisibility() == View.VISIBLE && select_app_save_checkbox.isChecked())){
                    SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = default_pref.edit();
                    editor.putString(save_pref_key, item.packageName);
                    editor.commit();
                }
                
                // After an error the dialog stays open so the user can pick another app.
                if(!is_error){
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    public static void showSelectFileType(final Context context,final ISelectFileTypeListener listener) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.select_file_type_dialog);
        ListView select_file_type_list_view = (ListView)dialog.findViewById(R.id.select_file_type_list_view);
        // The label order here must match the switch below, since positions 0 to 4 map to text,
        // audio, video, image and "*".
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.simple_list_item,
                new String[]{context.getString(R.string.text),context.getString(R.string.audio),
                context.getString(R.string.video),context.getString(R.string.image),
                context.getString(R.string.other)});
        select_file_type_list_view.setAdapter(adapter);
        select_file_type_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter_view, View view, int position, long id) {
                String type = null; 
                switch (position) {
                case 0:
                    type = "text";
                    break;
                case 1:
                    type = "audio";
                    break;
                case 2:
                    type = "video";
                    break;
                case 3:
                    type = "image";
                    break;
                case 4:
                    type = "*";
                    break;
                }
                // Passes both the MIME top-level type and the displayed label; "*" stands for
                // "other".
                listener.selected(type,adapter_view.getAdapter().getItem(position).toString());
                dialog.dismiss();
            }
        });
        dialog.show(); 
    }
    public static void showStartUpConfirm(final Context context,
            String title,
            String msg,
            String ok_label, 
            final String pref_key, 
            final View.OnClickListener listener,
            final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.start_up_confirm_dialog);
        // Set on the dialog itself, so it fires on both buttons and on cancellation.
        dialog.setOnDismissListener(dismissListener);
        TextView confirm_title = (TextView) dialog.findViewById(R.id.confirm_title);
        TextView confirm_msg = (TextView) dialog.findViewById(R.id.confirm_msg);
        final CheckBox confirm_check = (CheckBox) dialog.findViewById(R.id.confirm_check);
        Button ok_bt = (Button) dialog.findViewById(R.id.ok_bt);
        Button cancel_bt = (Button) dialog.findViewById(R.id.cancel_bt);
        confirm_title.setText(title);
        confirm_msg.setText(Html.fromHtml(msg));
        ok_bt.setText(ok_label);
        ok_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A checked box writes false under pref_key on either button, so the choice to
                // stop showing is kept whether the user confirms or cancels.
                if(confirm_check.isChecked()){
                    PreferenceManager.getDefaultSharedPreferences(context).
                    edit().putBoolean(pref_key, false).commit();
                }
                // The caller's action runs only on OK, and before the dismiss listener fires.
                if(listener != null){
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        cancel_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(confirm_check.isChecked()){
                    PreferenceManager.getDefaultSharedPreferences(context).
                    edit().putBoolean(pref_key, false).commit();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    public static void showSelectDownloadDir(final Context context,boolean is_cancelable,
            final ISelectDownloadDirListener listener) {
        final SharedPreferences conf_pref = context.getSharedPreferences(IDs.CONF_PREF_KEY, Context.MODE_PRIVATE);
        // Starts from the saved download path, or the default when none is saved.
        String startDir = conf_pref.getString(IDs.CONF_KEY_DOWNLOAD_PATH, IDs.CONF_DEFAULT_DOWNLOAD_PATH);
        // walk up to the nearest readable and writable directory
        while(true){
            File file = new File(startDir);
            // Moves to the parent until a directory exists and is readable and writable. For
            // example, a missing "/sdcard/Download/x" falls back to "/sdcard/Download" if that
            // directory qualifies.
            if (!file.exists() || !file.canRead() || !file.canWrite()) {
                startDir = file.getParent();
                // Only the root has no parent, so the walk stops at "/" even if root fails the
                // checks.
                if(startDir == null){
                    startDir = "/";
                    break;
                }
            } else {
                break;
            }
        }
        // Ensures a trailing slash so the start path is always a directory path.
        if(!startDir.substring(startDir.length() - 1, startDir.length()).equals("/")){
            startDir += "/";
        }
        FileListDialog fdialog = new FileListDialog(context,is_cancelable);
        fdialog.setOnFileListDialogListener(new FileListDialog.onFileListDialogListener() {
            public void onClickFileList(File file) {
                // A null file means nothing was chosen, so neither the preference nor the listener
                // is touched.
                if(file != null){
                    String filePath = file.getAbsolutePath();
                    // The stored path always ends in "/", matching the form used for startDir
                    // above.
                    if(!filePath.substring(filePath.length() - 1, filePath.length()).equals("/")){
                        filePath += "/";
                    }
                    conf_pref.edit().putString(IDs.CONF_KEY_DOWNLOAD_PATH,
                            filePath).commit();
                    Toast.makeText(context, context.getString(R.string.update_conf), Toast.LENGTH_SHORT).show();
                    if(listener != null){
                        listener.selected(filePath);
                    }
                }
            }
        });
        // The same folder is passed as both arguments, so the chooser opens on the start
        // directory.
        fdialog.show(startDir,startDir);
    }
    public static String strimwidthNotification(String str)
    {
      // A null input returns the literal text "null" rather than throwing.
      if (str == null) {
        str = "null";
      } else {
        int max = 25;
        // Strings of 25 or more characters keep their first 23 and get "..", so the result is
        // exactly 25 characters. For example, a 30-character title becomes 23 characters followed
        // by "..".
        if (str.length() >= max)
          str = str.substring(0, max - 2) + "..";  
      } 
      return str;
    }
}
