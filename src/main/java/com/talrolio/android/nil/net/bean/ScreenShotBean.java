/*
 * One bean travels both ways. Gson sends every field except savePath, and the service's answer can
 * be read back into the same fields. A value left unset goes out as 0 or, for a string, not at
 * all.
 */
package com.talrolio.android.nil.net.bean;

/**
 * A screenshot: the one taken here (file, size in pixels and bytes, dominant colour), and, as
 * the screenshot service answers, the one exchanged for it (image_url, ids, votes).
 */
public class ScreenShotBean {
	/** The local file. Not sent to the service. */
	public transient String savePath;
	public String file_name;
	public long bytes;
	public int imageW;
	public int imageH;
	public int red;
	public int green;
	public int blue;
	public String image_url;
	public String current_id;
	public String exchange_id;
	public int up_vote;
	public int down_vote;
}
