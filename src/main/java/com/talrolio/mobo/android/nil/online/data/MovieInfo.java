/*
 * Gson fills this from one movie entry; fields the JSON lacks stay null, and the details screen
 * hides those.
 */
package com.talrolio.mobo.android.nil.online.data;

/**
 * One movie of the online service, as its movie lists give it:
 * {"chs_name":"...","poster_url":"http://...","year":"2012","director":"...","actors":"...","summary":"..."}.
 * The poster is a 16:9 picture.
 */
public class MovieInfo {
	public String chs_name;
	public String poster_url;
	public String year;
	public String director;
	public String actors;
	public String summary;
}
