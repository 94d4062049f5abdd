/*
 * Serializable holder of text, image URL and link strings plus two int fields, with no behaviour
 * of its own.
 */
package com.talrolio.android.nil.tv.lib;

import java.io.Serializable;

public class MoboAppRecommendData implements Serializable
{
	public String title="";
	public String message="";
	public String contentImageUrl="";
	public String closeImageUrl="";
	public String visitImageUrl="";
	public String visitUrl="";
	public String closeText="";
	public String visitText="";
	public int version=0;
	public int visible=0;
}
