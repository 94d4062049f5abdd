/*
 * Grabs one frame from a video with MediaMetadataRetriever and saves it as a PNG at a fixed path
 * on the SD card, overwriting the previous capture.
 */
package com.talrolio.android.nil.tv.lib;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenShotLibs {
	/**
	 * 取得视频在指定时间的截图并存放到本地文件
	 * @param uri      视频的路径
	 * @param frameTime   截图时间
	 */
    public void videoFrame(String uri, long frameTime) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            // frameTime is in microseconds. If no frame comes back, the compress call throws and
            // the inner catch drops the save.
            Bitmap bitmap = retriever.getFrameAtTime(frameTime);
            //存放到本地文件 
            File file = new File("/sdcard/moboplayer_screen_shot.png");  
            try {  
                // Write errors are ignored, so the caller cannot tell whether the file was saved.
                FileOutputStream fos = new FileOutputStream(file);  
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);  
                fos.flush();  
                fos.close();  
            } catch (Exception e) {  
            } 
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            // release runs on every path; an exception from it is ignored.
            try {
                retriever.release();
            } catch (Exception ex) {
                
            }
        }
    }
    
}
