/*
 * Runs a zip or unzip of a log file through LogZipUtil on its own thread, picking the direction by
 * flag. fileSaveLib, the folder part of fromFile, names a timestamped temp file and is the unzip
 * target. After an unzip, the optional listener is told on this same thread.
 */
package com.talrolio.android.nil.tv.lib;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class LogFileLib extends Thread
{
	public static final int flag_zip_encrypt_file=111;//压缩并加密log文件
	public static final int flag_unzip_decrypt_file=112;//解密并解压log文件
	
	private int flag=-1;
	private String password = null;
	private String fromFile=null;
	private String toFile=null;

	String fileSaveLib=null;
	
	LogUnzipFinishedListener mLogUnzipFinishedListener=null;
	
	public LogFileLib(int flag,String fromFile,String toFile,String password){
		this.flag = flag;
		this.password = password;
		this.fromFile=fromFile;
		this.toFile=toFile;
		
		// fileSaveLib stays null when fromFile has no slash; a null fromFile throws here.
		if(this.fromFile.contains("/"))
			fileSaveLib=fromFile.substring(0,fromFile.lastIndexOf("/"));
	}
	
	public void setLogUnzipFinishedListener(LogUnzipFinishedListener listener)
	{
		mLogUnzipFinishedListener=listener;
	}
	
	/**
	 * fromFile is deleted only after zip returns normally, so a failed zip leaves the source in
	 * place.
	 */
	private void zipAndEncrypt() throws GeneralSecurityException, IOException{
		long currentTime=System.currentTimeMillis();
        File tempFile = new File(fileSaveLib + File.separator + String.valueOf(currentTime) + ".zip");
        
        tempFile.deleteOnExit();
    	new LogZipUtil().zip(fromFile, toFile);
    	
        File originFile = new File(fromFile);
        originFile.delete();
        
        tempFile.delete();
	}
	
	/**
	 * Extracts into fromFile's folder; the listener fires only when unZip returns without an
	 * exception, and it is called on this worker thread.
	 */
	private void decryptAndUnzip() throws GeneralSecurityException, IOException{
		long currentTime=System.currentTimeMillis();
        File tempFile = new File(fileSaveLib + File.separator + String.valueOf(currentTime) + ".zip");
        
        tempFile.deleteOnExit();        
        
    	new LogZipUtil().unZip(fromFile, fileSaveLib);
    	
        tempFile.delete();
        
        if(mLogUnzipFinishedListener!=null)
        	mLogUnzipFinishedListener.onFinished();
	}
	
	/**
	 * Any exception is printed and ends the thread; a flag matching neither constant does nothing.
	 */
	public void run(){
		try{
			if(flag==flag_zip_encrypt_file)
			{				
				zipAndEncrypt();
				
			}else if(flag==flag_unzip_decrypt_file)
			{
				decryptAndUnzip();			
				
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
