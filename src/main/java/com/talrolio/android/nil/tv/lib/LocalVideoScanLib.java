/*
 * Walks local storage on a worker thread, turns each media file it meets into a MediaLibrary item,
 * and posts a finish message to the given Handler. The constructor picks the mode: quick checks
 * two levels of external storage plus the MediaStore video rows, select rescans the folders held
 * in MediaLibrary.mediaPath, all walks every storage volume recursively, and current reads only
 * the files directly inside one folder. Every found file passes through addVideoItem, which
 * registers its folder and builds the item with the exclude map persisted around the detail read.
 * Context must be an Activity, because scanAll and sendMsg cast it.
 */
package com.talrolio.android.nil.tv.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;

import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LocalVideoScanLib extends Thread
{
	/**
	 * Values for Message.what; sendMsg in this class only ever posts msg_scan_finished or
	 * msg_search_finished.
	 */
	public static final int msg_no_sdcard=1110;
	public static final int msg_video_found=1111;
	public static final int msg_video_folder_found=1112;
	public static final int msg_scan_finished=1113;
	public static final int msg_quick_scan_finished=1114;
	public static final int msg_no_media=1115;
	public static final int msg_search_finished=1117;

	public static final int scan_type_all=111;
	public static final int scan_type_current=112;
	public static final int scan_type_appoint=113;
	public static final int scan_type_quick=114;
	public static final int scan_type_select=115;
	
	public static final String thumbnail_image_format=".png";
	
	private String excludePath="/android/data";
	
	Context mContext=null;
	Handler mHandler=null;	
	
	String sdcardPath=null;
	File sdcardFile=null;
	
	File rootFile=null;
	
	String searchKeyWords=null;
	
	String appointPath=null;
	
	/**
	 * True for both type constructors and false for the keyword one; run uses it to choose between
	 * scanning and search.
	 */
	boolean isScanFlag=true;
 
	int scan_type=1;
	
	double donotScanLessThan=0;
	
	/**
	 * Read only in sendMsg, so setting it hides the finish message but does not cut the walk
	 * short.
	 */
	boolean isStoped=false;
	
	/**
	 * When false, run empties the media container through initMediaContainer before scanning.
	 */
	boolean needKeepOld=false;
	
	public static final int minSizeOfVideoInIso=10485760;
	
	private final String[] storageKeyWords={"usb","usbhost0","usbhost1","otg","sdcard","storage","ext","flash","mnt","media"};
	
	/**
	 * rootFile climbs from the external storage folder's parent to the top-level folder; for
	 * /storage/emulated/0 it ends at /storage.
	 */
	public LocalVideoScanLib(Context con,Handler handler,int type)
	{
		this.scan_type=type;
		this.mContext=con;
		this.mHandler=handler;
		sdcardPath=Environment.getExternalStorageDirectory().toString();

		sdcardFile=new File(sdcardPath);
		
		rootFile=sdcardFile.getParentFile();	
		
		changeRootFile();
		
		isScanFlag=true;
	}
	
	/**
	 * Sets no sdcardFile or rootFile, so it suits scan_type_current, which reads appointPath, and
	 * scan_type_select, which reads MediaLibrary.mediaPath.
	 */
	public LocalVideoScanLib(Context con,Handler handler,int type,String path)
	{
		this.scan_type=type;
		this.mContext=con;
		this.mHandler=handler;
		this.appointPath=path;		
		isScanFlag=true;
	}
	
	/**
	 * With isScanFlag false, run takes the search branch instead of a scan.
	 */
	public LocalVideoScanLib(Context con,Handler handler,String keyWords)
	{
		this.mHandler=handler;
		this.mContext=con;
		this.searchKeyWords=keyWords;
		
		rootFile=Environment.getExternalStorageDirectory().getParentFile();
		changeRootFile();
		
		isScanFlag=false;
	}
	
	/**
	 * Moves up one parent per call until the split path has at most two parts: "/storage/emulated"
	 * splits into "", "storage", "emulated" and moves up, while "/storage" splits into two parts
	 * and stops.
	 */
	public void changeRootFile()
	{
		if(rootFile.getAbsolutePath().split("/").length>2)
		{
			rootFile=rootFile.getParentFile();			
			changeRootFile();
		}						
	}
	
	public void setIsStoped(boolean stoped) {
		this.isStoped = stoped;
	}
	
	public void setKeepOldFiles(boolean needKeep)
	{
		needKeepOld=needKeep;
	}
	
	/**
	 * Looks only at entries directly in sdcardFile and one folder below it; deeper files are
	 * reached only through MediaStore, and a file found both ways reaches addVideoItem twice.
	 */
	private void quickScan()
	{
		if(sdcardFile.isDirectory())
		{
			File[] files1=sdcardFile.listFiles();	
			if(files1!=null && files1.length>0)
			{
				for(int i=0;i<files1.length;i++)
				{
					File tempFile=files1[i];
					if(tempFile.isDirectory())
					{
						File[] files2=tempFile.listFiles();
						
						// a folder that can't be listed is passed over
						for(int j=0;files2!=null && j<files2.length;j++)
						{
							File tempFile2=files2[j];
							
							if(MediaLibrary.checkIsMedia(tempFile2)){
								addVideoItem(tempFile2.getAbsolutePath(),tempFile2.getParent(),null);
								
							}
							
						}
					}else{
						
						if(MediaLibrary.checkIsMedia(tempFile))
							addVideoItem(tempFile.getAbsolutePath(),tempFile.getParent(),null);
						
					}
				}
				
			}
		}
		
		// Runs even when sdcardFile is not a directory.
		quickScanMediaInfo();
		
	}
	
	private void quickScanMediaInfo()
	{
		String[] videoColumns = { MediaStore.Video.Media.DATA};
		ContentResolver mContentResolver = mContext.getContentResolver();		
		// Only the DATA column is read; each row's parent folder is the folder passed to
		// addVideoItem.
		Cursor cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null);

		while (cursor.moveToNext()) {			

			String path=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			File file=new File(path);
			addVideoItem(file.getAbsolutePath(),file.getParent(),null);
		}	
		cursor.close();
	}
	
	/**
	 * Each saved folder that still exists is walked recursively with its own path as scanPath, so
	 * its items group under that folder. Saved paths that no longer exist are dropped through the
	 * iterator, which avoids a ConcurrentModificationException while the map is being iterated.
	 */
	private void scanSelectedFolder()
	{
		if(MediaLibrary.mediaPath!=null && MediaLibrary.mediaPath.size()>0)
		{
			Iterator<Map.Entry<String, Boolean>> iter = MediaLibrary.mediaPath.entrySet().iterator();
		
			while(iter.hasNext())
			{
				Map.Entry<String, Boolean> entry = iter.next();
				String tempPath=entry.getKey();
				if(tempPath!=null)
				{
					File tempFile=new File(tempPath);
					
					if(tempFile!=null && tempFile.exists())
						scanPathFolderOf(tempFile,tempPath);	
					else
						iter.remove();
				}
			}
		}
	}
	
	/**
	 * Subfolders are skipped; only files directly inside file are considered, and they are grouped
	 * under scanPath.
	 */
	private void quickScanFolderOf(File file,String scanPath)
	{				
		File[] files1=file.listFiles();		
		if(files1!=null && files1.length>0)
		{
			for(int i=0;i<files1.length;i++)
			{
				File tempFile=files1[i];				

				if(!tempFile.isDirectory()){
					String filePath=tempFile.getAbsolutePath();
					if(MediaLibrary.checkIsMedia(filePath))
					{
						addVideoItem(filePath,file.getAbsolutePath(),scanPath);		
						
					}else{
						
						operateISOFile(filePath);
					}
				}
			}
		}		
	}
	
	private void scanAll()
	{		
		// Volume paths are tried first, then top-level "/" entries matching storageKeyWords, and
		// the children of rootFile only when both give nothing.
		String[] tempPathArray=new StorageList((Activity)mContext).getVolumePaths();
		
		if(tempPathArray==null || tempPathArray.length==0)
			tempPathArray=getPossibleFolder();
		
		if(tempPathArray!=null && tempPathArray.length>0)
		{
			for(int i=0;i<tempPathArray.length;i++)
			{
				scanPathFolderOf(new File(tempPathArray[i]),null);				
			}

		}else{
			
			File[] childrenList=rootFile.listFiles();
			for(int i=0;i<childrenList.length;i++)
			{
				scanPathFolderOf(childrenList[i],null);	
			}
		}		
	}
	
	
	
	/**
	 * Recurses into every subfolder and passes scanPath down unchanged, so every file keeps the
	 * root the walk started from.
	 */
	private void scanPathFolderOf(File file,String scanPath)
	{				
		if(file.isDirectory())
		{
			// A folder whose volume reports zero total space, for instance a path that names no
			// partition, is skipped with everything below it.
			if(getTotalSpace(file)==0)
				return;			
			
			// In a full scan, paths containing the first literal are skipped unless they also
			// contain the second, so that folder itself is entered but only the subtree under the
			// second literal is walked below it.
			if(scan_type==scan_type_all && file.getAbsolutePath().toLowerCase().contains("tencent/") && 
					!file.getAbsolutePath().toLowerCase().contains("tencent/qqfile_recv"))
				return;
			
			File[] childrenList=file.listFiles();	
			if(childrenList!=null)
			{
				for(int i=0;i<childrenList.length;i++)
				{
					File tempFile=childrenList[i];
					if(tempFile.isFile()){
						String filePath=tempFile.getAbsolutePath();
						if(MediaLibrary.checkIsMedia(filePath))
						{
							addVideoItem(filePath,file.getAbsolutePath(),scanPath);		
							
						}else{
							
							operateISOFile(filePath);
						}
					}else{ 
						
						scanPathFolderOf(tempFile,scanPath);
					}
				}
			}

		}else{			
			
			String filePath=file.getAbsolutePath();
			if(MediaLibrary.checkIsMedia(filePath))
			{
				addVideoItem(filePath,file.getParent(),scanPath);
				
			}else{
				
				operateISOFile(filePath);				
			}
		}		
	}
	
	/**
	 * Folders are registered in every mode except select. Select and current give genMediaItem the
	 * scan root so their items group there, while the other modes give the file's own folder.
	 * Paths already in excludedMap are skipped.
	 */
	private void addVideoItem(String filePath,String folderPath,String scanFolderPath)
	{		
		if(folderPath!=null && scan_type!=scan_type_select){
			MediaLibrary.addMediaPath(folderPath);
		}
		
		if(!MediaLibrary.excludedMap.containsKey(filePath))
		{
			if(scan_type==scan_type_select || scan_type==scan_type_current)
				MediaLibrary.genMediaItem(filePath,scanFolderPath);
			else
				MediaLibrary.genMediaItem(filePath,folderPath);
			
			// the file stays in the persisted exclude map while its details are read
			MediaLibrary.excludedMap.put(filePath, filePath);
			MediaLibrary.writeExcludeMap(mContext);
			
			MediaLibrary.addMoreInfoToMediaItem(filePath,mContext);
			
			// Reached only if addMoreInfoToMediaItem returns; if it throws, the path stays in the
			// persisted map.
			MediaLibrary.excludedMap.remove(filePath);
			MediaLibrary.writeExcludeMap(mContext);
		}
	}
	
	private void search()
	{
		File[] childrenList=rootFile.listFiles();
		for(int i=0;i<childrenList.length;i++)
		{
		}
	}	
		
	private void operateISOFile(String path)
	{
	}
	
	/**
	 * Runs the optional reset, then one scan, then seliFilelist, then clearOldMediaFile (or
	 * seliMediaList for current), and sends the finish message last. Quick, select and all swallow
	 * exceptions so the message still goes out, but the current scan is not wrapped, so an
	 * exception there ends the thread before the message.
	 */
	public void run()
	{
		if(isScanFlag)
		{
			if(!needKeepOld)
				MediaLibrary.initMediaContainer();
			
			if(scan_type_quick==scan_type)
				try{
					quickScan();
				}catch(Exception e){
					
				}
			else if(scan_type==scan_type_select)
				try{
					scanSelectedFolder();
				}catch(Exception e){
					
				}
			else if(scan_type==scan_type_all)
				try{
					scanAll();
				}catch(Exception e){
					
				}
			else if(scan_type==scan_type_current)
				quickScanFolderOf(new File(appointPath),appointPath);
			
			if(scan_type!=scan_type_appoint){
			}
			
			MediaLibrary.seliFilelist(mContext);
			
			if(scan_type!=scan_type_current)
				MediaLibrary.clearOldMediaFile();
			else
				MediaLibrary.seliMediaList(mContext);
			
			sendMsg(msg_scan_finished,null);
		
		}else{
		
			search();
			
			sendMsg(msg_search_finished,null);
		}	
	}
	
	/**
	 * The message is dropped when there is no handler, when the Activity is finishing, or after
	 * setIsStoped(true).
	 */
	private void sendMsg(int what,Object obj)
	{
		if(mHandler!=null)
		{
			if(!((Activity)mContext).isFinishing())
				if(!isStoped)
				{
					Message msg=new Message();
					msg.what=what;
					if(obj!=null)
						msg.obj=obj;
					mHandler.sendMessage(msg);
				}
		}
	}
	
	private String getFileName(String absPath)
	{
		File file=new File(absPath);
		
		String fileName=file.getName();
		
		if(fileName.contains("."))
			fileName=fileName.substring(0,fileName.lastIndexOf("."));
		
		return fileName;
	}
	
	/**
	 * Collects top-level entries of "/" whose names contain any keyword, e.g. "mnt" or "storage".
	 * The break keeps a name that matches several keywords from being added twice, and an empty
	 * array comes back when nothing matches.
	 */
	private String[] getPossibleFolder()
	{
		ArrayList<String> possibleList=new ArrayList<String>();
		
		File file=new File("/");
		File[] childArray=file.listFiles();
		
		if(childArray!=null){
			for(int i=0;i<childArray.length;i++)
			{
				String tempName=childArray[i].getName();
				
				for(int j=0;j<storageKeyWords.length;j++)
				{
					if(tempName.contains(storageKeyWords[j])){					
						possibleList.add(childArray[i].getAbsolutePath());
						break;
					}
				}
												
			}	
		}
		
		
		
		String[] resultArray=new String[possibleList.size()];
		
		for(int i=0;i<possibleList.size();i++)
		{
			resultArray[i]=possibleList.get(i);
		}
		
		return resultArray;
	}
	
	
	/**
	 * Returns -1 for null. On API 9 and above File.getTotalSpace is used. Below that, a missing
	 * path gives 0, and otherwise StatFs block size times block count is returned, cast to long
	 * first because 4096 × 1,000,000 blocks would overflow an int.
	 */
	@TargetApi(9)
    public static long getTotalSpace(File path) { 
        if (path == null ) { 
            return -1L; 
        } 
        if (Build.VERSION.SDK_INT >= 9) { 
            return path.getTotalSpace(); 
        } else if (!path.exists()) { 
            return 0L; 
        } 
        StatFs stats = new StatFs(path.getPath()); 
        return (long) stats.getBlockSize() * stats.getBlockCount(); 
    } 
}
