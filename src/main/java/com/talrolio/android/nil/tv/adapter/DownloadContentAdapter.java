/*
 * Lists download entries in one of two modes. Tag 1 shows finished downloads with their size and
 * format. Tag 0 shows unfinished ones with a percentage and a done/total size. setData copies the
 * matching entries into the adapter's own list and refreshes it. getView inflates a new row on
 * each call and tags it with its entry.
 */
package com.talrolio.android.nil.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.DownloadData;

import java.util.ArrayList;

public class DownloadContentAdapter extends BaseAdapter {

	ArrayList<DownloadData> downloadList = new ArrayList<DownloadData>();
	LayoutInflater infalter = null;
	Context context = null;
	int index=0;
	public DownloadContentAdapter(Context con){
		infalter = LayoutInflater.from(con);
		context = con;
	}
	
	/**
	 * A null list leaves the old rows in place, but the mode still changes. A tag other than 0 or
	 * 1 empties the list.
	 */
	public void setData(ArrayList<DownloadData> list,int tag){
		index=tag;
		if(list != null){
			downloadList.clear();
			for(int i=0; i<list.size(); i++){
				DownloadData tempData = list.get(i);
				//已完成的文件
				if(index==1){
					// An entry counts as finished only when its size is known (above zero) and
					// fully reached. An unknown size always counts as unfinished, so the two modes
					// split the entries between them.
					if(tempData.size>0&&tempData.finished_size>=tempData.size)
					downloadList.add(tempData);
				}else if(index==0){//正在下载的文件
					if((tempData.size<=0) || (tempData.finished_size < tempData.size)){
						downloadList.add(tempData);
					}
				}
			}
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return downloadList.size();
	}

	@Override
	public Object getItem(int position) {
		if(downloadList != null && position>=0 && position < downloadList.size()){
			return downloadList.get(position);
		}
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = infalter.inflate(R.layout.mbo_download_adapter, null);
		MarqueeText title = (MarqueeText) view.findViewById(R.id.download_title);
		TextView info = (TextView) view.findViewById(R.id.download_info);
		TextView progress = (TextView) view.findViewById(R.id.download_percent);
		if (downloadList != null && position < downloadList.size()) {
			DownloadData tempData = downloadList.get(position);
			// Replacing a null format with "" changes the shared entry itself, so the info text
			// never shows "null".
			if(tempData.format == null){
				tempData.format = "";
			}
			title.setText(tempData.fileName);
			if (index == 1) {
				progress.setVisibility(View.GONE);
				info.setText(MainActivity.formatFileSize(tempData.size) + " "
								+ " " + tempData.format);
			} else {
				progress.setVisibility(View.VISIBLE);
				int p = 0;
				// A size of zero or less shows 0% and avoids dividing by zero. The 100L multiplier
				// keeps the product in long arithmetic. For example, 512 done of 2048 gives 25%.
				if (tempData.size > 0) {
					p = (int) (tempData.finished_size * 100L / tempData.size);
				}

				progress.setText(new StringBuilder().append(p).append("%")
						.toString());
				info.setText(new StringBuilder()
						.append(
								MainActivity
										.formatFileSize(tempData.finished_size))
						.append("/")
						.append(MainActivity.formatFileSize(tempData.size))
						.toString());
			}
			// The tag lets click handlers get the entry back from the row.
			view.setTag(tempData);
		}
		
		return view;
	}

}
