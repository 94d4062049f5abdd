/*
 * When boot completes, reads a stored list of strings and, if the list is non-empty, starts
 * MainActivity with that list attached.
 */
package com.talrolio.android.nil.tv.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.recommend.lib.DataSaveLib;

import java.util.ArrayList;

public class BootReceiver extends BroadcastReceiver
{

	public static final String action_boot_start = "action_boot_start";
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other broadcast delivered to this receiver is ignored.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{	
			DataSaveLib dataSaveLib = new DataSaveLib(context, "", "boot_play_list");
			
			ArrayList<String> selectList = (ArrayList<String>)dataSaveLib.getData();
			
			if (selectList != null && selectList.size() > 0)
			{
				
				Intent startActivityIntent = new Intent(context, MainActivity.class);
				// Needed because the launch starts from a receiver's context rather than from an
				// Activity.
				startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				startActivityIntent.setAction(Intent.ACTION_VIEW);
				// Marks this launch with the action_boot_start string as its data URI; the list
				// travels as the "boot_list" extra.
				startActivityIntent.setData(Uri.parse(action_boot_start));
				startActivityIntent.putExtra("boot_list", selectList);
				
				context.startActivity(startActivityIntent);
			}
		}
	}

}
