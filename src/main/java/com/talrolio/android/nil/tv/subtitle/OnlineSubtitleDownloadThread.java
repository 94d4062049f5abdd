/*
 * Downloads one file from a URL on an AsyncTask worker thread into a folder, then, by the
 * extension of the saved name, unpacks it as zip or rar or takes it as a single subtitle. Each
 * saved file that SubtitleLib.checkIsSubtitle accepts goes into mDownSubtitleList; non-subtitle
 * files and extraction errors set failedType instead. The constructor fixes zipFile, which
 * doInBackground writes and the unpack steps read. onPostExecute then reports to the Handler.
 */
package com.talrolio.android.nil.tv.subtitle;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class OnlineSubtitleDownloadThread extends AsyncTask<String, Integer, String> 
{
	public static final int msg_download_finished = 111;
	public static final int msg_download_failed = 112;
	
	/**
	 * Each entry has only savePath set; onPostExecute sends this list itself as the message
	 * object.
	 */
	ArrayList<OnlineSubtitleData> mDownSubtitleList = new ArrayList<OnlineSubtitleData>();
	String downloadUrl = null;
	String subtitlePath = null;
	String subtitleSavePath;
	/**
	 * Full path of the downloaded file whatever its format; zipFile is the same path as a File.
	 */
	String subtitleZipPath;
	File zipFile;
	Handler downloadHandler;
	
	/**
	 * 1 when opening or reading an archive threw, 2 when a saved file is not a subtitle; later
	 * writes win, and it is reported only when the list ends up empty.
	 */
	int failedType = 0;
	
	/**
	 * Creates the save folder and deletes any earlier file with the same name. For a url ending in
	 * "/sub.zip" (or "/sub.zip?id=1", or "/sub.zip/"), the download goes to path/sub.zip; the
	 * name is decoded, so "/Ocean%20Tide.srt" is saved as "Ocean Tide.srt".
	 */
	public OnlineSubtitleDownloadThread(String url,String path,Handler handler)
	{
		downloadUrl = url;
		downloadHandler = handler;
		
		mDownSubtitleList = new ArrayList<OnlineSubtitleData>();
		
		subtitleSavePath = path;
		File savefile = new File(subtitleSavePath);
		if(!savefile.exists())
			savefile.mkdirs();
		// Query and fragment are cut first, then trailing slashes; a url with no slash keeps its
		// whole text, undecoded, as the name.
		String name = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
		if(name.contains("/"))
			name = Uri.decode(name.substring(name.lastIndexOf("/")+1));
		 subtitleZipPath = new StringBuilder().append(subtitleSavePath).append(File.separator).append(name).toString();
		 
		zipFile = new File(subtitleZipPath);
		if(zipFile.exists())
			zipFile.delete();
	}
	
	/**
	 * True when str holds at least one character from U+4E00 to U+9FA5, the CJK Unified Ideographs
	 * range; "字幕.srt" gives true, "movie.srt" false.
	 */
	public static boolean existZH(String str)
	{
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.find();
	}
	
	/**
	 * Does nothing unless srcRarPath ends in ".rar" in any case. Writes every file entry flat into
	 * savePath, goes on past an entry that fails, and deletes the rar once all headers are read.
	 */
	public void unRarFiles(String srcRarPath,String savePath)
	{
		if(srcRarPath.toLowerCase().endsWith(".rar"))
		{
			File dstDiretory = new File(savePath);
			if(!dstDiretory.exists())
			{
				dstDiretory.mkdirs();
			}
			Archive archive = null;
		    try 
		    {
		    	archive = new Archive(new File(srcRarPath));
			    if(archive != null)
			    {
			    	archive.getMainHeader().print();
			    	FileHeader fh = archive.nextFileHeader();
			    	while(fh != null)
			    	{
			    		if(fh.isDirectory())
			    		{
			    			File fol = new File(new StringBuilder().append(savePath).append(File.separator).append(fh.getFileNameString()).toString());
			    			fol.mkdirs();
			    		
			    		}
			    		else
			    		{
			    			// The wide name is kept only when it holds CJK text; otherwise the
			    			// plain name is used.
			    			String fileName = fh.getFileNameW().trim();
			    			if(!existZH(fileName))
			    			{
			    				fileName = fh.getFileNameString().trim();
			    			}
			    			// Only the last segment after either separator is kept, so
			    			// "subs\en\a.srt" becomes "a.srt" and entries sharing a base name
			    			// overwrite each other.
			    			if(fileName.contains("\\"))
			    			{
			    				fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
			    			}
			    			if(fileName.contains("/"))
			    			{
			    				fileName = fileName.substring(fileName.lastIndexOf("/")+1);
			    			}
			    			if(fileName.contains(":"))
			    			{
			    				// Colons become dots, e.g. "ep:1.srt" becomes "ep.1.srt".
			    				fileName = fileName.replace(":", ".");
			    			}
			    			File out= new File(new StringBuilder().append(savePath).append(File.separator).append(fileName).toString());
			    			try
			    			{
			    				if (!out .exists())
			    				{
			    					if(!out .getParentFile().exists())
			    					{
			    						out .getParentFile().mkdirs();
			    						out .createNewFile();
			    					}
			    					else
			    					{
			    						out .createNewFile();
			    					}
				    			}
				    			FileOutputStream os = new FileOutputStream(out);
		    					archive.extractFile(fh, os);
		    					os.close();
		    					// A non-subtitle entry stays on disk but sets failedType to 2; the
		    					// loop goes on.
		    					if(SubtitleLib.checkIsSubtitle(fileName.toLowerCase()))
		    					{
		    						OnlineSubtitleData data = new OnlineSubtitleData();
		    						data.savePath = new StringBuilder().append(savePath).append(File.separator).append(fileName).toString(); 
		    						mDownSubtitleList.add(data);
		    					}
		    					else
		    					{
		    						failedType = 2;
		    					}
		    				}
		    				catch(Exception ex)
		    				{
		    					// A failing entry is logged and skipped without touching
		    					// failedType.
		    					ex.printStackTrace();
		    				}
			    		}
			    		fh = archive.nextFileHeader();
			    	}
			    	archive.close();
			    	
			    	// Reached only when every header was read without an exception; otherwise the
			    	// rar stays on disk.
			    	File rarFile = new File(srcRarPath);
			    	if(rarFile.exists())
			    		rarFile.delete();
			    }
			} 
		    catch (Exception e) 
		    {
				e.printStackTrace();
				failedType = 1;
			}
		}
	}
	
	/**
	 * Same flattening and colon rules as unRarFiles, with entry names read as GBK. Unlike the rar
	 * path, the first exception ends the whole loop, sets failedType to 1 and keeps the zip file.
	 */
	@SuppressWarnings("unchecked")
	private void unZipFiles(File zipFile,String savePath)
	{
		File desDir = new File(savePath);
		
		if(!desDir.exists())
		{
			desDir.mkdirs();
		}
		
		try 
		{
			ZipFile zip = new ZipFile(zipFile,"GBK");
			Enumeration<ZipEntry> e = zip.getEntries();
	        while(e.hasMoreElements())
	        {
	            ZipEntry entry = e.nextElement();
	            // A folder entry has no file to extract; its files come as their own entries.
	            if(entry.isDirectory())
	            	continue;
	            String zipEntryName = entry.getName();
	            InputStream in = zip.getInputStream(entry);
	            if(zipEntryName.contains("\\"))
	            {
    				zipEntryName = zipEntryName.substring(zipEntryName.lastIndexOf("\\")+1);
    			}
    			if(zipEntryName.contains("/"))
    			{
    				zipEntryName = zipEntryName.substring(zipEntryName.lastIndexOf("/")+1);
    			}
    			if(zipEntryName.contains(":"))
    			{
    				zipEntryName = zipEntryName.replace(":", ".");
    			}
    			
	            String outPath = new StringBuilder().append(savePath).append(File.separator).append(zipEntryName).toString();
	            File desFile = new File(outPath);
	            if(!desFile.exists())
	            {
	            	File fileParentDir = desFile.getParentFile();
	            	if(!fileParentDir.exists())
	            	{
	            		fileParentDir.mkdirs();
	            	}
	            }
	            OutputStream out = new FileOutputStream(desFile);
	            // Copies in 1 MiB chunks until read returns -1.
	            byte[] buffer = new byte[1024*1024];
	            int realLength = in.read(buffer);
	            while (realLength != -1) 
	            {
	                out.write(buffer, 0, realLength);
	                realLength = in.read(buffer);
	            }
	            out.close();
	            in.close();
	            
	            if(SubtitleLib.checkIsSubtitle(zipEntryName.toLowerCase()))
				{
					OnlineSubtitleData data = new OnlineSubtitleData();
					data.savePath = outPath;
		        	mDownSubtitleList.add(data);
				}
				else
				{
					failedType = 2;
				}
	        }
			zip.close();
			
			if(zipFile.exists())
				zipFile.delete();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			failedType = 1;
		}
	}
	
	/**
	 * Used when the download is itself a subtitle: an entry is added when the file exists and its
	 * path passes checkIsSubtitle, else failedType becomes 2; a missing file adds nothing.
	 */
	private void addSubtitleFiles(File subtitleFile,String savePath)
	{
		try 
		{
			if(subtitleFile != null && subtitleFile.exists())
			{
	            // Tested on the path string, so the file's extension decides, in any case.
	            if(SubtitleLib.checkIsSubtitle(savePath.toLowerCase()))
				{
					OnlineSubtitleData data = new OnlineSubtitleData();
					data.savePath = savePath;
		        	mDownSubtitleList.add(data);
				}
				else
				{
					failedType = 2;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Always returns null; results reach onPostExecute only through the fields. Every exception is
	 * swallowed, so a network failure shows as an empty list with failedType left at 0.
	 */
	@Override
	protected String doInBackground(String... params) 
	{
		try
		{
			URL url = new URL(downloadUrl);
	        HttpURLConnection connection= (HttpURLConnection) url.openConnection();
	        // Asks the server to close the connection after the reply; connecting and each read
	        // wait at most 3 seconds before throwing.
	        connection.setRequestProperty("Connection", "Close");
	        connection.setConnectTimeout(3000);
	        connection.setReadTimeout(3000);
	        connection.connect();
	        // Any status but 200 skips saving and unpacking, leaving the list empty.
	        if(connection.getResponseCode() == 200)
	        {
	        	InputStream is = connection.getInputStream();
	            if (is != null) 
	            {
	                try
	                {
	                	if(!zipFile.exists())
	        			zipFile.createNewFile();
	                } 
	                catch (IOException e) 
	                {  
	                    e.printStackTrace();  
	                }
	                
	                FileOutputStream fos= new FileOutputStream(zipFile);
	                byte[] bytes = new byte[10 * 1024];
	                int length;
	                // read returns -1 at end of stream, which ends the loop.
	                while ((length = is.read(bytes)) > 0) 
	                {
	                	fos.write(bytes, 0, length);
	                }
	                fos.flush();
	                fos.close();
	            }
	            is.close();
	            // Text after the last dot of the saved file's name, e.g. "rar" for ".../a.rar?id=1". A
	            // name with no dot yields the whole name.
	            String type = zipFile.getName().substring(zipFile.getName().lastIndexOf(".")+1);
	            // e.g. "subs.ZIP" gives "zip" and goes to unZipFiles, while for "a.srt" only "srt"
	            // is passed to checkIsSubtitle.
	            if(type.toLowerCase().equals("zip"))
	            {
	            	unZipFiles(zipFile, subtitleSavePath);
	            }
	            else if(type.toLowerCase().equals("rar"))
	            {
	            	unRarFiles(subtitleZipPath, subtitleSavePath);
	            }
	            else if(SubtitleLib.checkIsSubtitle(type.toLowerCase()))
	            {
	            	addSubtitleFiles(zipFile, subtitleZipPath);
	            }
	            else
	            {
	            	failedType = 2;
	            }
	        }
		}
		catch(Exception ex)
		{
		}
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground; without a Handler nothing is sent. what is 2
	 * with the list as obj when it has entries, else 3 with failedType in arg1.
	 */
	@Override
	protected void onPostExecute(String result) 
	{
		if(downloadHandler != null)
		{
			if(mDownSubtitleList != null && mDownSubtitleList.size()>0)
			{
				Message msg = new Message();
				msg.what = 2;
				msg.obj = mDownSubtitleList;
				downloadHandler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = failedType;
				downloadHandler.sendMessage(msg);
			}
		}
	}
}
