/*
 * Callback contract that delivers a list of OpenSubtitleData records, an error message, or a save
 * path.
 */
package com.talrolio.android.nil.tv.subtitle;

import java.util.ArrayList;

public interface OpenSubtitleListener 
{
	public void onSearchFinished(ArrayList<OpenSubtitleData> dataList);
	public void onError(String msg);
	public void onDecompressFinished(String savePath);
}
