/*
 * Gson turns each field into a JSON key of the same name. Every field is text, so numbers travel
 * as strings, and a null field is left out.
 */
package com.talrolio.android.nil.net.bean;

/**
 * What the service is told when a file starts playing (MoboNetUtil.mediaFilePlayed). Sizes and
 * times are decimal text: file_size in bytes, file_duration in seconds, open_time in Unix seconds.
 */
public class MediaInfoBean {
	public String user_id;
	public String file_hash;
	public String file_name;
	public String file_ext;
	public String file_size;
	public String file_duration;
	public String file_width;
	public String file_height;
	public String time_zone;
	public String open_time;
}
