/*
 * Gson fills Content from the answer's key of the same name, capital letter included.
 */
package com.talrolio.android.nil.net.bean;

/**
 * One danmaku (barrage comment) of a file as the service lists it (MoboNetUtil.getSubtitle).
 * Content is "NNNNNN:text": the playback second, six digits, then the text.
 */
public class GetSubtitleBean {
	public String Content;
}
