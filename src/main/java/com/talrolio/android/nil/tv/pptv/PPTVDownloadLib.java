/*
 * Holds a list of channel strings and a map from string keys to lists of PPTVDetailData, plus two
 * nested Thread subclasses.
 */
package com.talrolio.android.nil.tv.pptv;

import java.util.ArrayList;
import java.util.HashMap;

public class PPTVDownloadLib 
{
	ArrayList<String> channelList = new ArrayList<String>();
	HashMap<String, ArrayList<PPTVDetailData>> dataMap = new HashMap<String, ArrayList<PPTVDetailData>>();
	
	class UpdateDetailThread extends Thread
	{
		@Override
		public void run() 
		{
			
		}
	}
	
	class UpdateListThread extends Thread
	{

		@Override
		public void run() 
		{
			
		}
	}

}
