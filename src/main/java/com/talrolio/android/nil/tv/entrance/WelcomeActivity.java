/*
 * Splash screen that reads launch state from the "open_manager" preferences and, unless
 * Global.internal_type is 1, shows a cached localized background while a thread refreshes it from
 * the server. FinishThread then loads the native library; if that fails,
 * PluginManager.DownloadThread is given a local plugin file and reports back to unzipHandler with
 * code 2, which either opens PluginNotifyActivity or goes on. startNext runs once and opens
 * UserHelpActivity on first launch or MainActivity otherwise. Results from the help and plugin
 * screens lead to startMainActivity, which also runs only once.
 */
package com.talrolio.android.nil.tv.entrance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.Version;
import com.talrolio.android.nil.tv.lib.OpenBroswer;
import com.talrolio.android.nil.tv.library.NativeLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class WelcomeActivity extends BaseActivity {
  RelativeLayout welcomeLayout = null;
  TextView welcomeVersion = null;
  ImageView bg = null, welcomeBg = null;
  Bitmap background = null;
  String path = "";
  DisplayMetrics dm = null;
  SharedPreferences sp = null;
  SharedPreferences.Editor edit = null;
  String bg_name, bg_url;
  String actionUrl = null;
  String language = null;
  Bitmap temp = null;
  /**
   * lastVersion is 0 when no version was ever stored; curVersion stays 0 if the package lookup
   * fails, so an install is reported only when curVersion > lastVersion.
   */
  int lastVersion = 0, curVersion = 0;
  /**
   * Guards that keep startMainActivity and startNext to a single run each, although several paths
   * call them.
   */
  boolean mainActivityHasStart = false;
  boolean nextStarted = false;

  View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (v == welcomeBg) {
        if (actionUrl != null)
          OpenBroswer.openUrlByBroswer(WelcomeActivity.this, actionUrl);
      }
    }
  };
  /**
   * Written by FinishThread and read by the back key; true only once the native library has loaded
   * on that thread's first attempt.
   */
  boolean loaded = false;
  /**
   * Defaults to true when the key is absent; cleared by startHelpActivity.
   */
  boolean firstOpen = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Global.getServerAddress(this);

    sp = this.getSharedPreferences("open_manager", Context.MODE_PRIVATE);
    edit = sp.edit();

    lastVersion = sp.getInt("version_code", 0);
    firstOpen = sp.getBoolean("first_open", true);

    PackageManager mPackageManager = this.getPackageManager();
    PackageInfo info;
    // If the lookup throws, curVersion stays 0 and no install is reported or stored.
    try {
      info = mPackageManager.getPackageInfo(this.getPackageName(), 0);
      curVersion = info.versionCode;
    } catch (Exception e) {
    }
    Global.initSize(this);

    // The window feature must be requested before setContentView, which is why this comes ahead of
    // the layout.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    if (Global.internal_type != 1) {
      setContentView(R.layout.welcome_layout);
      welcomeLayout = (RelativeLayout) findViewById(R.id.welcome_layout);
      welcomeVersion = (TextView) findViewById(R.id.mobo_version);
      welcomeVersion.setText(Version.getVersionName());
      bg = (ImageView) findViewById(R.id.mobo_welcome_logo);
      welcomeBg = (ImageView) findViewById(R.id.mobo_welcome_bg);
      welcomeBg.setOnClickListener(mOnClickListener);
      bg.setVisibility(View.GONE);
      welcomeVersion.setVisibility(View.GONE);

      language = Locale.getDefault().getLanguage();
      if (language.contains("zh")) {
        bg_name = "welcome_background.png";
        bg_url = "http://www.vendor.example/update/image/welcome_background.png";
      } else {
        bg_name = "welcome_background_en.png";
        bg_url = "http://www.vendor.example/update/image/welcome_background_en.png";
      }

      // getPath always returns a path here, even when the file is absent; decodeFile then gives
      // null and the layout's own background stays.
      String bgPath = getPath(bg_name);
      if (bgPath != null) {
        try {
          background = BitmapFactory.decodeFile(bgPath);
        } catch (OutOfMemoryError e) {
        }
        if (background != null) {
          welcomeBg.setScaleType(ImageView.ScaleType.FIT_XY);
          welcomeBg.setImageBitmap(background);
          // Clears the layout background so only the downloaded bitmap shows.
          welcomeBg.setBackgroundResource(0);
        }
      }
      // Started after decoding because downloadImage reads background to decide whether to fetch
      // again.
      new ImageDownloadThread().start();
    }

    new FinishThread().start();

    MoboNetUtil.actionStart(this, "start_mobo");
    MoboNetUtil.appStart(this, null);
  }

  Handler unzipHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 2) {
        // Code 2 matches the one handed to DownloadThread. Here loaded is false, so startNext
        // won't store the version, and this branch stores it itself first.
        if (!NativeLibrary.loadNativeLibrary()) {
          Intent intent = new Intent(WelcomeActivity.this, PluginNotifyActivity.class);
          // Its result comes back to onActivityResult under requestCode_getLib.
          startActivityForResult(intent, MainActivity.requestCode_getLib);
        } else {
          if (curVersion > lastVersion) {
            MoboNetUtil.appInstall(WelcomeActivity.this, null);
            edit.putInt("version_code", curVersion);
            edit.commit();
          }
          startNext();
        }
      }
    }
  };

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Both bitmaps are recycled and the view's image and background detached, so the view is left
    // without the recycled bitmap.
    if (temp != null)
      temp.recycle();
    temp = null;
    if (background != null)
      background.recycle();
    if (welcomeBg != null) {
      welcomeBg.setImageBitmap(null);
      welcomeBg.setBackgroundDrawable(null);
    }
    background = null;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back goes on to the next screen once the native library has loaded, and never closes the
    // welcome screen, whose result from the help starts the main screen
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (loaded)
        startNext();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Joins the image name onto the cache directory, creating the directory first if needed.
   */
  String getPath(String imgname) {
    String path = getPath(this);
    File file = new File(path);
    if (!file.exists())
      file.mkdirs();

    return path + File.separator + imgname;
  }

  /**
   * 检查sd卡是否存在
   */
  public static boolean isSdcardInsert() {
    // Only MEDIA_REMOVED counts as absent; every other storage state is treated as present.
    String sdcard = android.os.Environment.MEDIA_REMOVED;
    String state = android.os.Environment.getExternalStorageState();
    if (state.equals(sdcard)) {
      return false;// 没有检测到外设。则数据缓存在手机内存应用程序目录下
    }
    return true;
  }

  /**
   * 获取图片缓存目录。如果检测到外接SD卡存在，路径为
   * <SD_ROOT>/.mobo/weiqian/,<br>
   * 如果检测不到外设sd卡，路径就为应用的 files 目录
   */
  public static String getPath(Context c) {
    String path = null;
    if (c == null)
      path = null;
    else {
      if (isSdcardInsert()) {
        File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        path = sdDir.toString() + File.separator + ".mobo/weiqian/";
        File file = new File(path);
        if (!file.exists())
          file.mkdirs();
      } else {
        path = c.getFilesDir().getPath();
      }
    }
    return path;
  }

  /**
   * Returns the target path, or null for an empty URL or an I/O error. It downloads again when the
   * local file is missing, the server length is 0, the lengths differ, or no background was
   * decoded; the target is deleted first.
   */
  String downloadImage(String imgurl, String imgname) throws Exception {
    String path = null;
    if (imgurl == null || imgurl.equalsIgnoreCase(""))
      return path;
    path = getPath(imgname);
    final String tempPath = getPath("temp_file.png");
    File file = new File(path);
    InputStream input = null;
    try {
      long locallen = 0;// 本地文件大小
      if (file.exists()) {
        locallen = file.length();
      }
      URL url = new URL(imgurl);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // -1 when the server sends no length.
      int len = conn.getContentLength();// 服务器上文件大小

      // 本地没有图片或文件大小不一样时需重新下载
      if (!file.exists() || len == 0 || len != locallen || background == null) {
        file.delete();
        int size = 0;
        input = conn.getInputStream();
        FileOutputStream fileoutputstream = new FileOutputStream(tempPath);
        try {
          byte[] buffer = new byte[5000];
          int count = 0;
          // Data goes to a temporary file so a half-finished download never sits at the target
          // path.
          while ((count = input.read(buffer)) > 0) {
            fileoutputstream.write(buffer, 0, count);
            size += count;

          }
          fileoutputstream.flush();
          File tempFile = new File(tempPath);
          // 文件大小一致说明下载图片没有出错
          if (size == len)
            tempFile.renameTo(file);

        } catch (FileNotFoundException e) {
          e.printStackTrace();
          path = null;
        } catch (IOException e) {
          e.printStackTrace();
          path = null;
        } finally {
          if (fileoutputstream != null) {
            try {
              fileoutputstream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      path = null;
    }
    return path;
  }

  class ImageDownloadThread extends Thread {
    @Override
    public void run() {
      try {
        path = downloadImage(bg_url, bg_name);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result from the help screen starts the main screen. After the plugin screen the library
    // is loaded again, and the welcome screen closes if that still fails.
    if (MainActivity.requestCode_help == requestCode) {
      startMainActivity();
    } else if (MainActivity.requestCode_getLib == requestCode) {
      if (NativeLibrary.loadNativeLibrary()) {
        startMainActivity();
      } else {
        finish();
      }
    }
  }

  // called by FinishThread and by the back key: the next screen starts once
  synchronized void startNext() {
    if (nextStarted)
      return;
    nextStarted = true;
    // The version is stored only on the FinishThread path; the unzipHandler path stores it before
    // calling here.
    if (loaded && !this.isFinishing()) {
      if (curVersion > lastVersion) {
        MoboNetUtil.appInstall(WelcomeActivity.this, null);
        edit.putInt("version_code", curVersion);
        edit.commit();
      }
    }
    if (firstOpen) {
      startHelpActivity();
    } else {
      startMainActivity();
    }
  }

  class FinishThread extends Thread {
    int time = 0;

    public void run() {
      // The one-second wait happens only when the splash layout is shown.
      if (Global.internal_type != 1) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      loaded = loadNativeLibrary();
      if (loaded)
        startNext();
    }
  }

  /**
   * Returns true when NativeLibrary already loads. Otherwise it checks <external
   * root>/.mobo/library for the lib name plus "-release.apk", then that name with the "libffmpeg_"
   * prefix, and falls back to the lib file name with ".so" replaced by ".zip". It hands the first
   * one to a DownloadThread with code 2 and returns false, so startNext waits for unzipHandler.
   */
  private boolean loadNativeLibrary() {
    String nativeLibName = NativeLibrary.getNativeFFmpegLibName();
    nativeLibName += "-release.apk";
    String nativeLibName2 = "libffmpeg_" + nativeLibName;
    String nativeLibName3 =
        NativeLibrary.getNativeFFmpegLibFileName().replace(".so", ".zip");
    String sdCardRootPath = Environment.getExternalStorageDirectory().getPath();
    if (sdCardRootPath == null || "".equals(sdCardRootPath)) {
      // A relative "sdcard" path stands in when the storage root is empty.
      sdCardRootPath = "sdcard";
    }
    File libFile =
        new File(sdCardRootPath + File.separator + ".mobo" + File.separator + "library"
            + File.separator + nativeLibName);
    File lib2File =
        new File(sdCardRootPath + File.separator + ".mobo" + File.separator + "library"
            + File.separator + nativeLibName2);
    File zipFile =
        new File(sdCardRootPath + File.separator + ".mobo" + File.separator + "library"
            + File.separator + nativeLibName3);
    // libName is set before the load attempt, so MainActivity sees it on both outcomes.
    MainActivity.libName = NativeLibrary.getNativeFFmpegLibName();
    if (!NativeLibrary.loadNativeLibrary()) {
      // 2: 解压插件，完成后通知 unzipHandler
      if (libFile.exists()) {
        new PluginManager.DownloadThread(WelcomeActivity.this, libFile, 2, unzipHandler);
      } else if (lib2File.exists()) {
        new PluginManager.DownloadThread(WelcomeActivity.this, lib2File, 2, unzipHandler);
      } else {
        new PluginManager.DownloadThread(WelcomeActivity.this, zipFile, 2, unzipHandler);
      }
      return false;
    } else {
      return true;
    }

  }

  private void startMainActivity() {
    // Both onActivityResult and startNext reach here; the flag stops a second MainActivity from
    // starting.
    if (mainActivityHasStart)
      return;
    mainActivityHasStart = true;

    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);// 启动主界面Activity
    startActivity(intent);
    finish();
  }

  private void startHelpActivity() {
    // Cleared before the guide opens, so the guide appears only once even if the user leaves it
    // early.
    edit.putBoolean("first_open", false);
    edit.commit();
    Intent intent = new Intent(WelcomeActivity.this, UserHelpActivity.class);
    startActivityForResult(intent, MainActivity.requestCode_help);// 启动新手帮助
  }

  /**
   * 判断Wifi网络是否联通，true联通，false不联通
   */
  public boolean checkWifi() {
    // True only when a Wi-Fi NetworkInfo exists and its state is CONNECTED; a missing info or
    // state gives false.
    ConnectivityManager cm =
        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo.State wifiState = null;
    NetworkInfo wifiInfo = null;
    boolean wifi = false;
    wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifiInfo != null) {
      wifiState = wifiInfo.getState();
      if (wifiState != null) {
        wifi = wifiState.equals(NetworkInfo.State.CONNECTED);
      }
    }
    return wifi;
  }

  /**
   * 判断移动网络是否联通，true联通，false不联通
   */

  public boolean checkMobile() {
    // Same check as checkWifi but for the mobile network type.
    ConnectivityManager cm =
        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo.State mobileState = null;
    NetworkInfo networkInfo = null;
    boolean mobileNetWork = false;
    networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (networkInfo != null) {
      mobileState = networkInfo.getState();
      if (mobileState != null) {
        mobileNetWork = mobileState.equals(NetworkInfo.State.CONNECTED) ? true : false;
      }
    }
    return mobileNetWork;
  }
}
