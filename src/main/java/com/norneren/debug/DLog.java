/*
 * Sends log messages through android.util.Log under one shared tag, turning null messages into the
 * text "null"; exceptions are logged as their message, then one error line per stack frame.
 */
package com.norneren.debug;

import android.util.Log;

public class DLog {
    /**
     * Static, so setTAG changes the tag for every later call from any caller.
     */
    private static String TAG = "TAG";
    public static void setTAG(String TAG){
        DLog.TAG = TAG;
    }
    public static void d(String msg) {
        if (msg == null) msg = "null";
        Log.d(TAG,msg);
    }
    public static void w(String msg) {
        if (msg == null) msg = "null";
        Log.w(TAG,msg);
    }

    public static void e(Exception e){
        if (e == null){
            Log.e(TAG,"Exception is null!");
            return;
        }
        Log.e(TAG,e.getMessage() == null?"null":e.getMessage());
        StackTraceElement[] stacks = e.getStackTrace();
        for (int i = 0;i < stacks.length;i++){
            Log.e(TAG,stacks[i].toString());
        }
    }

    public static void e(String msg){
        if (msg == null) msg = "null";
        Log.e(TAG,msg);
    }

    /**
     * Logs the caller's message first, then the exception's message and frames.
     */
    public static void e(Exception e,String msg){
        if (msg == null) msg = "null";
        Log.e(TAG,msg);
        DLog.e(e);
    }
}
