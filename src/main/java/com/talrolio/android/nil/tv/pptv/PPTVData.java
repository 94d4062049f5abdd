/*
 * Serializable record of three strings and an int that starts at -1.
 */
package com.talrolio.android.nil.tv.pptv;

import java.io.Serializable;

public class PPTVData implements Serializable
{
	public String id = null;
	public String type = null;
	public String name = null;
	public int downloadable = -1;

}
