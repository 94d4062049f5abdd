/*
 * Gson fills status from the answer's "status" key.
 */
package com.talrolio.android.nil.net.bean;

/**
 * The service's answer to a request that returns no data, e.g. {"status":"OK"} for a vote.
 */
public class ServerReturnInfoBean {
	public String status;
}
