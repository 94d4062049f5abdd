/*
 * Plain record of string fields, all null until set; lists of it reach
 * OpenSubtitleListener.onSearchFinished.
 */
package com.talrolio.android.nil.tv.subtitle;

public class OpenSubtitleData 
{
	public String SubDownloadLink = null;
	public String ZipDownloadLink = null;
	public String MovieYear = null;
	public String SubFileName = null;
	public String SubFormat = null;
	public String LanguageName = null;
	public String MovieImdbRating = null;
	public String SubRating = null;
	public String SubDownloadsCnt = null;

}
