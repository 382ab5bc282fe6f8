/*
 * Shows SelectAppListItem entries as rows with a label and the icon of the installed app, looked
 * up by package name through the PackageManager. Recycled row views are reused, so each bound row
 * overwrites both the label and the icon.
 */
package com.norneren.HighSpeedDownloader.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.R;

import java.util.List;

public class SelectAppAdapter extends ArrayAdapter<SelectAppListItem>
{
    private LayoutInflater mInflater;

    private Context _context;
    
    public SelectAppAdapter(Context context, List<SelectAppListItem> objects)
    {
        // The resource id is 0 because getView inflates its own select_app_list layout.
        super(context, 0, objects);
        _context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
  
        if(view == null) {
            // The layout is inflated with no parent, and only when no recycled view is given.
            view = mInflater.inflate(R.layout.select_app_list, null);
        }
 
        SelectAppListItem item = getItem(position);
 
        // A null item leaves whatever the recycled view showed before.
        if(item != null) {
            PackageManager pm = _context.getPackageManager();
            
            TextView select_app_label = (TextView)view.findViewById(R.id.select_app_label);
            ImageView select_app_ico = (ImageView)view.findViewById(R.id.select_app_ico);
            
            select_app_label.setText(item.label);
            try {
                // An uninstalled package shows the default icon, not a recycled view's previous one.
                select_app_ico.setImageDrawable(pm.getApplicationIcon(item.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                select_app_ico.setImageDrawable(pm.getDefaultActivityIcon());
                e.printStackTrace();
            }
        }
  
        return view;
    }
}
