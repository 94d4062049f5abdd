/*
 * The fields become the JSON keys of the request postSubtitle sends, and a field left null is not
 * sent.
 */
package com.talrolio.android.nil.net.bean;

/**
 * A danmaku (barrage comment) sent for a file (MoboNetUtil.postSubtitle). subtitle_content has
 * the form GetSubtitleBean.Content reads back ("NNNNNN:text"); send_time is in Unix seconds.
 */
public class PostSubtitleBean {
	public String media_hash;
	public String send_time;
	public String subtitle_content;
	public String video_name;
}
