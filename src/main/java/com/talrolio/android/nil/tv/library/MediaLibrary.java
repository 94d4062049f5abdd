/*
 * Keeps an in-memory media library in static maps and keeps it in step with storage. Folder
 * discovery (scanAll, scanIntelligent, quickScanMediaInfo, addMediaPath) fills mediaPath with
 * directories that directly hold files whose extension is in formatMap. findAllMediaFile then
 * walks those folders, creates or re-tags one MediaItem per file through genMediaItem, fills
 * codec, resolution and track details from the native scanMediaFile report, and drops items that
 * were not re-tagged in that pass. Progress goes to createThumbHandler as messages, and every map
 * is saved and restored with Java object serialization under the app's files directory or the
 * play-list root. init must run first, because only init sets mContext, which the format loading,
 * MediaStore queries and saves triggered by a scan all read.
 */
package com.talrolio.android.nil.tv.library;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.PlayListActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.Setting;
import com.talrolio.android.nil.tv.ThumbCreateActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so all callers share one library and one set of scan flags; nothing in
 * this class creates an instance of it.
 */
public class MediaLibrary {
   
	
	/**
	 * Library keyed by the path string File.getPath() gave when the file was found. It stays null
	 * until initMediaContainer or findAllMediaFile creates it or a caller assigns a map loaded by
	 * readMediaMapInfo, which is why most readers test it for null first.
	 */
	public static HashMap<String, MediaItem> mediaHashMap;
    /**
     * Per-path TimeItem records that seliMediaTimeList writes to mediatimemap.dat; this class only
     * reads and saves it and never creates it.
     */
    public static HashMap<String , TimeItem> mediaPlayTimeMap;
	
	/**
	 * Set only by init; initAudioFormatMap, quickScanMediaInfo and the saves made from
	 * findAllMediaFile and clearOldMediaFile all depend on it.
	 */
	private static Context mContext = null;
    
    /**
     * Paths whose native scan is running. getVideoInfo and addMoreInfoToMediaItem put a path here
     * and save the map before the scan, then remove and save again after it, so if the process
     * ends inside a scan the path stays saved and later folder walks skip that file.
     */
    public static  HashMap<String, String> excludedMap = new HashMap<String, String>();
    /**
     * Gathers every item genMediaItem creates; it is added to and never cleared in this class.
     */
    public static  HashMap<String, MediaItem> newMediaHashMap = new HashMap<String, MediaItem>();
    /**
     * Folders to scan, keyed by path. Every put in this class stores true and only the keys are
     * read, so it works as a set.
     */
    public static  HashMap<String, Boolean> mediaPath = new HashMap<String, Boolean>();
    /**
     * Maps a folder path to its password. Any path that contains one of these keys counts as
     * encrypted and is kept out of scanning by hasBeenEncypted.
     */
    public static HashMap<String, String> encryptMap = new HashMap<String, String>();
    /**
     * Per-pass duplicate filter: only its keys are used, built from size, name without extension,
     * modify time and the scan folder (or the full path in the list variant of genMediaItem). It
     * is rebuilt at the start of each pass and must be non-null before genMediaItem runs.
     */
    public static HashMap<String, String> existedFileMap = null;
    public static  HashMap<String, Integer> decodeTypeMap = null;
	/**
	 * Lower-case extensions accepted as media. initFormatMap fills it once and checkIsMedia fills
	 * it on first use if it is still empty.
	 */
	public static  HashMap<String, Boolean> formatMap = new HashMap<String, Boolean>();
	/**
	 * Extensions treated as audio, filled from the ext_audio_format resource array; lookups
	 * lower-case the extension they test.
	 */
	public static  HashMap<String, Boolean> audioFormatMap = new HashMap<String, Boolean>();
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Thumbnail folder, built lazily by getThumbPath; once it is non-null the folders are never
	 * checked or created again.
	 */
	public static String thumb_path = null;
	/**
	 * findAllMediaFile stops between folders and after each phase when this is false, and then
	 * reports MSGID_CLEAR instead of MSGID_FINISH.
	 */
	public static boolean Is_Run = true;
	/**
	 * Default extensions, used by initFormatMap when Global.typeList is null and returned by
	 * readScanTypeList whenever no usable saved list exists. initFormatMap lower-cases the
	 * entries, so WAV is stored as wav.
	 */
	static String[] fileEndings = { "avi", "mp3", "rmvb", "rm", "3gp", "wmv", "mp4", "mov", "mkv", "flv", "3gpp", "mpg",
			"mlv", "mpeg", "m2v", "vob", "tp", "ts", "asf", "ra", "ram", "hlv", "ogg", "f4v", "m4v", "ape", "acc",
			"webm", "m2ts", "flac", "WAV", "WMA", "CD", "WAVE", "AIFF", "AU", "AMR", "MIDI", "RealAudio", "VQF",
			"OggVorbis", "AAC", "m4a" };
	/**
	 * Loaded once from resources by initAudioFormatMap and only while mContext is set.
	 */
	private static String[] extAudioFormat = null;
    /**
     * Receiver of every progress message; when it is null, sendMsg drops the message.
     */
    public static Handler createThumbHandler = null;
	static int addfile_count = 0;
	static int delfile_count = 0;
	static ContentResolver mContentResolver = null;
	/**
	 * MediaStore micro thumbnails keyed by video path, filled by LocalImageThread; entries are
	 * never removed in this class.
	 */
	static HashMap<String , Bitmap> thumbnailMap = new HashMap<String, Bitmap>();
	private static boolean isCancelled = false;
	/**
	 * Empty until containsKeyWords first loads the six keyword strings from resources.
	 */
	static String[] keyWordsOfVideoFold = new String[0];
	/**
	 * Size threshold in bytes, 1048576 = 1024 × 1024, applied only while Global.scanFilter is
	 * true.
	 */
	public static long limit=1048576;
	
	/**
	 * Serialized to indexList.dat under the play-list root; readPlayIndexMap sets it to null when
	 * that file does not exist.
	 */
	public static HashMap<String , Integer> playIndexRecord = null;
    
	/**
	 * One library entry, saved as part of mediamap.dat. No serialVersionUID is declared, so the
	 * stream id is computed from the class shape; adding, removing or retyping a field makes a
	 * saved map fail to load, and readMediaMapInfo then returns null.
	 */
	public static class MediaItem implements Serializable {
		public int type = 0;
		public String hashValue;
		public String name = "";
		public String videoCodec;
		public String maxBitrate;
		public boolean isHD;
		public String resolution;
		public String sampleRate;
		public String soundTrack;
		public String fileName;
		public String fileFormat;
		public String filefullpath;
		public long fileSize;
		public long lastModifyTime;
		public boolean hasSubTitle = false;
		public int subtitleSelectedIndex = 0;
		public int soundTrackSelectedIndex = 0;
		public boolean hasAlert = false;
		public long videoFullTime;//视频的总时长
		public int videoProfile;
		public boolean decodeAudioBySoft = false;
		/**
		 * Used as a set of the scan-root folders under which this file was found; every value put
		 * here is null.
		 */
		public HashMap<String, String> scanFolderPathList = new HashMap<String, String>();
		public ArrayList<Subtitle> subtitleList = new ArrayList<Subtitle>();
		public ArrayList<AudioInfo> audioInfoList = new ArrayList<AudioInfo>();
		public boolean iflastPlay;
		public boolean tag;// 标记该文件是否被扫描
		/**
		 * For a subtitle with isInnerSubtitle false, name holds a file path, because
		 * checkOutSubtitle tests it with File.exists. Inner subtitles take name, codec and
		 * language from an s line of the native report.
		 */
		public static class Subtitle implements Serializable {
			public int type = 0;
			public String name = "";
			public String sCodec;
			public String lanuage = "";
			public boolean isSelected = false;//是否选中
			public boolean isInnerSubtitle = true;//字幕是否为内部字幕
		}

		/**
		 * Filled by readAinfo from one a line of the native report, field by field in report
		 * order.
		 */
		public static class AudioInfo implements Serializable {
			public String sampleRate;
			public String bitRate;
			public String soundTrack;
			public String aCodec;
			public String title;
			public String lanuage;
		}
		/**
		 * Static, so every item shares one map; initSubtitleStateMap rebuilds it for one item at a
		 * time and returns this same object each time.
		 */
		public static HashMap<String,Boolean> subtitleStateMap = new HashMap<String, Boolean>();
		/**
		 * Flips the isSelected flag of one subtitle; an index at or beyond the list size is
		 * ignored.
		 */
		public void exchangeSubtitleSelectState(int index){
			if(index < subtitleList.size()){
				Subtitle s = subtitleList.get(index);
				if(s.isSelected == true){
					s.isSelected = false;
				}else{
					s.isSelected = true;
				}
			}
		}
		/**
		 * Returns a new list of subtitle names in list order, or an empty list when the item has
		 * no subtitles.
		 */
		public ArrayList<String> initSubtitleList(){
			ArrayList<String> subtitleNameList = new ArrayList<String>();
			
			if(subtitleList == null || subtitleList.size() <= 0){
				return subtitleNameList;
			}
				for(int i = 0;i < subtitleList.size();i++){
					subtitleNameList.add(i, subtitleList.get(i).name);
				}
			
			return subtitleNameList;
		}
		/**
		 * Names are the keys, so two subtitles with the same name leave one entry holding the
		 * state of the later one. Callers that keep the returned map see it change on the next
		 * call for any item.
		 */
		public HashMap<String,Boolean> initSubtitleStateMap(){
			if(subtitleStateMap != null && subtitleStateMap.size() > 0){
				subtitleStateMap.clear();
			}
			if(subtitleList == null || subtitleList.size() <= 0){
				return subtitleStateMap;
			}
				for(int i = 0;i < subtitleList.size();i++){
					subtitleStateMap.put(subtitleList.get(i).name, subtitleList.get(i).isSelected);
				}
			
			return subtitleStateMap;
		}
		
		public boolean checkSubtitleHasSelect(){
			if(subtitleList == null || subtitleList.size() <= 0){
				return false;
			}
			for(int i = 0;i < subtitleList.size();i++){
				if(subtitleList.get(i).isSelected == true){
					return true;
				}
			}
			return false;
		}
		/**
		 * Marks subtitles selected from the UI language lg and country in three stages: a match on
		 * language tag plus name marker, then the first track whose tag alone fits, then index 0.
		 * Earlier selections are never cleared, so an item that already has one selected skips
		 * stages two and three.
		 */
		public void initSubtitleSelect(String lg,String country){
			if(subtitleList == null || subtitleList.size() <= 0){
				return;
			}
			for(int i = 0;i < subtitleList.size();i++){
				// A Chinese UI prefers chi-tagged tracks whose name carries the simplified marker
				// for CN or the traditional marker for TW and HK; any other language prefers
				// eng-tagged tracks whose name carries the English marker.
				if(lg.contains("zh")){
					if((subtitleList.get(i).lanuage != null && !subtitleList.get(i).lanuage.equals("")) && !subtitleList.get(i).lanuage.contains("un")){
						if(subtitleList.get(i).lanuage.startsWith("chi") && (subtitleList.get(i).name != null && !subtitleList.get(i).name.equals("")) && !subtitleList.get(i).name.toLowerCase().startsWith("un")){
							// Example: lg zh, country CN, tracks [chi named with the traditional
							// marker, chi named with the simplified marker]. Track 0 fails because
							// CN needs the simplified marker, track 1 matches,
							// subtitleSelectedIndex becomes 1 and the loop stops.
							if(subtitleList.get(i).name.contains("中简") && country.equals("CN")){
								this.subtitleSelectedIndex = i;
								subtitleList.get(subtitleSelectedIndex).isSelected = true;
								break;
							}else if(subtitleList.get(i).name.contains("中繁") && (country.equals("TW") || country.equals("HK"))){
								this.subtitleSelectedIndex = i;
								subtitleList.get(subtitleSelectedIndex).isSelected = true;
								break;
							}
						}
					}else{
						// Tracks without a usable language tag are judged by name alone. This
						// branch has no break, so every matching untagged track is marked and
						// subtitleSelectedIndex ends at the last match.
						if((subtitleList.get(i).name != null && !subtitleList.get(i).name.equals("")) && !subtitleList.get(i).name.toLowerCase().startsWith("un") && (subtitleList.get(i).name.contains("chs") || subtitleList.get(i).name.contains("中简") || subtitleList.get(i).name.contains("中繁"))){
							this.subtitleSelectedIndex = i;
							subtitleList.get(subtitleSelectedIndex).isSelected = true;
						}
					}	
				}else{
					if((subtitleList.get(i).lanuage != null && !subtitleList.get(i).lanuage.equals("")) && !subtitleList.get(i).lanuage.contains("un")){
						if(subtitleList.get(i).lanuage.startsWith("eng") && (subtitleList.get(i).name != null && !subtitleList.get(i).name.equals("")) && !subtitleList.get(i).name.toLowerCase().startsWith("un") && subtitleList.get(i).name.contains("英语")){
							this.subtitleSelectedIndex = i;
							subtitleList.get(subtitleSelectedIndex).isSelected = true;
							break;
						}
					}else{
						if((subtitleList.get(i).name != null && !subtitleList.get(i).name.equals("")) && !subtitleList.get(i).name.toLowerCase().startsWith("un") && (subtitleList.get(i).name.contains("eng") || subtitleList.get(i).name.contains("中英") || subtitleList.get(i).name.contains("英语"))){
							this.subtitleSelectedIndex = i;
							subtitleList.get(subtitleSelectedIndex).isSelected = true;
						}
					}
				}
			}
			// Second stage, reached only when the first marked nothing: the first track whose
			// language tag starts with chi (Chinese UI) or eng (any other UI) is chosen.
			if(!checkSubtitleHasSelect()){
				for(int i = 0;i < subtitleList.size();i++){
					if((subtitleList.get(i).lanuage != null && !subtitleList.get(i).lanuage.equals("")) && !subtitleList.get(i).lanuage.contains("un")){
						if(lg.contains("zh")){
							if(subtitleList.get(i).lanuage.startsWith("chi")){
								this.subtitleSelectedIndex = i;
								subtitleList.get(subtitleSelectedIndex).isSelected = true;
								break;
							}
						}else{
							if(subtitleList.get(i).lanuage.startsWith("eng")){
								this.subtitleSelectedIndex = i;
								subtitleList.get(subtitleSelectedIndex).isSelected = true;
								break;
							}
						}
					}	
				}
				// Last resort; the list is non-empty here because of the early return, so index 0
				// always exists.
				if(!checkSubtitleHasSelect()){
					this.subtitleSelectedIndex = 0;
					subtitleList.get(subtitleSelectedIndex).isSelected = true;
				}
			}
		}
		/**
		 * Drops external subtitles whose file no longer exists; inner subtitles are always kept
		 * whatever their name.
		 */
		public void checkOutSubtitle(){

			if(subtitleList == null || subtitleList.size() <= 0){
				return;
			}
			for(int i = 0;i < subtitleList.size();i++){
				Subtitle mSubtitle = subtitleList.get(i);
				String subtitleName = mSubtitle.name;
				File file = new File(subtitleName);
				if(mSubtitle.isInnerSubtitle == false && (file == null || !file.exists())){
					subtitleList.remove(i);
					// Stepping i back after the removal makes the loop test the element that
					// shifted into slot i instead of skipping it.
					i--;
				}
			}
		
		}
	}

	/**
	 * Stored per media path in mediaPlayTimeMap and in the play-list files read by
	 * readMediaTimeMap.
	 */
	public static class TimeItem implements Serializable {
		public long totalTime;
		public long startTime;
	}

	/**
	 * Must be called before any scan or save that reads mContext.
	 */
	public static void init(Context con) {
		mContext = con;

	}

	/**
	 * Runs the native scan on one fixed path and logs the raw report it returns.
	 */
	public static String testScan(){
		Log.v("testScan", "begin test");
		String re = scanMediaFile("/sdcard/1.avi");
		Log.v("testScan",re);
		return re;
	}
	
	/**
	 * Calls the native two-argument scan with a null option.
	 */
	private static String scanMediaFile(String filePath){
		if(Setting.createThumb == true){
			return scanMediaFile(filePath, null);
		}else{
			return scanMediaFile(filePath,null);
		}
	}
	
	
	 /**
	  * The thumbnail file name is the path's String.hashCode followed by
	  * MainActivity.Video_Thumb_Suffixes, so the name depends only on the path string. A moved or
	  * renamed video gets a different name unless renameThumbName moves the file, and two paths
	  * with the same hash share one thumbnail. The two folder levels are created one mkdir at a
	  * time, and mkdir results are not checked.
	  */
	 public static String getThumbPath(String path){
    	    if(thumb_path == null){
    	    	thumb_path = Environment.getExternalStorageDirectory().getPath() + File.separator + ".mobo";
    	    	File f = new File(thumb_path);
    	    	if(!f.exists()){
    	    		f.mkdir();
    	    	}
    		    thumb_path = thumb_path + File.separator + "thumbs";
    	    	f = new File(thumb_path);
    	    	if(!f.exists()){
    	    		f.mkdir();
    	    	}
    	    }
    	    return thumb_path + File.separator + path.hashCode() + MainActivity.Video_Thumb_Suffixes;
     }
	    
	 /**
	  * Moves the thumbnail computed for oldName to the name computed for newName. A missing old
	  * thumbnail is a no-op, and the result of renameTo is ignored.
	  */
	 public static void renameThumbName(String newName, String oldName){
		 try{
			 	String originPath = getThumbPath(oldName);
	    	    File originFile = new File(originPath);
	    	    String currentPath = getThumbPath(newName);
	    	    File currentFile = new File(currentPath);
	    	    if(originFile.exists()){
	    	    	originFile.renameTo(currentFile);
	    	    }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	 
	/**
	 * Builds a new item for path and fills it from the native report in one call; unlike getItem
	 * it applies no size filter. Returns null for a null or missing path, and when nothing lies
	 * between the last slash and the last dot.
	 */
	public static MediaItem getAllInfoToItem(String path){
		if(path == null){
			return null;
		}
		int start = 0;
		int end = 0;
		File file = new File(path);
		if (file == null || !file.exists()) {
			return null;
		}
		MediaItem currentItem = new MediaItem();
		currentItem.filefullpath = path;
		currentItem.fileSize = file.length();
		currentItem.lastModifyTime  = file.lastModified();
		System.out.println("currentPath=" + path);
		// Example: /x/movie.mkv gives start 3 and end 8, so fileName is movie. /x/.mkv gives start
		// 3 and end 3 and returns null, and so does /a.b/file, whose last dot (2) comes before its
		// last slash (4).
		start = path.lastIndexOf("/") + 1;
		end = path.lastIndexOf(".");
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = path.length() - 1;
		}
		if (start >= end) {
			return null;
		}
		
		currentItem.name = file.getName();
		try{
			currentItem.fileName=path.substring(start,end);
 		}catch (Exception e) {
 			currentItem.fileName="";
 		}
		if(currentItem != null){
			String re = scanMediaFile(path);
			// An empty report still returns the item, holding only the file attributes set above.
			if(re == null || re.equals("")){
								
			}else{
				// The report is newline-separated. Each line's first character picks its kind (v
				// video, a audio track, s subtitle, l container), and its fields are split on ';'
				// with field 0 holding that tag.
				String[] array = re.split("\n");
				if(array == null){
					
				}else{				
					
					int aCount = 0;
					int sCount = 0;
					for(int i = 0;i < array.length;i++){
						String line = array[i];
						if(line.startsWith("a")){
							aCount++;
						}else if(line.startsWith("s")){
							sCount++;
						}
					}
					for(int i = 0;i < array.length;i++){
						String line = array[i];
						if(line.startsWith("v")){
							readVinfo(line,currentItem);
						}else if(line.startsWith("a")){
							if(currentItem.audioInfoList.size() < aCount){
								readAinfo(line,currentItem);
							}
						}else if(line.startsWith("s")){
							// hasSubTitle is set for every s line, even one that adds no entry
							// because the cap is already reached.
							currentItem.hasSubTitle = true;
							if(currentItem.subtitleList.size() < sCount){
								readInnerSubtitle(line, currentItem);
							}
						}else if(line.startsWith("l")){
							readLinfo(line, currentItem);
						}
					}
					return currentItem;
				}
			}
			
		}
		return currentItem;
	}
	
	/**
	 * Attributes-only item used by the folder walk; it runs no native scan. With Global.scanFilter
	 * on, a file under limit bytes returns null before any other field is set.
	 */
	public static MediaItem getItem(String path) {
		
		if(path == null){
			return null;
		}
		int start = 0;
		int end = 0;
		File file = new File(path);
		if (file == null || !file.exists()) {
			return null;
		}
		MediaItem currentItem = new MediaItem();
		currentItem.filefullpath = path;
		currentItem.fileSize = file.length();
		if(Global.scanFilter == true){
			if(currentItem.fileSize < limit){return null;}
		}else{
			
		}
		currentItem.lastModifyTime  = file.lastModified();
		System.out.println("currentPath=" + path);
		start = path.lastIndexOf("/") + 1;
		end = path.lastIndexOf(".");
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = path.length() - 1;
		}
		if (start >= end) {
			return null;
		}
		
		currentItem.name = file.getName();
		try{
			currentItem.fileName=path.substring(start,end);
  		}catch (Exception e) {
 			currentItem.fileName="";
 		}
		
		return currentItem;
	}
	
	/**
	 * Fills an existing item in place. Audio and subtitle lists only grow while they are shorter
	 * than the count of their lines in this report, so a second call on an item that already holds
	 * that many tracks adds nothing, while video and container fields are overwritten each time.
	 */
	private static void addMoreInfoToItem(MediaItem currentItem){

		if(currentItem == null || currentItem.filefullpath == null){
			return;
		}
		String path = currentItem.filefullpath;
		String re = scanMediaFile(path);
		if(re == null || re.equals("")){
			return;
		}else{
			String[] array = re.split("\n");
			if(array == null){
				return;
			}else{				
				int aCount = 0;
				int sCount = 0;
				for(int i = 0;i < array.length;i++){
					String line = array[i];
					if(line.startsWith("a")){
						aCount++;
					}else if(line.startsWith("s")){
						sCount++;
					}
				}
				for(int i = 0;i < array.length;i++){
					String line = array[i];
					if(line.startsWith("v")){
						readVinfo(line,currentItem);
					}else if(line.startsWith("a")){
						if(currentItem.audioInfoList.size() < aCount){
							readAinfo(line,currentItem);
						}
					}else if(line.startsWith("s")){
						currentItem.hasSubTitle = true;
						if(currentItem.subtitleList.size() < sCount){
							readInnerSubtitle(line, currentItem);
						}
					}else if(line.startsWith("l")){
						readLinfo(line, currentItem);
					}
				}
				return;
			}
		}
	
	}

	/**
	 * Line layout is s;codec;name;language. Example: s;subrip;English;eng sets sCodec subrip, name
	 * English and lanuage eng. Missing trailing fields keep their defaults, and a line with no ';'
	 * still adds an empty entry so the list length follows the line count.
	 */
	private static void readInnerSubtitle(String subtitle, MediaItem currentItem) {
		if(subtitle == null || "".equals(subtitle)){
			return;
		}
		MediaItem.Subtitle bp = new MediaItem.Subtitle();
		bp.isInnerSubtitle = true;
		String[] array = subtitle.split(";");
		if(array == null || array.length < 2){
			currentItem.subtitleList.add(bp);
			return;
		}
		for(int i = 1;i < array.length;i++){
			if(i == 1 && array[i] != null){
				bp.sCodec = array[i] + "";
			}
			if(i == 2 && array[i] != null){
				bp.name = array[i] + "";
			}
			if(i == 3 && array[i] != null){
				bp.lanuage = array[i] + "";
			}			
		}
		currentItem.subtitleList.add(bp);
	}

	/**
	 * Line layout is a;sampleRate;soundTrack;bitRate;codec;title;language, so soundTrack comes
	 * before bitRate. Example: a;48000;2;192000;aac;Main;eng. A line with no ';' adds an empty
	 * AudioInfo.
	 */
	private static void readAinfo(String line, MediaItem currentItem) {
		MediaItem.AudioInfo bp;
		if(line != null){
			bp = new MediaItem.AudioInfo();
			String[] array = line.split(";");
			if(array == null || array.length < 2){
				currentItem.audioInfoList.add(bp);
				return;
			}
			for(int i = 1;i < array.length;i++){
				if(i == 1 && array[i] != null){
					bp.sampleRate = array[i] + "";
				}
				if(i == 2 && array[i] != null){
					bp.soundTrack = array[i] + "";
				}
				if(i == 3 && array[i] != null){
					bp.bitRate = array[i] + "";
				}
				if(i == 4 && array[i] != null){
					bp.aCodec = array[i] + "";
				}
				if(i == 5 && array[i] != null){
					bp.title = array[i] + "";
				}			
				if(i == 6 && array[i] != null){
					bp.lanuage = array[i] + "";
				}
			}
			currentItem.audioInfoList.add(bp);
		}
		
	}
 
	/**
	 * Line layout is l;format;...;duration: field 1 becomes fileFormat, field 2 is not read, and a
	 * non-empty field 3 is parsed into videoFullTime. Example: l;matroska;x;5400000 gives
	 * fileFormat matroska and videoFullTime 5400000.
	 */
	private static void readLinfo(String line, MediaItem currentItem) {
		if(line != null){
			String[] array = line.split(";");
			if(array == null || array.length < 2){
				return;
			}
			for(int i = 1;i < array.length;i++){
				if(i == 1 && array[i] != null){
					currentItem.fileFormat = array[i] + "";
				}
				if(i == 3 && array[i] != null && !array[i].equals("")){
					currentItem.videoFullTime = Global.parseLong(array[i]);
				}			
			}
		}
		
	}
	
	/**
	 * Line layout is v;codec;width;height;maxBitrate;profile. resolution is width x height, and
	 * isHD is true when the height is at least 720 or above Global.screenHeight.
	 */
	private static void readVinfo(String line,MediaItem currentItem) {
		if(line != null){
			// empty fields are kept: an empty height is still array[3]
			String[] array = line.split(";", -1);
			if(array == null || array.length < 2){
				return;
			}
			for(int i = 1;i < array.length;i++){
				if(i == 1 && array[i] != null){
					currentItem.videoCodec = array[i] + "";
				}
				if(i == 2 && array[i] != null){
					if(array[3] != null){
						currentItem.resolution = array[2] + "x" + array[3];
						if(array[3] == null || array[3].equals("")){
							currentItem.isHD = false;
						}else{
							// Example: v;h264;1280;720;4000;100 gives resolution 1280x720 and isHD
							// true. A height of 576 on a screen with screenHeight 480 is also HD,
							// while an empty height gives resolution 1280x and isHD false.
							if(Global.parseInt(array[3]) >= 720){
								currentItem.isHD = true;
							}else if(Global.parseInt(array[3]) > Global.screenHeight){
								currentItem.isHD = true;
							}else{
								currentItem.isHD = false;
							}
						}
					}
				}
				if(i == 4 && array[i] != null){
					currentItem.maxBitrate = array[i] + "";
				}
				if(i == 5 && array[i] != null && !array[i].equals("")){
					currentItem.videoProfile = Global.parseInt(array[i]);
				}
		  }
		}
		
	}

	public static void createThumbImg() {
	}

	/**
	 * Full rescan of the folders in mediaPath, run synchronously on the calling thread. The order
	 * is: reset counters and tags; walk each folder, dropping folders that no longer exist; save
	 * mediaPath; report MSGID_SCAN_FINISH; run the native scan for items lacking info; drop stale
	 * items; report MSGID_FINISH with the added and deleted counts. ThumbCreateActivity.isWorking
	 * is cleared on every exit path.
	 */
	public static void findAllMediaFile(Context con) {

		if (mediaPath == null) {
			sendMsg(ThumbCreateActivity.MSGID_FINISH, null, addfile_count, delfile_count);
			ThumbCreateActivity.isWorking = false;
			return;
		}else{
			delfile_count = 0;
			addfile_count = 0;
			existedFileMap = new HashMap<String, String>();
			// Every item starts the pass untagged; genMediaItem re-tags those still found, and
			// clearOldMediaFile removes the rest at the end.
			if (mediaHashMap == null) {
				mediaHashMap = new HashMap<String, MediaItem>();
			} else {
				try {
					Iterator<Map.Entry<String, MediaItem>> iter = mediaHashMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, MediaItem> entry = iter.next();
						String key_path = entry.getKey();
						MediaItem val_item = entry.getValue();
						val_item.tag = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			List<String> mediaFileList = new ArrayList<String>();
			Iterator<Map.Entry<String, Boolean>> iter=mediaPath.entrySet().iterator();
			
			while (iter.hasNext()) {
				if(Is_Run == true){
					Map.Entry<String, Boolean> entry = iter.next();
					String tempPath = entry.getKey();
					if(tempPath != null){
						File tempFile = new File(tempPath);
						if(tempFile != null && tempFile.exists()){
							getMediaFileList1(tempPath,tempFile, mediaFileList);
						}else{
							// Removing through the iterator is the only way to drop an entry
							// during this loop without a ConcurrentModificationException.
							iter.remove();
						}
					}
				}else{
					break;
				}
			}
			
			// Saves mediaPath right after the walk, so folders removed above stay removed even if
			// the scan stops later.
			seliFilelist(mContext);//将所有的路径存入列表
			
			// Stopping here or after getVideoInfo skips clearOldMediaFile, so items that were not
			// re-tagged stay in the library until a pass completes.
			if(Is_Run == false){
				mediaFileList.clear();
				sendMsg(ThumbCreateActivity.MSGID_CLEAR, null, addfile_count, delfile_count);
				ThumbCreateActivity.isWorking = false;
				return;
			}
			sendMsg(ThumbCreateActivity.MSGID_SCAN_FINISH, null, addfile_count, delfile_count);
			
			getVideoInfo(mediaFileList, con);
			
			if(Is_Run == false){
				sendMsg(ThumbCreateActivity.MSGID_CLEAR, null, addfile_count, delfile_count);
				ThumbCreateActivity.isWorking = false;
				return;
			}
			clearOldMediaFile();
			sendMsg(ThumbCreateActivity.MSGID_FINISH, null, addfile_count, delfile_count);
			ThumbCreateActivity.isWorking = false;
		
		}
	}

	/**
	 * For each found path already in mediaHashMap, runs the native scan on the items that have
	 * neither a resolution nor a duration. Items are looked up by the exact path string, so one
	 * stored under the /mnt-toggled form is not reached here.
	 */
	private static void getVideoInfo(List<String> list, Context con) {
		if(mediaHashMap == null || list == null){
			return;
		}
		
		for(int i = 0;i < list.size();i++){
			String tempPath = list.get(i);
			if(tempPath != null && mediaHashMap != null && mediaHashMap.containsKey(tempPath)){
				MediaItem tempItem = mediaHashMap.get(tempPath);
				if(tempItem != null){
					// items that already have media info are skipped
					if(tempItem.resolution != null || tempItem.videoFullTime > 0){
						continue;
					}
					// Bracketing the scan with excludedMap writes means each native scan costs two
					// full saves of that map.
					excludedMap.put(tempPath, tempPath);
	            	writeExcludeMap(con);
	            	addMoreInfoToItem(tempItem);
	            	excludedMap.remove(tempPath);
	            	writeExcludeMap(con);
				}
				// Items skipped by the continue above send no message. arg1 is the position in
				// list and arg2 its size, so the fourth of ten paths reports 3 and 10.
				sendMsg(ThumbCreateActivity.MSGID_CHANGE_THUMB, tempItem, i, list.size());
			}
		}
	}

	/**
	 * Removes items left untagged by this pass or whose file is gone, counts them in delfile_count
	 * and saves the library. Keys are collected first and removed after the loop so the entry
	 * iterator is never invalidated; nothing is saved when the map is empty.
	 */
	public static void clearOldMediaFile() {
		if (mediaHashMap != null && mediaHashMap.size() != 0) {
			
			try {
				Iterator<Map.Entry<String, MediaItem>> iter = mediaHashMap.entrySet().iterator();
				ArrayList<String> oldList = new ArrayList<String>();
				while (iter.hasNext()) {
					Map.Entry<String, MediaItem> entry = iter.next();
					String key_path = entry.getKey();
					MediaItem val_item = entry.getValue();
					File f = new File(key_path);
					if (val_item.tag && f != null && f.exists()) {
						continue;
					} else {
						oldList.add(key_path);
						delfile_count++;
					}
				}
				for (int i = 0; i < oldList.size(); i++) {
					mediaHashMap.remove(oldList.get(i));
				}
				seliMediaList(mContext);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * arg1 and arg2 carry the two counts: added and deleted files for the scan messages, or index
	 * and total for MSGID_CHANGE_THUMB.
	 */
	private static void sendMsg(int code, Object obj, int count, int total) {
		Message msg = new Message();
		msg.what = code;
		msg.arg1 = count;
		msg.arg2 = total;
		msg.obj = obj;
		if (createThumbHandler != null) {
			createThumbHandler.sendMessage(msg);
		}
	}
	
	private static void getMediaFileList(File dir, List<String> videoList) {
			if(dir == null || !dir.exists() || videoList == null){				
				return;
			}
			if(dir.isFile()){		
				videoList.add(dir.getPath());
				return;
			}else{
			    String path = dir.getPath();
                if(path.contains("/MobileQQ/diskcache") || path.contains("/MobileQQ/head")){
            	   return;
                }
                if(encryptMap.containsKey(path)){
                	return;
                }else{
                	if(hasBeenEncypted(path)){
                		return;
                	}else{
                		
                	}
                }
			}
			
			File[] videoDirList = dir.listFiles();
			if (videoDirList != null) {
				for (File child : videoDirList) {
					if (child.isDirectory() && child.canRead() && !child.isHidden() && !child.getName().startsWith(".")) {
						getMediaFileList(child, videoList);
					} else {
						if(Global.scanFilter == true){
							if(child.length() > limit){//大于1m
								if (child.isFile()) {
									if (checkIsMedia(child) && !excludedMap.containsKey(child.getAbsolutePath())) {
										videoList.add(child.getPath());				
									}
								}
							}
						}else{
							if (child.isFile()) {
								if (checkIsMedia(child) && !excludedMap.containsKey(child.getAbsolutePath())) {
									videoList.add(child.getPath());				
								}
							}
						}
					}
				}
			}
	}
	
	/**
	 * Depth-first walk that lists each media file and registers it with genMediaItem under
	 * scanPath, the mediaPath folder the walk started from. Readable, visible directories whose
	 * name does not start with a dot are descended; the two excluded cache folders and anything
	 * under an encrypted path end the walk for that branch.
	 */
	private static void getMediaFileList1(String scanPath,File dir, List<String> videoList) {
			if(dir == null || !dir.exists() || videoList == null){				
				return;
			}
			
			// A file passed directly as dir is taken when it is media and, with scanFilter on,
			// larger than limit; unlike the children below, it is not checked against excludedMap.
			if(dir.isFile() && (Global.scanFilter==true && dir.length()>limit || Global.scanFilter==false ) && checkIsMedia(dir)){	
				videoList.add(dir.getPath());
				genMediaItem(dir.getPath(),scanPath);
				return;
			}else{
			    String path = dir.getPath();
                if(path.contains("/MobileQQ/diskcache") || path.contains("/MobileQQ/head")){
            	   return;
                }
                if(encryptMap.containsKey(path)){
                	return;
                }else{
                	if(hasBeenEncypted(path)){
                		return;
                	}else{
                		
                	}
                }
			}
			
			File[] videoDirList = dir.listFiles();
			if (videoDirList != null) {		
				for (File child : videoDirList) {
					if (child.isDirectory() && child.canRead() && !child.isHidden() && !child.getName().startsWith(".")) {
						getMediaFileList1(scanPath,child, videoList);
					} else {
						if(Global.scanFilter == true){
							// Children must be strictly larger than limit while getItem rejects
							// only smaller files, so a file of exactly 1048576 bytes is not listed
							// while the filter is on.
							if(child.length() > limit){//大于1m
								if (child.isFile()) {
									if (checkIsMedia(child) && !excludedMap.containsKey(child.getAbsolutePath())) {
										videoList.add(child.getPath());
										genMediaItem(child.getPath(),scanPath);	
									}
								}
							}
						}else{
							if (child.isFile()) {
								if (checkIsMedia(child) && !excludedMap.containsKey(child.getAbsolutePath())) {
									videoList.add(child.getPath());
									genMediaItem(child.getPath(),scanPath);
								}
							}
						}
					}
				}
			}
	}
	
	/**
	 * Runs only while audioFormatMap is empty. If init has not run, the resource array cannot be
	 * loaded, the map stays empty and the next music check tries again.
	 */
	public static void initAudioFormatMap(){
		if(extAudioFormat == null && mContext != null){
			extAudioFormat = mContext.getResources().getStringArray(R.array.ext_audio_format);
		}
		if(audioFormatMap != null && audioFormatMap.size() != 0){
			
		}else if (extAudioFormat != null) {
			for(int i = 0;i < extAudioFormat.length;i++){
				audioFormatMap.put(extAudioFormat[i], true);
			}
		}
	}
	
	/**
	 * Takes Global.typeList when it is set, leaving out entries for which
	 * MediaChecker.getMediaProcess returns 1, and otherwise all of fileEndings. It only runs while
	 * formatMap is empty, so a later change to Global.typeList has no effect until formatMap is
	 * cleared.
	 */
	public static void initFormatMap() {
		
		if(formatMap != null && formatMap.size() != 0){
			
		}else{
			if(Global.typeList == null){
			
				for (int i = 0; i < fileEndings.length; i++) {
					formatMap.put(fileEndings[i].toLowerCase(), true);
				}
			}else{
				for (int i = 0; i < Global.typeList.length; i++) {
					int type = MediaChecker.getMediaProcess(Global.typeList[i]);
					if (type == 1) {

					} else {
						formatMap.put(Global.typeList[i].toLowerCase(), true);
					}
				}
			}
		}
	}
	
	/**
	 * Prepares a pass started outside findAllMediaFile: resets the counters and the duplicate
	 * filter, loads both format maps, makes sure mediaPath and mediaHashMap exist and untags every
	 * item.
	 */
	public static void initMediaContainer() {
	
		delfile_count = 0;
		addfile_count = 0;
		existedFileMap = new HashMap<String, String>();
		initAudioFormatMap();
		initFormatMap();
		if (mediaPath == null) {
			mediaPath = new HashMap<String, Boolean>();
		}
		if (mediaHashMap == null) {
			mediaHashMap = new HashMap<String, MediaItem>();
		} else {
			try {
				Iterator<Map.Entry<String, MediaItem>> iter = mediaHashMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, MediaItem> entry = iter.next();
					String key_path = entry.getKey();
					MediaItem val_item = entry.getValue();
					val_item.tag = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * 添加扫描文件路径
	 * @param filePath
	 */
	public static void addMediaPath(String filePath){
		// A folder is added only if it directly holds a media file, is not listed yet, does not
		// match a listed folder through compareDirectory and is not under an encrypted path.
		if(containsVideoFile(filePath) && !mediaPath.containsKey(filePath) && !compareDirectory(new File(filePath)) && !hasBeenEncypted(filePath)){
    		mediaPath.put(filePath, true);
    	}
	}
	
	/**
	 * Single-path form of the fill step in getVideoInfo, with the same excludedMap bracketing; an
	 * item that already has a resolution or a duration is left as it is.
	 */
	public static void addMoreInfoToMediaItem(String tempPath,Context c){
		if(tempPath != null && mediaHashMap != null && mediaHashMap.containsKey(tempPath)){
			MediaItem tempItem = mediaHashMap.get(tempPath);
			if(tempItem != null && tempItem.resolution == null && tempItem.videoFullTime <= 0){
				excludedMap.put(tempPath, tempPath);
            	writeExcludeMap(c);
            	addMoreInfoToItem(tempItem);
            	excludedMap.remove(tempPath);
            	writeExcludeMap(c);
			}
		}
	}
	
	/**
	 * Registers one found file. The path is also tried with /mnt removed or prepended, so
	 * /mnt/sdcard/a.mp4 and /sdcard/a.mp4 count as the same entry; String.replace removes every
	 * /mnt in the path, not just a leading one.
	 */
	public static void genMediaItem(String filePath,String scanFolderPath){
		
		File child = new File(filePath);
		String filePath2 = null;
		if (filePath.contains("/mnt")) {
			filePath2 = filePath.replace("/mnt", "");
		} else {
			filePath2 = "/mnt" + filePath;
		}
		// New file: the duplicate key joins size, name without extension, modify time and scan
		// folder, so 5000000, movie, 123 and /sdcard/Movies give 5000000movie123/sdcard/Movies.
		// Only the first file with a given key in a pass is added.
		if (mediaHashMap == null || (mediaHashMap != null&&!mediaHashMap.containsKey(filePath) && !mediaHashMap.containsKey(filePath2))) {
			MediaItem item = MediaLibrary.getItem(filePath);
			if (item != null) {
				String key = item.fileSize + item.fileName + item.lastModifyTime + scanFolderPath;
				Log.e("MoboPlayer", key);
				if (!existedFileMap.containsKey(key)) {
					existedFileMap.put(key, null);
					addfile_count++;
					item.tag =true;
					item.scanFolderPathList.put(scanFolderPath, null);
					if(mediaHashMap != null)
					{mediaHashMap.put(child.getPath(), item);}
					newMediaHashMap.put(child.getPath(), item);
				}
			} 
			
		} else {
			MediaItem item= null;
			// Known file: with scanFilter on, an item under limit bytes is removed from the map
			// under its filefullpath, and it gets no tag below.
			if(mediaHashMap.containsKey(filePath)){
				item = mediaHashMap.get(filePath);	
				if(Global.scanFilter == true){
					if(item.fileSize < limit){
						mediaHashMap.remove(item.filefullpath);
					}
				}
			}else{
				item = mediaHashMap.get(filePath2);
				if(Global.scanFilter == true){
					if(item.fileSize < limit){
						mediaHashMap.remove(item.filefullpath);
					}
				}
			}
		
			// Prunes external subtitles that have disappeared before the item is kept.
			if(item.subtitleList != null && item.subtitleList.size() > 0){
				item.checkOutSubtitle();
			}
			// The tag is set only when size and modify time still match the file. A changed file
			// stays untagged, clearOldMediaFile drops it, and the next pass adds it as new.
			if (item.fileSize == child.length() && item.lastModifyTime == child.lastModified()) {
				if((Global.scanFilter == true && item.fileSize >= limit) || Global.scanFilter == false){
					item.tag = true;
					String key = item.fileSize + item.fileName + item.lastModifyTime + scanFolderPath;
					Log.e("MoboPlayer", key);
					if (!existedFileMap.containsKey(key)) {
						existedFileMap.put(key, null);
						item.scanFolderPathList.put(scanFolderPath, null);
					}	
				}
			}
		
		}	
	}
	
	/**
	 * List form that starts its own pass: it resets the counters and the duplicate filter, keys
	 * duplicates by full path instead of scan folder and records no scanFolderPathList entry.
	 */
	public static void genMediaItem(List<String> list) {
		if (list != null) {
			delfile_count = 0;
			addfile_count = 0;
			existedFileMap = new HashMap<String, String>();
			
			for (int i = 0; i < list.size(); i++) {
				File child = new File(list.get(i));
				String filePath = list.get(i);
				String filePath2 = null;
				if (filePath.contains("/mnt")) {
					filePath2 = filePath.replace("/mnt", "");
				} else {
					filePath2 = "/mnt" + filePath;
				}
				if (mediaHashMap == null || (mediaHashMap != null&&!mediaHashMap.containsKey(filePath) && !mediaHashMap.containsKey(filePath2))) {
					MediaItem item = MediaLibrary.getItem(list.get(i));
					if (item != null) {
						String key = item.fileSize + item.fileName + item.lastModifyTime + item.filefullpath;
						Log.e("MoboPlayer", key);
						if (!existedFileMap.containsKey(key)) {
							existedFileMap.put(key, null);
							addfile_count++;
							item.tag =true;
							if(mediaHashMap != null)
							{mediaHashMap.put(child.getPath(), item);}
							newMediaHashMap.put(child.getPath(), item);
						}
					} 
					
				} else {
					MediaItem item= null;
					if(mediaHashMap.containsKey(filePath)){
						item = mediaHashMap.get(filePath);					
					}else{
						item = mediaHashMap.get(filePath2);
					}
					// A known file is re-tagged only while size and modify time match, just as in
					// the single-path form.
					if (item.fileSize == child.length() && item.lastModifyTime == child.lastModified()) {
						item.tag = true;
						existedFileMap.put(item.fileSize + item.fileName + item.lastModifyTime + item.filefullpath, null);
					}
				
				}
			}
		}
	}

	public static boolean checkIsMedia(File f) {
		if (f != null) {
			try {
				 String name=f.getName();
						// With no dot, lastIndexOf gives -1 and end becomes 0, so the whole name
						// is taken as the extension: a file named mp4 counts as media, while a
						// name ending in a dot gives an empty extension.
						int end = name.lastIndexOf(".") + 1;
						if (end < 0) {
							end = name.length() - 1;
						}
						String ending = name.substring(end);
						if(formatMap == null || formatMap.size() == 0){
							initFormatMap();
						}
						if (formatMap.containsKey(ending.toLowerCase())) {
							return true;
						} else {
							return false;
						}
			} catch (Exception e) {

			}
		}
		return false;
	}
	
	public static boolean checkIsMedia(String path) {
		if(path == null || "".equals(path)){
			return false;
		}
				try {
					// The dot is searched in the whole path, so for /a.b/file the extension taken
					// is b/file, which matches no entry.
					int end = path.lastIndexOf(".") + 1;
							if (end < 0) {
								end = path.length() - 1;
							}
							String ending = path.substring(end);
							if(formatMap == null || formatMap.size() == 0){
								initFormatMap();
							}
							if (formatMap.containsKey(ending.toLowerCase())) {
								return true;
							} else {
								return false;
							}
				} catch (Exception e) {

				}
			
		return false;
	}
	
	/**
	 * Same extension rule as checkIsMedia on a path, looked up in audioFormatMap, which is loaded
	 * on first use.
	 */
	public static boolean checkIsMusic(String path) {
		if(path == null || "".equals(path)){
			return false;
		}
				try {
					int end = path.lastIndexOf(".") + 1;
							if (end < 0) {
								end = path.length() - 1;
							}
							String  ending = path.substring(end);
							if(audioFormatMap == null || audioFormatMap.size() == 0){
								initAudioFormatMap();
							}
							if (audioFormatMap.containsKey(ending.toLowerCase())) {
								return true;
							} else {
								return false;
							}
				} catch (Exception e) {

				}
			
		return false;
	}
	/**
	 * Takes a bare extension such as MP3 and lower-cases it before the lookup.
	 */
	public static boolean checkIsMusicByFormat(String format) {
		if(format == null || "".equals(format)){
			return false;
		}
		if(audioFormatMap == null || audioFormatMap.size() == 0){
			initAudioFormatMap();
		}	
		if (audioFormatMap.containsKey(format.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Returns the cached MediaStore thumbnail, or null on a miss. A miss starts a LocalImageThread
	 * that fills the cache, so the caller only gets the bitmap on a later call, and each miss
	 * starts a new thread even for a path already being looked up. The content resolver is taken
	 * from con once and reused.
	 */
	public static Bitmap getThumbPathFromLocal(String path , Context con){
    	Bitmap tempBitmap = thumbnailMap.get(path);
    	if(tempBitmap == null){
    		if(mContentResolver == null){
        		mContentResolver = con.getContentResolver();
        	}
        	   if(Build.VERSION.SDK_INT>4){
        		   LocalImageThread limt = new LocalImageThread(path);
    	           limt.start();
       }
    	}
    	return tempBitmap;
    } 
    
    /**
     * Looks up the video's MediaStore _ID by its DATA path and stores the micro thumbnail under
     * that path; a path MediaStore does not know leaves the cache unchanged.
     */
    static class LocalImageThread extends Thread{

    	String path = null;
    	
    	public LocalImageThread(String path2){
    		this.path = path2;
    	}
    	
		@Override
		public void run() {
			Cursor cursor = null;
			try{
	            cursor= mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
	            if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long id = Global.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    Bitmap tempBitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    thumbnailMap.put(path, tempBitmap);
                }
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
    }
    
    public static String getPathByUri(String uriStr,Context con){

    	String thumbFullPath = null;
    	String str = uriStr;
     	if(str != null && str.startsWith("content://")){
     		int index = str.lastIndexOf("/");
     		String videoId = str.substring(index + 1);
     		if(videoId != null){
     			long vid = 0l;
     			try{
     				vid = Global.parseLong(videoId);
     			}catch(Exception e){
     				e.printStackTrace();
     			}
             		if(vid > 0){
	        			ContentResolver cr = con.getContentResolver();
	        			Cursor cursor = null;
	        			try{
	        				cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media._ID + "=?", new String[]{videoId}, null);
	        	          	        				
	                        if (cursor != null && cursor.getCount() > 0) {
	                            cursor.moveToFirst();
								String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	                            if(path != null){
	                            	thumbFullPath = path;
	                            }
	                        }
			            }catch(Exception e){
			            	e.printStackTrace();
			            } finally {
			            	if(cursor != null){
			            		cursor.close();
			            	}
	        	        }
             		}
     		}

    		
    	}
    	
    	return thumbFullPath;
    }
	
	/**
	 * scanAll tests this flag at every directory and nothing here resets it, so a caller must pass
	 * false before starting another scanAll.
	 */
	public static void cancelScanAll(boolean is){
		isCancelled = is;
	}
	
	public static boolean isScanAllCancelled(){
		return isCancelled;
	}
	
	/**
	 * 扫所有文件存储器上的文件
	 * @param file
	 */
	public static void scanAll(File file){
		// Depth-first over every directory below file, adding each folder that passes the same
		// four checks as addMediaPath. Hidden directories are walked too, and recursion depth
		// equals directory depth.
		if(isCancelled){
    		return;
    	}
    	if(file == null || !file.exists() || !file.isDirectory()){
    		return;
    	}
    	String filePath = file.getPath();
    	if(containsVideoFile(filePath) && !mediaPath.containsKey(filePath) && !compareDirectory(file) && !hasBeenEncypted(filePath)){
    		mediaPath.put(filePath, true);
    	}
    	File[] childrenFiles = file.listFiles();
    	if(childrenFiles != null){
    		for(int i = 0;i < childrenFiles.length;i++){
    			scanAll(childrenFiles[i]);
    		}
    	}
	}
	
	
	/**
	 * Uses MediaStore instead of walking storage: each video row's parent folder is added unless
	 * already listed, matched by compareDirectory or encrypted. There is no containsVideoFile
	 * check, so a folder whose videos have an extension outside formatMap is still added. A null
	 * cursor throws inside the try and is caught.
	 */
	public static void quickScanMediaInfo(){

			String[] videoColumns = { MediaStore.Video.Media.DATA};
			ContentResolver mContentResolver = mContext.getContentResolver();
			
			Cursor cursor = null;
			
			try {
				cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null,null);			

				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
					File f = new File(path);
					if(!mediaPath.containsKey(f.getParent()) && !compareDirectory(f.getParentFile()) && !hasBeenEncypted(f.getParent())){
						mediaPath.put(f.getParent(), true);
					}
				}
			
			} catch (Exception e) {			
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		
	}
	
	/**
	 * 智能遍历
	 * @param file
	 */
	public static void scanIntelligent(File file, Context con){
    	// Checks file itself and only its direct subfolders, one level deep, under the same
    	// listing checks as addMediaPath.
    	if(file == null || !file.exists() || !file.isDirectory()){
    		return;
    	}
    	String filePath = file.getPath();
    	if(containsVideoFile(filePath) && !mediaPath.containsKey(filePath) && !compareDirectory(file) && !hasBeenEncypted(filePath)){
    		mediaPath.put(filePath, true);
    	}
    	File[] childrenFiles = file.listFiles();
    	if(childrenFiles != null){
    		for(int i = 0;i < childrenFiles.length;i++){
    			File tempFile = childrenFiles[i];
    			if(tempFile.isDirectory()){
    				String tempPath = tempFile.getPath();
    				if((containsVideoFile(tempPath) || (containsKeyWords(tempPath, con) && containsVideoFile(tempPath))) && !mediaPath.containsKey(tempPath) && !compareDirectory(tempFile) && !hasBeenEncypted(tempPath)){
    					mediaPath.put(tempPath, true);
    				}
    			}
    		}
    	}
    
	}
	
	private static boolean containsKeyWords(String path,Context con){
		if(path == null || "".equals(path)){
    		return false;
    	}
    	if(keyWordsOfVideoFold == null || keyWordsOfVideoFold.length == 0){
    		Resources mResources = con.getResources();
    		keyWordsOfVideoFold = new String[]{
    				mResources.getString(R.string.key_words_dian_shi_ju),
    				mResources.getString(R.string.key_words_dian_ying),
    				mResources.getString(R.string.key_words_film),
    				mResources.getString(R.string.key_words_movie),
    				mResources.getString(R.string.key_words_mtv),
    				mResources.getString(R.string.key_words_video)
    				};
    	}
    	// The path is lower-cased before the substring match against each keyword.
    	String tempPath = path.toLowerCase();
    	for(int i = 0;i < keyWordsOfVideoFold.length;i++){
    		if(tempPath.contains(keyWordsOfVideoFold[i])){
    			return true;
    		}
    	}
    	return false;		
	}
	
	/**
	 * 是否包含音视频
	 * @param filePath
	 * @return
	 */
	public static boolean containsVideoFile(String filePath){
		// Looks only at direct children, so a folder whose media files all sit in subfolders
		// returns false.
		if(filePath == null || "".equals(filePath)){
    		return false;
    	}
    	File file = new File(filePath);
    	if(file == null || !file.exists() || !file.isDirectory()){
    		return false;
    	}
    	File[] childFiles = file.listFiles();
    	if(childFiles == null){
    		return false;
    	}
    	for(int i = 0;i < childFiles.length;i++){
    		File tempFile = childFiles[i];
    		if(tempFile != null && tempFile.isFile() && checkIsMedia(tempFile)){
    			return true;
    		}
    	}
    	return false;
	}
	
    /**
     * Reports whether file looks like a listed folder reached through another path: same
     * lastModified, same total and usable space on its volume, and a different parent. This lets
     * the same folder seen through two mount points, such as /sdcard/Movies and /storage/x/Movies,
     * be listed only once.
     */
    public static boolean compareDirectory(File file){
    	if(mediaPath == null || mediaPath.size() == 0){
    		return false;
    	}
    	if(file == null || !file.exists()){
    		return false;
    	}
    	boolean result = false;
    	String filePath = file.getPath().toLowerCase();
    	Iterator<Map.Entry<String, Boolean>> iter = mediaPath.entrySet().iterator();
    	while(iter.hasNext()){
    		Map.Entry<String, Boolean> entry = iter.next();
    		String tempPath = entry.getKey().toLowerCase();
    		File tempFile = new File(tempPath);
    		// Equal usable space is measured at call time, so the match depends on nothing being
    		// written to either volume between the two reads.
    		if(tempFile.lastModified() == file.lastModified() && getTotalSpace(tempFile) == getTotalSpace(file) && getUsableSpace(tempFile) == getUsableSpace(file) && !file.getParent().equals(tempFile.getParent())){
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Returns -1 for null. API 9 and later use File.getTotalSpace; older versions multiply StatFs
     * block size by block count, with the first factor cast to long so that 4096 × 2000000 =
     * 8192000000 does not overflow int.
     */
    public static long getTotalSpace(File path){
		if (path == null) {
			return -1;
		}		
		long totalSpace = 0;
		if(Build.VERSION.SDK_INT >= 9){
			totalSpace = path.getTotalSpace();
		}else{
			if(!path.exists()){
				return 0;
			}
			StatFs stats = new StatFs(path.getPath());
			totalSpace = (long)stats.getBlockSize()*stats.getBlockCount();
		}
		return totalSpace;
	}
	
    /**
     * Same rules as getTotalSpace, but counts the blocks available to the app.
     */
    public static long getUsableSpace(File path){
		if (path == null) {
			return -1;
		}
		
		long usableSpace = 0;
		
		if(Build.VERSION.SDK_INT >= 9){
			usableSpace = path.getUsableSpace();
		}else{
			if(!path.exists()){
				return 0;
			}
			StatFs stats = new StatFs(path.getPath());
			usableSpace = (long)stats.getBlockSize()*stats.getAvailableBlocks();
		}
		return usableSpace;
	}
    
    /**
     * Substring test: path counts as encrypted if it contains any key, so a key /sdcard/Private
     * also matches /sdcard/Private2/x.
     */
    public static boolean hasBeenEncypted(String path){
    	boolean result = false;
    	Iterator<String> iterator = encryptMap.keySet().iterator();
    	while(iterator.hasNext()){
    		String tempPath = iterator.next();
    		if(path.contains(tempPath)){
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Returns the value of the first key contained in path in HashMap iteration order, which is
     * unspecified, so with nested encrypted folders either password may come back; null when none
     * matches.
     */
    public static String getPassword(String path){
    	String result = null;
    	Iterator<String> iterator = encryptMap.keySet().iterator();
    	while(iterator.hasNext()){
    		String tempPath = iterator.next();
    		if(path.contains(tempPath)){
    			result = encryptMap.get(tempPath);
    			break;
    		}
    	}
    	return result;
    }
    
	/**
	 * Removes the first mediaPath folder whose path contains path or its /mnt-toggled form; only
	 * one entry is removed per call.
	 */
	public static void encyptedFilter(String path){
		String path2 = null;
		if (path.contains("/mnt")) {
			path2 = path.replace("/mnt", "");
		} else {
			path2 = "/mnt" + path;
		}
		if(mediaPath == null || mediaPath.size() <= 0 || path == null){
			return;
		}
		Iterator<Map.Entry<String, Boolean>> iter = mediaPath.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Boolean> entry = iter.next();
			String tempPath = entry.getKey();
			if(tempPath.contains(path)||tempPath.contains(path2)){
				iter.remove();
				break;
			}
		}
	}
	
	/**
	 * Removes the first mediaPath entry that contains file's path, is contained in it, or matches
	 * through compareDirectory with equal length and modify time; only one entry is removed per
	 * call.
	 */
	public static void delete(File file){
		if(mediaPath == null || mediaPath.size() == 0 || file == null || !file.exists()){
			return;
		}
		if(file == null || !file.exists()){
			return;
		}
		Iterator<Map.Entry<String, Boolean>> iter = mediaPath.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Boolean> entry = iter.next();
			String tempPath = entry.getKey();
			String path = file.getPath();
			File f = new File(tempPath);
			if(path.contains(tempPath) || tempPath.contains(path) || (compareDirectory(file) && (f.length()== file.length()) && f.lastModified() == file.lastModified())){
				iter.remove();
				break;
			}
		}
		
	}
    
    /**
     * Writes mediaPath to data/filelist.dat under the app files directory, which readFilePathList
     * reads back. The result is true whenever mediaPath and con are non-null, even if the write
     * failed.
     */
    public static boolean seliFilelist(Context con){
    	if(mediaPath == null || con == null){
    		return false;
    	}
    	ObjectOutputStream out = null;
    	
    	 String path = con.getFilesDir().getPath() + File.separator + "data";
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdirs();
 		}
 		try{
  			 out = new ObjectOutputStream(new FileOutputStream(path + File.separator + "filelist.dat"));
  			out.writeObject(mediaPath);
  			 Log.v("item","write filelist success!");
         }catch(FileNotFoundException e){
         	e.printStackTrace();
         }catch(Exception e ){
         	e.printStackTrace();
         }finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
  		return true;
    }
    
    /**
     * Saves mediaPlayTimeMap to mediatimemap.dat for readMediaTimeMap(Context); returns true
     * whenever the map is non-null, whatever the write did.
     */
    public static boolean seliMediaTimeList(Context con){
    	if(mediaPlayTimeMap == null){
    		return false;
    	}
    	ObjectOutputStream out = null;
    	String path = con.getFilesDir().getPath() + File.separator + "data";
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdirs();
 		}
 		try{
  			 out = new ObjectOutputStream(new FileOutputStream(path + File.separator + "mediatimemap.dat"));
  			out.writeObject(mediaPlayTimeMap);
  			 out.flush();
  			 Log.v("item","write  success!");
         }catch(FileNotFoundException e){
         	e.printStackTrace();
         }catch(Exception e ){
         	e.printStackTrace();
         }finally {
			try {
				if (out != null) {
					out.close();
				}
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
  		return true;
    }
   /**
    * Returns null when the data folder or the file is missing or cannot be read; failures are only
    * logged.
    */
   @SuppressWarnings("unchecked")
   public static HashMap<String, TimeItem> readMediaTimeMap(Context con){
	   HashMap<String, TimeItem> map = null;
	   ObjectInputStream in = null;
	   String path = con.getFilesDir().getPath() + File.separator + "data";
	   File f = new File(path);
	   if(!f.exists()){
		   return null;
	   }
	   
	    try {
	        in = new ObjectInputStream(new FileInputStream(path + File.separator + "mediatimemap.dat"));
	         map = (HashMap<String, TimeItem>)in.readObject();
	         Log.v("item","read  success!");
	         
	    } catch (StreamCorruptedException e) {
	          e.printStackTrace();
	    } catch (FileNotFoundException e) {
	          e.printStackTrace();
	    } catch (Exception e ){   
	    	 e.printStackTrace();
	    } finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return map;
   }
   
   /**
    * 将媒体列表存入文件
    * @param con
    * @return
    */
    public static boolean seliMediaList(Context con){
    	// Writes the whole library. Everything reachable from each MediaItem must be Serializable,
    	// which Subtitle and AudioInfo provide.
    	if(mediaHashMap == null){
    		return false;
    	}
    	ObjectOutputStream out = null;
    	String path = con.getFilesDir().getPath() + File.separator + "data";
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdirs();
 		}
 		try{
  			 out = new ObjectOutputStream(new FileOutputStream(path + File.separator + "mediamap.dat"));
  			 
  			out.writeObject(mediaHashMap);
  			
  			 Log.v("item","write  success!");
         }catch(FileNotFoundException e){
         	e.printStackTrace();
         }catch(Exception e ){
         	e.printStackTrace();
         }finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
  		return true;
    }
   
   
    /**
     * Reads the play-list record stored beside a media file: for /sdcard/list.m3u it opens
     * /sdcard/list_pl.dat. The parameter mediaPath hides the static field of the same name inside
     * this method.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, TimeItem> readMediaTimeMap(Context con,String mediaPath){
 	   HashMap<String, TimeItem> map = null;
 	   ObjectInputStream in = null;
 	   if(mediaPath != null && mediaPath.contains("/") && mediaPath.contains(".")){
 		   String playListPath = mediaPath.substring(0, mediaPath.lastIndexOf("."));
 		   playListPath = playListPath + "_pl.dat";
 		   File f = new File(playListPath);
 		   if(!f.exists()){
 			   return null;
 		   }
 		    try {
 		        // the file lies on shared storage: only the classes of a play-list map are read from it
 		        in = new ObjectInputStream(new FileInputStream(playListPath)) {
 		        	@Override
 		        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
 		        		// String keys pass because serialization writes strings without a class
 		        		// descriptor, and the long fields of TimeItem need none. Any other class
 		        		// ends the read with InvalidClassException, caught below, so the method
 		        		// returns null.
 		        		if (!desc.getName().equals(HashMap.class.getName()) && !desc.getName().equals(TimeItem.class.getName()))
 		        			throw new InvalidClassException(desc.getName(), "not in a play-list file");
 		        		return super.resolveClass(desc);
 		        	}
 		        };
 		         map = (HashMap<String, TimeItem>)in.readObject();
 		         Log.v("item","read  success!");
 		    } catch (StreamCorruptedException e) {
 		          e.printStackTrace();
 		    } catch (FileNotFoundException e) {
 		          e.printStackTrace();
 		    } catch (Exception e ){   
 		    	 e.printStackTrace();
 		    } finally {
 				if (in != null) {
 					try {
 						in.close();
 					} catch (IOException e) {
 						e.printStackTrace();
 					}
 				}
 			}
 	    
 	   }
 	  
 	    return map;
    }
    
    /**
     * Writer for the reader above: /sdcard/list.m3u becomes /sdcard/list_pl.dat, and the parent
     * folder is created if missing. A path whose last dot comes before its last slash still
     * passes, so /a.b/list writes /a_pl.dat.
     */
    public static boolean seliMediaList(Context con,HashMap<String, TimeItem> hp,String medisPath){
    	if(hp == null || medisPath == null || !medisPath.contains("/") || !medisPath.contains(".")){
    		return false;
    	}
    	ObjectOutputStream out = null;
    	String dirPath = medisPath.substring(0, medisPath.lastIndexOf("/"));
    	String dPath = medisPath.substring(0, medisPath.lastIndexOf("."));
    	dPath = dPath + "_pl";
 		File file = new File(dirPath);
 		if (!file.exists()) {
 			file.mkdirs();
 		}
 		try{
  			 out = new ObjectOutputStream(new FileOutputStream(dPath + ".dat"));
  			out.writeObject(hp);
  			 Log.v("item","write  success!");
         }catch(FileNotFoundException e){
         	e.printStackTrace();
         }catch(Exception e ){
         	e.printStackTrace();
         }finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
  		return true;
    }
    
    /**
     * Missing file sets playIndexRecord to null, while a failed read leaves its previous value in
     * place.
     */
    @SuppressWarnings("unchecked")
	public static void readPlayIndexMap(Context con){
    	String path = PlayListActivity.getRootPath(con) + File.separator + "indexList.dat";
 	   ObjectInputStream in = null;
 	   File f = new File(path);
 	   if(!f.exists()){
 		   playIndexRecord = null;
 		 return;
 	   }
 	   
 	    try {
 	        in = new ObjectInputStream(new FileInputStream(path));
 	        playIndexRecord = (HashMap<String, Integer>)in.readObject();
 	         Log.v("item","read  success!");
 	         
 	    } catch (StreamCorruptedException e) {
 	          e.printStackTrace();
 	    } catch (FileNotFoundException e) {
 	          e.printStackTrace();
 	    } catch (Exception e ){   
 	    	 e.printStackTrace();
 	    } finally {
 			if (in != null) {
 				try {
 					in.close();
 				} catch (IOException e) {
 					e.printStackTrace();
 				}
 			}
		}
 	    return;
    }
    
    
    /**
     * Writes playIndexRecord to indexList.dat under the play-list root, creating the folder if
     * missing; returns true whenever the record is non-null.
     */
    public static boolean seliPlayIndex(Context con){
    	if(playIndexRecord == null ){
    		return false;
    	}
    	ObjectOutputStream out = null;
    	String path = PlayListActivity.getRootPath(con);
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdirs();
 		}
 		try{
  			 out = new ObjectOutputStream(new FileOutputStream(path + File.separator + "indexList.dat"));
  			out.writeObject(playIndexRecord);
  			 Log.v("item","write  success!");
         }catch(FileNotFoundException e){
         	e.printStackTrace();
         }catch(Exception e ){
         	e.printStackTrace();
         }finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
  		return true;
    }
    
    
    /**
     * Returns the saved mediaPath map or null; the caller decides whether to assign it.
     */
    @SuppressWarnings("unchecked")
 	public static HashMap<String, Boolean> readFilePathList(Context con){
     	 HashMap<String, Boolean> map = null;
     	   ObjectInputStream in = null;
     	   String path = con.getFilesDir().getPath() + File.separator + "data";
     	   File f = new File(path);
     	   if(!f.exists()){
     		   return null;
     	   }
     	   
     	    try {
     	        in = new ObjectInputStream(new FileInputStream(path + File.separator + "filelist.dat"));
     	        map = (HashMap<String, Boolean>)in.readObject();
     	         Log.v("item","read file success!");
     	         
     	    } catch (StreamCorruptedException e) {
     	          e.printStackTrace();
     	    } catch (FileNotFoundException e) {
     	          e.printStackTrace();
     	    } catch (Exception e ){   
     	    	 e.printStackTrace();
     	    } finally {
     			if (in != null) {
     				try {
     					in.close();
     				} catch (IOException e) {
     					e.printStackTrace();
     				}
     			}
     		}
     	    return map;
        }
    
    /**
     * Returns the saved library or null on any failure, including a class shape that no longer
     * matches the saved stream.
     */
    @SuppressWarnings("unchecked")
   public static HashMap<String, MediaItem> readMediaMapInfo(Context con){
	   
      HashMap<String, MediaItem> map = null;
	   ObjectInputStream in = null;
	   String path = con.getFilesDir().getPath() + File.separator + "data";
	   File f = new File(path);
	   if(!f.exists()){
		   return null;
	   }
	   
	    try {
	        in = new ObjectInputStream(new FileInputStream(path + File.separator + "mediamap.dat"));
	         map = (HashMap<String, MediaItem>)in.readObject();
	         Log.v("item","read  success!");
	         
	    } catch (StreamCorruptedException e) {
	          e.printStackTrace();
	    } catch (FileNotFoundException e) {
	          e.printStackTrace();
	    } catch (Exception e ){   
	    	 e.printStackTrace();
	    } finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    return map;
   
   }
    
    /**
     * Reads existedmediamap.dat from the data folder; null when it is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
	public static HashMap<String, Object> readExistedMediaMapInfo(Context con){
    	 HashMap<String, Object> map = null;
  	   ObjectInputStream in = null;
  	   String path = con.getFilesDir().getPath() + File.separator + "data";
  	   File f = new File(path);
  	   if(!f.exists()){
  		   return null;
  	   }
  	   
  	    try {
  	        in = new ObjectInputStream(new FileInputStream(path + File.separator + "existedmediamap.dat"));
  	         map = (HashMap<String, Object>)in.readObject();
  	        
  	    } catch (StreamCorruptedException e) {
  	          e.printStackTrace();
  	    } catch (FileNotFoundException e) {
  	          e.printStackTrace();
  	    } catch (Exception e ){   
  	    	 e.printStackTrace();
  	    } finally {
  			if (in != null) {
  				try {
  					in.close();
  				} catch (IOException e) {
  					e.printStackTrace();
  				}
  			}
  		}
  	    return map;
     
     }

    /**
     * Stores the type list as one serialized String with entries joined by newlines, though the
     * file is named .txt; readScanTypeList reverses it. Global.typeArray is used when it is
     * non-empty, otherwise fileEndings. Write failures are dropped silently.
     */
    public static void writeScanTypeList(Context con){

    	StringBuffer sb = new StringBuffer();
    	if(Global.typeArray == null || Global.typeArray.size() == 0){
    		for(int i = 0;i < fileEndings.length;i++){
        		sb.append(fileEndings[i]);
        		if(i != fileEndings.length - 1){
        			sb.append("\n");
        		}
        	}
    	}else{
    		for(int i = 0;i < Global.typeArray.size();i++){
    			sb.append(Global.typeArray.get(i));
    			if(i != Global.typeArray.size() - 1){
        			sb.append("\n");
        		}
        	}
    	}
    	String checkedString = sb.toString();
    	String path = PlayListActivity.getRootPath(con);
    	if(path == null){
    		return;
    	}
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdir();
 		}
 		path = path + File.separator + "ScanFileTypes.txt";
 		ObjectOutputStream out = null;
 		file = new File(path);
    	try{
    		if(!file.exists()){
        		file.createNewFile();
        	}
	        out = new ObjectOutputStream(new FileOutputStream(file));
	        out.writeObject(checkedString);
    	}catch(Exception e){
    		
    	}finally{
    		if(out != null){
    			try{
    				out.close();
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	}
    	
    }
    
    
    /**
     * Same format for Global.typeSelectArray, one integer per line: flags 0, 1, 2 are stored as 0,
     * newline, 1, newline, 2.
     */
    public static void writeTypeChecked(Context con){
    	String checkedString = "";
    	for(int i = 0;i < Global.typeSelectArray.size();i++){
    		checkedString += Global.typeSelectArray.get(i) + "";
    		if(i != Global.typeSelectArray.size() - 1){
    			checkedString += "\n";
    		}
    	}
    	
    	String path = PlayListActivity.getRootPath(con);
    	if(path == null){
    		return;
    	}
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdir();
 		}
 		path = path + File.separator + "ScanFileTypesChecked.txt";
 		ObjectOutputStream out = null;
 		file = new File(path);
    	try{
    		if(!file.exists()){
        		file.createNewFile();
        	}
	        out = new ObjectOutputStream(new FileOutputStream(file));
	        out.writeObject(checkedString);
    	}catch(Exception e){
    		
    	}finally{
    		if(out != null){
    			try{
    				out.close();
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	}
    	
    }
    
    /**
     * Returns fileEndings when the file is missing or unreadable, or holds no newline, which
     * includes a single entry.
     */
    public static String[] readScanTypeList(Context con){
       	ObjectInputStream inStream = null;
       	String path = PlayListActivity.getRootPath(con) + File.separator + "ScanFileTypes.txt";
       	File f = new File(path);
       	if(!f.exists()){
       		   return fileEndings;
       	 }
       	String temp = null;
       	try{
       		inStream = new ObjectInputStream(new FileInputStream(f));
       		temp = (String)inStream.readObject();
       		if(temp != null){
       			// Entries are lower-cased, so WAV comes back as wav, and a divx entry is removed
       			// only when a newline follows it, so a divx in last place stays.
       			temp =temp.toLowerCase(); 
           		temp = temp.replace("divx\n", "");
       		}
       		
       	}catch(Exception e){
       		e.printStackTrace();
       		return fileEndings;
       	}finally{
       		if(inStream != null){
       			try{
       				inStream.close();
       			}catch(Exception ex){
       				ex.printStackTrace();
       			}
       		}
       	}
       	
        if(temp == null || temp.length() == 0 || !temp.contains("\n")){
        	return fileEndings;
        }
        String[] tempList = temp.split("\n");
        
        if(tempList == null || tempList.length == 0){
        	return fileEndings;
        }
        
    	return tempList;
    }
    
    /**
     * Keeps the entries of temp whose flag at the same index in Global.typeSelectArray is not 1.
     * Example: avi, mp3, rmvb with flags 0, 1, 2 gives avi and rmvb. A length mismatch returns all
     * of fileEndings instead.
     */
    public static String[] getSelectType(String[] temp){
    	if(temp == null){
    		return null;
    	}
    	if(temp.length != Global.typeSelectArray.size()){
    		Log.e("", "Length of typeSelected don't march typeList");
    		return fileEndings;
    	}
    	int index = 0;
    	for(int i = 0;i < Global.typeSelectArray.size();i++){
    		if(Global.typeSelectArray.get(i).intValue() != 1){
    			index++;
    		}
    	}
    	String[] result = new String[index];
    	int index2 = 0;
    	for(int i = 0;i < temp.length;i++){
    		if(Global.typeSelectArray.get(i).intValue() != 1){
    			result[index2++] = temp[i];
    		}
    	}
    	return result;
    }
	
    /**
     * Rebuilds Global.typeSelectArray, which is cleared first, so a read error returns with it
     * empty. With no file, the defaults follow fileEndings: 1 for mp3, 2 for rmvb (0 when
     * MainActivity.libName is armv5te), 0 for all others.
     */
    public static void readTypeChecked(Context con){
       	ObjectInputStream inStream = null;
       	Global.typeSelectArray.clear();
       	String path = PlayListActivity.getRootPath(con) + File.separator + "ScanFileTypesChecked.txt";
       	File f = new File(path);
       	if(!f.exists()){
       		   for(int i = 0;i < fileEndings.length;i++){
       			   if("mp3".equals(fileEndings[i])){
       				Global.typeSelectArray.add(1); 
       			   }else if("rmvb".equals(fileEndings[i])){
       				if("armv5te".equals(MainActivity.libName)){
       				Global.typeSelectArray.add(0); 
       				}else{
       					Global.typeSelectArray.add(2); 
       				}
       			   }else{
       				Global.typeSelectArray.add(0); 
       			   }    			   
       		   }
       		return;
       	 }
       	String empChecked = null;
       	try{
       		inStream = new ObjectInputStream(new FileInputStream(f));
       		empChecked = (String)inStream.readObject();
       	}catch(Exception e){
       		e.printStackTrace();
       		return;
       	}finally{
       		if(inStream != null){
       			try{
       				inStream.close();
       			}catch(Exception ex){
       				ex.printStackTrace();
       			}
       		}
       	}
        // An empty or single-line file gets different defaults: 2 for rmvb and 0 everywhere else,
        // mp3 included.
        if(empChecked == null || empChecked.length() == 0 || !empChecked.contains("\n")){
        	   for(int i = 0;i < fileEndings.length;i++){
        		   if("rmvb".equals(fileEndings[i])){
               	    	Global.typeSelectArray.add(2); 
           			   }else{
           				Global.typeSelectArray.add(0); 
           			   }  			   
        	   }
        	   return;
        }
        String[] tempList = empChecked.split("\n");
        for(int i = 0;i < tempList.length;i++){
        	// Each line becomes one flag through Global.parseInt, in file order, matching the list
        	// order used by getSelectType.
        	Global.typeSelectArray.add(Global.parseInt(tempList[i]));
        }
    }
    
    
    
    /**
     * Saves encryptMap as a serialized HashMap in data/EncryptMap.txt; mkdir creates only the last
     * folder level, and any failure is dropped silently.
     */
    public static void writeEncryptMap(Context con){
    	String path = con.getFilesDir().getPath() + File.separator + "data";
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdir();
 		}
 		path = path + File.separator + "EncryptMap.txt";
 		ObjectOutputStream out = null;
 		file = new File(path);
    	try{
    		if(!file.exists()){
        		file.createNewFile();
        	}
	        out = new ObjectOutputStream(new FileOutputStream(file));
	        out.writeObject(encryptMap);
    	}catch(Exception e){
    		
    	}finally{
    		if(out != null){
    			try{
    				out.close();
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	}
    	
    }
    /**
     * Replaces encryptMap wholesale; a missing file or a failed read leaves the current map
     * unchanged.
     */
    @SuppressWarnings("unchecked")
	public static void readEncryptMap(Context con){
    	String path = con.getFilesDir().getPath() + File.separator + "data" + File.separator + "EncryptMap.txt";
       	ObjectInputStream inStream = null;
       	File f = new File(path);
       	if(!f.exists()){
       		   return;
       	 }
       	try{
       		inStream = new ObjectInputStream(new FileInputStream(f));
       		encryptMap = (HashMap<String, String>)inStream.readObject();
       		if(encryptMap == null){
       			encryptMap = new HashMap<String, String>();
       		}
       		
       	}catch(Exception e){
       		e.printStackTrace();
       	}finally{
       		if(inStream != null){
       			try{
       				inStream.close();
       			}catch(Exception ex){
       				ex.printStackTrace();
       			}
       		}
       	}
    }
    
    /**
     * Saves excludedMap to data/ExcludeMap.txt; getVideoInfo and addMoreInfoToMediaItem call it
     * twice for each native scan. Failures are dropped silently.
     */
    public static void writeExcludeMap(Context con){
    	String path = con.getFilesDir().getPath() + File.separator + "data";
 		File file = new File(path);
 		if (!file.exists()) {
 			file.mkdir();
 		}
 		path = path + File.separator + "ExcludeMap.txt";
 		ObjectOutputStream out = null;
 		file = new File(path);
    	try{
    		if(!file.exists()){
        		file.createNewFile();
        	}
	        out = new ObjectOutputStream(new FileOutputStream(file));
	        out.writeObject(excludedMap);
    	}catch(Exception e){
    		
    	}finally{
    		if(out != null){
    			try{
    				out.close();
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	}
    	
    }
    
    /**
     * Restores excludedMap so paths whose scan never finished are skipped by later folder walks; a
     * missing file or failed read keeps the current map.
     */
    @SuppressWarnings("unchecked")
	public static void readExcludeMap(Context con){
    	String path = con.getFilesDir().getPath() + File.separator + "data" + File.separator + "ExcludeMap.txt";
       	ObjectInputStream inStream = null;
       	File f = new File(path);
       	if(!f.exists()){
       		   return;
       	 }
       	try{
       		inStream = new ObjectInputStream(new FileInputStream(f));
       		excludedMap = (HashMap<String, String>)inStream.readObject();
       		if(excludedMap == null){
       			excludedMap = new HashMap<String, String>();
       		}
       		
       	}catch(Exception e){
       		e.printStackTrace();
       	}finally{
       		if(inStream != null){
       			try{
       				inStream.close();
       			}catch(Exception ex){
       				ex.printStackTrace();
       			}
       		}
       	}
    }
    
    /**
     * Native scan that returns the newline-separated report parsed by the read info methods. Its
     * library must be loaded before the first scan, or the call throws UnsatisfiedLinkError.
     */
    private static native String scanMediaFile(String filePath, String option);

	/**
	 * Deletes children before their folder, since File.delete fails on a non-empty directory.
	 * Results are not checked, so a child that cannot be deleted leaves every folder above it in
	 * place.
	 */
	public static void DeleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				File[] childFile = file.listFiles();
				if(childFile == null || childFile.length == 0){
					file.delete();
					return;
				}
				for(File f : childFile){
					DeleteFile(f);
				}
				file.delete();
			}
		}
	}
}
