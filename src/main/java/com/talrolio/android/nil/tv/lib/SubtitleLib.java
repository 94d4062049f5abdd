/*
 * Opens, queries and closes subtitles by keeping a record in SoftDecodeSAManager for each track
 * and mirroring it in the native SubtitleJni layer under the same bean index. A track is keyed by
 * file path, the constant 3, a stream index and a subtitle index. openSubtitleFile registers a
 * track before opening it natively, and closing removes the record before the native close. The
 * class also finds an external subtitle file beside a video by its name.
 */
package com.talrolio.android.nil.tv.lib;

import android.graphics.Bitmap;

import com.talrolio.moboplayer.android.nil.codec.SubtitleJni;
import com.talrolio.moboplayer.android.nil.library.SoftDecodeSAData;
import com.talrolio.moboplayer.android.nil.library.SoftDecodeSAManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SubtitleLib
{
  public String subtitlePath = null;
  public int subtitleType = 0;
  /**
   * Allocated once and passed to the native call on every getImageSubtitle call.
   */
  private ByteBuffer buffer = ByteBuffer.allocate(1024);
  private ArrayList<Integer> beanIdStack = new ArrayList();

  public void closeAllSubtitle()
  {
    // Does nothing unless the manager reports soft decoding. Otherwise each registered bean is
    // closed and the manager is emptied.
    if (SoftDecodeSAManager.getInstanceOf().isDecodingBySoft()) {
      this.beanIdStack = SoftDecodeSAManager.getInstanceOf().getAllBeanIndexList();
      for (int i = 0; i < this.beanIdStack.size(); i++) {
        closeSAOf(this.beanIdStack.get(i));
      }
      SoftDecodeSAManager.getInstanceOf().removeAll();
      this.beanIdStack.clear();
    }
  }

  public void closeSubtitle(String filePath, int index, int subtiltle_index) {
    // Type 1 is the value cached by getSubtitleType, and only then is closeSubtitle2 called first.
    if (this.subtitleType == 1)
    {
      SubtitleJni.getInstance().closeSubtitle2(subtiltle_index);
    }
    int beanIndex = SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(filePath, 3, index, subtiltle_index);

    closeSAOf(beanIndex);
  }

  private void closeSAOf(int beanIndex) {
    // -1 is the manager's not-found value, so unknown tracks are skipped.
    if (beanIndex != -1) {
      SoftDecodeSAManager.getInstanceOf().removeBeanOf(beanIndex);
      SubtitleJni.getInstance().closeSubtitle(beanIndex);
    }
  }

  public String getTextSubtitle(int currentTime)
  {
    StringBuffer sb = new StringBuffer();
    ArrayList<SoftDecodeSAData> textsubList = SoftDecodeSAManager.getInstanceOf().getAllTextSubtitleData();
    for (int i = 0; i < textsubList.size(); i++) {
      String text = SubtitleJni.getInstance().getSubtitleByTime(currentTime, textsubList.get(i).beanIndex);
      // Tracks that return null are skipped, and every other text gets <br> after it. Tracks
      // giving "A" and "B" return "A<br>B<br>", and no text at all gives "".
      if (text != null)
        sb.append(text).append("<br>");
    }
    return sb.toString();
  }

  public Bitmap getImageSubtitle(int currentTime) {
    return SubtitleJni.getInstance().getImageSubtitleByTime(currentTime, this.buffer);
  }

  public int getSubtitleType(int subtiltle_index) {
    this.subtitleType = SubtitleJni.getInstance().getSubtitleType(subtiltle_index);
    return this.subtitleType;
  }

  public void openSubtitleFile(String filePath, int index, int subtiltle_index) {
    File file = new File(filePath);
    if (file.exists()) {
      // A track already registered under the same key is not opened again.
      if (SoftDecodeSAManager.getInstanceOf().getBeanIndexOf(filePath, 3, index, subtiltle_index) == -1)
      {
        int beanIndex = SoftDecodeSAManager.getInstanceOf().addBeanOf(filePath, 3, index, subtiltle_index);
        int subType = 2;
        if (SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex) != null) {
          SoftDecodeSAManager.getInstanceOf().getBeanOf(beanIndex).subtitleType = 2;
        }

        int numOfSubtitle = SubtitleJni.getInstance().isSubtitleExits(filePath);
        // The native open happens only when isSubtitleExits reports more than zero subtitles.
        // Otherwise the bean stays registered.
        if (numOfSubtitle > 0)
          if (subType == 1)
            SubtitleJni.getInstance().openSubtitleFile(filePath, subtiltle_index, beanIndex);//如果是字幕流
          else
            SubtitleJni.getInstance().openSubtitleFile(filePath, subtiltle_index, beanIndex);//如果是外部字幕文件的话
      }
    }
  }

  public boolean loadSubTitleByVideo(String videoPath)
  {
    boolean flag = false;
    String srtFileName = getExtSubtitleFilePath(videoPath);
    if ((srtFileName != null) && (srtFileName.length() > 0)) {
      this.subtitlePath = srtFileName;
      flag = true;
    }
    return flag;
  }

  private String getExtSubtitleFilePath(String fullPath) {
    String ret = null;
    File videoFile = new File(fullPath);
    if ((videoFile != null) && (videoFile.exists())) {
      File dir = videoFile.getParentFile();
      if (dir.isDirectory()) {
        String[] files = dir.list();
        if ((files != null) && (files.length > 0)) {
          String fileNoExtName = videoFile.getName();
          String videoFileName = fileNoExtName;
          int lastIndex = videoFileName.lastIndexOf(".");
          // lastIndex > 0 keeps a leading dot, so ".hidden" stays whole while "movie.mkv" becomes
          // "movie".
          if (lastIndex > 0) {
            fileNoExtName = videoFileName.substring(0, lastIndex);
          }
          // The first match in dir.list order wins, and File.list does not define that order.
          for (int i = 0; i < files.length; i++) {
            if (isMatchSubtitle(fileNoExtName, files[i])) {
              ret = dir.getPath() + File.separator + files[i];
              break;
            }
          }
        }
      }
    }
    return ret;
  }

  public boolean isMatchSubtitle(String fileNoExtName, String destFileName) {
    boolean matched = false;
    if ((fileNoExtName != null) && (destFileName != null)) {
      String tmpName = destFileName.toLowerCase();
      // Matching ignores case and checks the extension without a dot, so for base "movie" both
      // "Movie.EN.SRT" and "movie_srt" match.
      if ((tmpName.startsWith(fileNoExtName.toLowerCase())) && 
        ((tmpName.endsWith("srt")) || (tmpName.endsWith("ass")) || (tmpName.endsWith("ssa")) || (tmpName.endsWith("smi")) || (tmpName.endsWith("lrc")) || (tmpName.endsWith("idx")) || (tmpName.endsWith("sub"))))
      {
        matched = true;
      }
    }
    return matched;
  }

  public static boolean checkIsSubtitle(String tmpName)
  {
    // Unlike isMatchSubtitle this is case-sensitive, so "a.SRT" returns false.
    return (tmpName.endsWith("srt")) || (tmpName.endsWith("ass")) || (tmpName.endsWith("ssa")) || (tmpName.endsWith("smi")) || (tmpName.endsWith("lrc")) || (tmpName.endsWith("idx")) || (tmpName.endsWith("sub"));
  }
}
