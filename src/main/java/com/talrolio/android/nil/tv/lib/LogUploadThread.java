/*
 * Sends one file's bytes in a POST request on a worker thread, with the user id and password in
 * the query string and the file's name in a request header.
 */
package com.talrolio.android.nil.tv.lib;

import com.talrolio.android.nil.tv.MainActivity;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUploadThread extends Thread
{
	String filePath=null;
	String fileName=null;
	String password=null;

	/**
	 * fileName is set only when the path contains a slash and otherwise stays null.
	 */
	public LogUploadThread(String path,String password)
	{
		this.filePath=path;
		if(this.filePath!=null && this.filePath.contains("/"))
		{
			this.fileName=this.filePath.substring(this.filePath.lastIndexOf("/")+1);
		}
		
		this.password=password;
	}
	
	void deleteFile(String filePath)
	{
		File file=new File(filePath);
		file.deleteOnExit();
	}
	
	public void run()
	{
		try
		{
			File file=new File(filePath);			
			// A missing file sends nothing.
			if(file.exists())
			{
				URL url=new URL("http://logs.example/get_log/receive_zip_file.jsp?"
						+"userId="+MainActivity.userId
						+"&password="+password
						);
				HttpURLConnection con=(HttpURLConnection)url.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("FileName", fileName);
                con.setRequestProperty("content-type", "text/html");
                con.setReadTimeout(5000);
                con.setConnectTimeout(5000);

                BufferedOutputStream bos=new BufferedOutputStream(con.getOutputStream());
                FileInputStream fis=new FileInputStream(filePath);
                // Copies in 5000-byte chunks until read returns -1 at end of file.
                byte[] data=new byte[5000];
                int ilen=0;
                while((ilen=fis.read(data))>0)
                {
                	bos.write(data, 0, ilen);
                }
                bos.flush();
                fis.close();
                
                // Asking for the response stream makes the request complete and waits for the
                // reply; the body itself is never read. Errors, including the 5-second timeouts,
                // are only printed.
                new DataInputStream(con.getInputStream());
			}     
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
