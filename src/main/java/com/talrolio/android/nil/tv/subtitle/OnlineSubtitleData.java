/*
 * Serializable record for one subtitle file; the download task sets only savePath.
 */
package com.talrolio.android.nil.tv.subtitle;

import java.io.Serializable;

public class OnlineSubtitleData implements Serializable 
{
	private static final long serialVersionUID = 472222384322254321l;
	public String name;
	public String spath;
	public String savePath;

}
