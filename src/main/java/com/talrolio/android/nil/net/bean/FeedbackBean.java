/*
 * The field names are the JSON keys that postFeedback sends.
 */
package com.talrolio.android.nil.net.bean;

/**
 * A user's feedback (MoboNetUtil.postFeedback); send_time is in Unix seconds.
 */
public class FeedbackBean {
	public String send_time;
	public String feedback_content;
	public String contact;
}
