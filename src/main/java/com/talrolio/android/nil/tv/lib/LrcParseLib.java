/*
 * Turns LRC text into an array of SubtitleItem, keeping each line's text with a begin time from
 * its tag and an end time from the next tag.
 */
package com.talrolio.android.nil.tv.lib;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.Subtitle;

import java.util.ArrayList;

public class LrcParseLib 
{
	/**
	 * Result of the last parseByContent call; null before any parse.
	 */
	Subtitle.SubtitleItem[] subtitleArray=null;
	
	/*
	 * Parses LRC content: "[mm:ss.xx]" time tags followed by the line text.
	 * */
	
	public Subtitle.SubtitleItem[] parseByContent(String content){
		// For "[00:01.00]Hello\n[00:03.00]World", the parse gives item 0 from 1000 to 3000 with
		// "Hello\n" and item 1 from 3000 with "World". Text keeps its newline, and the last item
		// gets no end time from the parser. Metadata tags such as ar: or offset: are dropped
		// without changing timeCount.
		Subtitle.SubtitleItem currentItem=new Subtitle.SubtitleItem();
		
		ArrayList<Subtitle.SubtitleItem> itemList=new ArrayList<Subtitle.SubtitleItem>();
		
		int timeCount=0;
		while(content!=null)
		{
			int pos_1=content.indexOf("[");
			int pos_2=content.indexOf("]");
			if(pos_1==0 && pos_2>0){
				String currentText=content.substring(pos_1+1,pos_2);
				if(!currentText.toLowerCase().startsWith("ar:") && 
						!currentText.toLowerCase().startsWith("ti:")
						&& !currentText.toLowerCase().startsWith("al:")
						&& !currentText.toLowerCase().startsWith("by:")&& 
						!currentText.toLowerCase().startsWith("offset:"))
				{
					long time=parseTime(currentText);
					// The first tag before a text opens the current item and closes the previous
					// one, which is found through titleIndex.
					if(timeCount==0){
						if(currentItem.beginTime==0)
							currentItem.beginTime=time;
						if(currentItem.titleIndex!=0){
							itemList.get(currentItem.titleIndex-1).endTime=time;
						}
					}else{
						currentItem.endTime=time;
						itemList.add(currentItem);
						
						currentItem=new Subtitle.SubtitleItem();
						currentItem.titleIndex=itemList.size();
						currentItem.beginTime=time;
					}
					timeCount++;						
				}
				content=content.substring(pos_2+1);
			}else{
				// Reaching text resets timeCount, so the next tag is again treated as the first of
				// its run.
				timeCount=0;
				String currentText=null;
				// an unclosed "[" at the start is taken as plain text so the loop ends
				if(pos_1<=0)
				{
					currentText=content;
				}else{
					currentText=content.substring(0,pos_1);
					content=content.substring(pos_1);
				}
				currentItem.content=currentText;
				itemList.add(currentItem);					
					
				currentItem=new Subtitle.SubtitleItem();
				currentItem.titleIndex=itemList.size();
				if(pos_1<=0)
					break;
			}			
		}
		
		subtitleArray=new Subtitle.SubtitleItem[itemList.size()];
		for(int i=0;i<itemList.size();i++)
		{
			subtitleArray[i]=itemList.get(i);
		}
		
		return subtitleArray;
	}
	
	private long parseTime(String content)
	{
		long time=0;
		int min=0;
		int sec=0;
		int msec=0;
		// Without a colon, the time stays 0.
		if(content.contains(":"))
		{
			int index1=content.indexOf(":");
			min=Global.parseInt(content.substring(0,index1));
			String s=content.substring(index1+1);
			if(s.contains("."))
			{
				int index2=s.indexOf(".");
				sec=Global.parseInt(s.substring(0,index2));
				// The fraction is of a second: ".5" and ".50" are 500 ms, ".123" is 123 ms.
				msec=Global.parseInt((s.substring(index2+1)+"000").substring(0,3));
			}else{
				sec=Global.parseInt(s);
			}
		}
		// For "01:02.50", min is 1, sec is 2 and msec is 500, which gives (60 + 2) × 1000 + 500 =
		// 62500.
		time=min*60+sec;
		time*=1000;
		time+=msec;
		return time;
	}
	
	
	Subtitle.SubtitleItem[] getSubtitleArray()
	{
		return subtitleArray;
	}

	
	
}
