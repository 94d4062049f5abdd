/*
 * Lists each folder path held in the shared MediaLibrary.mediaPath map and lets the user select
 * rows, then delete, hide or show, or restore those folders in that map. A false value in the map
 * marks a hidden folder, which is drawn struck through. refreshData rebuilds the row list from the
 * map's keys and redraws it. A selection change edits selectMap and then posts a Handler message
 * that sets the hide button's label from the selected folders' flags. Each action that runs edits
 * the shared map, clears the selection and calls refreshData, so the rows follow the map after
 * every change.
 */
package com.talrolio.android.nil.tv.fragment;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScanFileDisplayFragment extends Fragment
{
	View rootView;
	ListView listView;
	TextView tip,delete,restore,hide;
	LinearLayout bottom_layout;
	ListViewAdapter fileAdapter = null;
	/**
	 * Holds the keys of MediaLibrary.mediaPath as copied by refreshData; adapter positions and
	 * onItemClick positions index into this list.
	 */
	ArrayList<String> list = new ArrayList<String>();
	/**
	 * Maps each selected path to the visibility flag it had in mediaPath when it was selected;
	 * hideOrShow decides from these copied flags, not from the map's current values.
	 */
	HashMap<String, Boolean> selectMap = new HashMap<String, Boolean>(); 
	
	/**
	 * Holds the snapshot that restore copies back into mediaPath, using whatever contents it has
	 * at that moment.
	 */
	public HashMap<String, Boolean> originalList = new HashMap<String, Boolean>();
	
	Activity activity;
	
	public static ScanFileDisplayFragment getInstance()
	{	
		ScanFileDisplayFragment instance = new ScanFileDisplayFragment();
		return instance;
	}

	@Override
	public void onAttach(Activity activity)
	{	
		this.activity = activity;
		super.onAttach(activity);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Can run before onCreateView, while the views are still null; refreshData checks each view
	 * for null, so only the list is rebuilt in that case.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    if (isVisibleToUser)  // 如果fragment可见进行数据加载
	    {
	           refreshData();
	     }
	    super.setUserVisibleHint(isVisibleToUser);
	}
	

	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		initUI(inflater, container);
		refreshData();
		
		return rootView;
	}
	

	public void initUI(LayoutInflater inflater, ViewGroup container)
	{
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_scanfile_fragment, null);
		listView = (ListView)rootView.findViewById(R.id.ListView01);
		tip = (TextView)rootView.findViewById(R.id.tip);
		bottom_layout = (LinearLayout)rootView.findViewById(R.id.bottom_layout);
		delete = (TextView)rootView.findViewById(R.id.delete);
		delete.setOnClickListener(listener);
		hide = (TextView)rootView.findViewById(R.id.hide);
		hide.setOnClickListener(listener);
		restore = (TextView)rootView.findViewById(R.id.restore);
		restore.setOnClickListener(listener);
		
		// Reuses an adapter kept from an earlier view of this fragment instance, so only the
		// ListView binding is redone when the view is recreated.
		if (fileAdapter == null) 
		{
			fileAdapter = new ListViewAdapter(getActivity());
		}
		listView.setAdapter(fileAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
			{
				// Toggles the row's selection; a path is added only if it is still a key of
				// mediaPath, and its current flag becomes the value.
				String path = list.get(position);
				if (selectMap == null) 
				{
					selectMap = new HashMap<String, Boolean>();
				}
				if (selectMap.containsKey(path))
				{
					selectMap.remove(path);
				}
				else 
				{
					if (MediaLibrary.mediaPath.containsKey(path))
					{
						selectMap.put(path, MediaLibrary.mediaPath.get(path));
					}
				}
				
				if (fileAdapter != null)
				{
					fileAdapter.notifyDataSetChanged();
				}
				
				// Posted through mHandler so the hide label is updated after this click returns,
				// from the same selectMap object.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = selectMap;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Rebuilds list from mediaPath's keys in that map's iteration order and redraws; does nothing
	 * when mediaPath is null. The label is reset to "hide" when some folder is visible, and the
	 * tip shows only when the map is empty.
	 */
	@SuppressWarnings("unchecked")
	private void refreshData()
	{
		if (MediaLibrary.mediaPath != null)
		{	
			if (list != null && list.size() > 0)
			{
				list.clear();
			}
			
			for (Iterator<Map.Entry<String, Boolean>> iter = MediaLibrary.mediaPath.entrySet().iterator(); iter.hasNext();) 
			{
				Map.Entry<String, Boolean> entry = iter.next();
				list.add(entry.getKey());
            }
			
			if (fileAdapter != null)
			{
				fileAdapter.notifyDataSetChanged();
			}
			if (!checkIsallHideFolder(MediaLibrary.mediaPath))
			{
				if (hide != null)
				{
					hide.setText(R.string.hide);
				}
			}
			if (MediaLibrary.mediaPath.size() == 0) 
			{
				if (tip != null && bottom_layout != null)
				{
					tip.setVisibility(View.VISIBLE);
				}
			}
			else 
			{
				if (tip != null && bottom_layout != null)
				{
					tip.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.delete:
				delete();
				break;
			case R.id.hide:
				hideOrShow();
				break;
			case R.id.restore:
				restore();
				break;
			default :
				break;
			}
		}
	};
	
	/**
	 * Removes every selected path from the shared map; with nothing selected it returns without
	 * refreshing.
	 */
	public void delete()
	{
		if (selectMap != null && selectMap.size() > 0)
		{
			if (MediaLibrary.mediaPath != null)
			{
				for (Iterator<Map.Entry<String, Boolean>> iter = selectMap.entrySet().iterator(); iter.hasNext();) 
				{
	                Map.Entry<String, Boolean> entry = iter.next();
	                String tempPath = entry.getKey();
	                if (MediaLibrary.mediaPath.containsKey(tempPath))
	                {
	                	MediaLibrary.mediaPath.remove(tempPath);
	                }
	            }
			}
			selectMap.clear();
			refreshData();
		}
	}
	
	/**
	 * If every selected folder was hidden, all of them are set visible (true); otherwise all of
	 * them are set hidden (false). For example, selecting one hidden and one visible folder hides
	 * both.
	 */
	public void hideOrShow()
	{
		if (selectMap != null && selectMap.size() > 0)
		{
			if (checkIsallHideFolder(selectMap))
			{
				for (Iterator<Map.Entry<String, Boolean>> iter = selectMap.entrySet().iterator(); iter.hasNext();) 
				{
					Map.Entry<String, Boolean> entry = iter.next();
	                String tempPath = entry.getKey();
	                MediaLibrary.mediaPath.put(tempPath, true);
				}
			}
			else 
			{
				for (Iterator<Map.Entry<String, Boolean>> iter = selectMap.entrySet().iterator(); iter.hasNext();) 
				{	
					Map.Entry<String, Boolean> entry = iter.next();
	                String tempPath = entry.getKey();
	                MediaLibrary.mediaPath.put(tempPath, false);
				}
			}
			selectMap.clear();
			refreshData();
		}
	}
 	
	/**
	 * Returns true only when the map is non-empty and no non-null key maps to true, meaning every
	 * folder in it is hidden; an empty or null map gives false, so with nothing selected the
	 * button reads "hide".
	 */
	public boolean checkIsallHideFolder(HashMap<String, Boolean> map)
	{
		if (map != null && map.size() > 0)
		{
			for (Iterator<Map.Entry<String, Boolean>> iter = map.entrySet().iterator(); iter.hasNext();) 
			{
				Map.Entry<String, Boolean> entry = iter.next();
                String tempPath = entry.getKey();
                
                if (tempPath != null) 
                {
                	if (entry.getValue())
					{
						return false;
					}
				}
               
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Replaces the whole shared map with originalList's entries, which drops deletions and
	 * visibility changes; the selection is cleared even when mediaPath is null.
	 */
	public void restore()
	{
		if (MediaLibrary.mediaPath != null)
		{
			MediaLibrary.mediaPath.clear();
			MediaLibrary.mediaPath.putAll(originalList);
		}
		selectMap.clear();
		refreshData();
	}
	
	
	
	/**
	 * For what == 0 with a selection map in obj, shows "show" when all selected folders are
	 * hidden, since hideOrShow would then make them visible, and "hide" otherwise.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			if (msg.what == 0)
			{
				HashMap<String, Boolean> map = (HashMap<String, Boolean>)msg.obj;
				
				
				if (!checkIsallHideFolder(map))
				{
					hide.setText(R.string.hide);
				}
				else
				{
					hide.setText(R.string.show);
				}
			}
		}
	};
	
	
	
	/**
	 * Toggles selection from a checkbox whose tag holds the path. Checking adds the path with its
	 * current flag if mediaPath has it, unchecking removes it, and either way the label update
	 * message is sent.
	 */
	CompoundButton.OnCheckedChangeListener checklistener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (buttonView.getTag() != null)
			{
				String path = buttonView.getTag()+"";
				
				
				if (isChecked)
				{
					if (selectMap == null)
					{
						selectMap = new HashMap<String, Boolean>();
					}
					if (!selectMap.containsKey(path))
					{
						if (MediaLibrary.mediaPath.containsKey(path))
						{
							selectMap.put(path, MediaLibrary.mediaPath.get(path));
						}
					}
				}
				else 
				{
					if (selectMap != null && selectMap.containsKey(path))
					{
						selectMap.remove(path);
					}
				}
				
				Message msg = new Message();
				msg.what = 0;
				msg.obj = selectMap;
				mHandler.sendMessage(msg);
			}
			
		}
	};

	public class ListViewAdapter extends BaseAdapter
	{

		private LayoutInflater inflater = null;

		public ListViewAdapter(Activity mActivity)
		{
			inflater = LayoutInflater.from(mActivity);
		}
		
		@Override
		public int getCount()
		{
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new holder is built on every call and the views are looked up again, so recycled
			// rows need no stored tag.
			ViewHolder holder = new ViewHolder();

			if (convertView == null)
			{
				convertView = inflater.inflate(
						R.layout.dialog_playlist_item, parent, false);
			}
			
			holder.name = (TextView) convertView
					.findViewById(R.id.playlist_name);
			holder.check = (CheckBox) convertView
					.findViewById(R.id.check_hide);
			holder.check.setVisibility(View.GONE);
			
			holder.img = (ImageView)convertView.findViewById(R.id.check);
			holder.img.setVisibility(View.VISIBLE);
			
			String folderPath = list.get(position);
			
			holder.name.setText(folderPath);
			
			// Clears flags left on a recycled row's paint, such as strike-through; this also turns
			// off anti-aliasing, which is set back on below.
			holder.name.getPaint().setFlags(0);
			
			// hidden folders are shown struck through
			if (MediaLibrary.mediaPath.containsKey(folderPath))
			{
				if (!MediaLibrary.mediaPath.get(folderPath))
				{
					holder.name.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}
					
				
			}
			holder.name.setTextColor(getResources().getColor(
	                R.color.material_message_color));
			holder.name.getPaint().setAntiAlias(true);

			holder.img.setFocusable(false);
			
			// The image replaces the hidden checkbox and shows the row's selection state from
			// selectMap.
			if (selectMap != null && selectMap.containsKey(folderPath))
			{
				holder.img.setBackgroundResource(R.drawable.checked);
			}
			else 
			{
				holder.img.setBackgroundResource(R.drawable.unchecked);
			}
			
			
			return convertView;
		}

		public class ViewHolder
		{
			public TextView name;
			public CheckBox check;
			
			public ImageView img;
		}
	}
	
	
}
