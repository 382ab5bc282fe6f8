/*
 * Runs a two-step chooser for opening a list item's URL. Picking a file type opens an app chooser
 * for an ACTION_VIEW intent with that MIME type. Cancelling the app chooser goes back to the type
 * picker. setListItem must be called before a type is selected.
 */
package com.norneren.HighSpeedDownloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.norneren.HighSpeedDownloader.event.ISelectFileTypeListener;
import com.norneren.HighSpeedDownloader.util.Utils;

public class OpenURLDialogListener implements ISelectFileTypeListener, DialogInterface.OnCancelListener
{
    private ListItem _listItem;
    private Context _context;
    
    public OpenURLDialogListener(Activity context)
    {
        _context = context;
    }
    
    public void setListItem(ListItem listItem)
    {
        _listItem = listItem;
    }
 
    public void selected(String type, String label)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(type + "/*");
        Utils.showSelectApp(_context, label, _listItem.getUrl(), intent, false, null, this, true);
    }

    public void onCancel(DialogInterface dialog)
    {
        Utils.showSelectFileType(_context, this);
    }
    
    public void destory()
    {
        // Drops the context and item so this listener keeps neither alive.
        _context = null;
        _listItem = null;
    }
}
