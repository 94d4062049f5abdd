/*
 * Holds one playback record as strings, set field by field, and formats them into a single log
 * line.
 */
package com.talrolio.android.nil.tv.lib;

public class LogData
{
	private String operationTime="";
	private String movieName="";
	private String size="";
	private String moviePath="";
	private String startTime="";
	private String endTime="";
	private String duration="";
	
	public void setOperationTime(String operationTime){
		this.operationTime=operationTime;
	}
	
	public void setMoviePath(String path){
		this.moviePath=path;
	}
	
	public void setMovieName(String movieName){
		this.movieName=movieName;
	}
	
	public void setSize(String size){
		this.size=size;
	}
	
	public void setStartTime(String startTime){
		this.startTime=startTime;
	}
	
	public void setEndTime(String endTime){
		this.endTime=endTime;
	}
	
	public void setDuration(String duration){
		this.duration=duration;
	}
	
	/**
	 * Builds one line of name:value pairs separated by a tab and a space and ended by CRLF; unset
	 * fields keep their empty default, so they appear as, for example, "size:".
	 */
	public String getInfo(){
		String logStr="";
		
		logStr="operationTime:"+operationTime+
				"\t moviePath:"+moviePath+
				"\t movieName:"+movieName+
				"\t size:"+size+
				"\t startTime:"+startTime+
				"\t endTime:"+endTime+
				"\t duration:"+duration+"\r\n";
		
		return logStr;
	}
}
