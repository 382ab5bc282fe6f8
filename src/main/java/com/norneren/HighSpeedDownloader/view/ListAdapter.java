/*
 * Binds each ListItem to a row inflated from R.layout.list, reusing recycled rows and handing the
 * row's views to the item, which fills in the progress, the texts and the icons itself.
 */
package com.norneren.HighSpeedDownloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norneren.HighSpeedDownloader.R;

import java.util.List;

public class ListAdapter extends ArrayAdapter<ListItem> {

	private LayoutInflater mInflater;

	public ListAdapter(Context context, List<ListItem> objects) {
		// Resource id 0 is never used for inflation because getView is overridden.
		super(context, 0, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; only when there is none is a new row inflated, without a
		// parent.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list, null);
		}
		ListItem item = getItem(position);
		if (item != null) {
			TextView name_text = (TextView) convertView
					.findViewById(R.id.download_list_name);
			name_text.setText(item.getName());
			
			ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.download_list_progress);
			TextView download_list_msg = (TextView) convertView.findViewById(R.id.download_list_msg);
			TextView download_list_bps = (TextView) convertView.findViewById(R.id.download_list_bps);
			TextView download_list_time = (TextView) convertView.findViewById(R.id.download_list_time);
			ImageView status_ico = (ImageView) convertView.findViewById(R.id.status_ico);
			ImageView bottom_status_ico = (ImageView) convertView.findViewById(R.id.bottom_status_ico);
			
			// The item receives its position and this row's views; because rows are recycled, the
			// same views may later be handed to a different item.
			item.init(position,download_list_msg,download_list_bps,download_list_time,progress,status_ico,bottom_status_ico);
		}
		return convertView;
	}

	
}
