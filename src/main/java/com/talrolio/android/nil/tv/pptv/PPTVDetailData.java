/*
 * Serializable detail record with string fields, two episode counters and a list of child records;
 * addChildren keeps that list free of entries whose id, type and description all match one already
 * present.
 */
package com.talrolio.android.nil.tv.pptv;

import java.io.Serializable;
import java.util.ArrayList;

public class PPTVDetailData implements Serializable 
{
	public String id = null;
	public String type = null;
	public String description = null;
	public String image = null;
	public String web_address = null;
	public String pptv_play_link = null;
	public String duration = null;
	public String directors = null;
	public String actors = null;
	public String tags = null;
	public String area = null;
	public String language = null;
	public String pubdate = null;
	public int episodes_count = 0;
	public int episodes_updated_count = 0;
	
	private ArrayList<PPTVDetailData> childrenList = new ArrayList<PPTVDetailData>();
	
	public ArrayList<PPTVDetailData> getChildrenList()
	{
		return childrenList;
	}
	
	/**
	 * Linear scan with the overloaded equals below, so a child whose id, type and description
	 * repeat one already in the list is dropped.
	 */
	public void addChildren(PPTVDetailData data)
	{
		for(int i=0;i<childrenList.size();i++)
		{
			PPTVDetailData tempData = childrenList.get(i);
			if(data.equals(tempData))
			{
				return;
			}
		}
		
		childrenList.add(data);
	}
	
	/**
	 * An overload of Object.equals, not an override, used by addChildren; a null argument counts
	 * as equal. Otherwise the joined id, type and description strings decide.
	 */
	public boolean equals(PPTVDetailData data)
	{
		if(data == null || data.getInfo() == null || getInfo() == null)
		{
			return true;
		}
		
		return data.getInfo().equals(getInfo());
	}
	
	/**
	 * Nulls append as "null", so id "7", type "tv" and a null description give "7tvnull"; the
	 * result is never null.
	 */
	private String getInfo()
	{
		return new StringBuilder().append(id).append(type).append(description).toString();
	}

}
