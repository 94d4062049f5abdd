/*
 * Keeps the app's preferences both as a settings screen and as static state read by the rest of
 * the program. loadSetting copies the default SharedPreferences into static fields here and in
 * Global, CMPlayer, MainActivity and MyComparator. While the screen is open,
 * onSharedPreferenceChanged and onPreferenceTreeClick keep those fields in step as the user edits.
 * saveSetting and getByKey give other code typed access to the same store through one lazily
 * created SharedPreferences and Editor, so initSp or loadSetting must have run with a Context
 * first. The screen also clears media caches, runs a background update check that reports back
 * through a Handler, and returns RESULT_OK so its caller can refresh.
 */
package com.talrolio.android.nil.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.tv.entrance.ActivityPicker;
import com.talrolio.android.nil.tv.entrance.FAQActivity;
import com.talrolio.android.nil.tv.entrance.FileTypeListActivity;
import com.talrolio.android.nil.tv.entrance.UserHelpActivity;
import com.talrolio.android.nil.tv.lib.DownloadActivity;
import com.talrolio.android.nil.tv.library.MediaChecker;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.multiplewindow.MultipleWindowListActivity;
import com.talrolio.android.recommend.lib.RecommendLib;
import com.talrolio.android.recommend.lib.VersionUpdateLib;

import java.io.File;
import java.util.Locale;

public class Setting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Background colour as last loaded or reported; onStop and onKeyDown compare it with
	 * Global.backgroundColor to tell whether the colour changed while this screen was open.
	 */
	private static int originalColor;
	/**
	 * Context from the most recent initSp call; loadSetting reads resource keys through it, and
	 * getByKey returns "" while it is still null.
	 */
	static Context context;
	/**
	 * Created once by the first initSp or getByKey and reused by every static helper; nothing here
	 * resets it.
	 */
	private static SharedPreferences sharepDefault = null;
	/**
	 * Single editor created by the first saveSetting and reused afterwards; each save commits
	 * straight away, so no change waits in it.
	 */
	private static SharedPreferences.Editor edit = null;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static int requestCode_Change_MediaFile = 1;
	public static int request_code_type_select = 2;
	public static int requestCode_Reflash = 3;

	public static boolean bclearHistory = false;
	public static boolean bOnlyShowMediaFile = false;

	public static boolean bshowFileExtension = false;
	public static boolean bSystemPlayerDefault = false;

	public static boolean bShowSubtitleOrNot = true;
	public static boolean bShowBettoryMsg = true;

	public static boolean bShowHideFile = false;
	private static String key_for_ifshow_mediafile = null;
	private static String key_for_ifshow_fileextension = null;
	private static String key_for_ifshow_hiddenfile = null;
	private static String key_for_clear_history = null;
	private static String key_for_about = null;
	private static String key_for_ifshow_subtitle = null;
	private static String key_for_ifshow_batterymsg = null;
	private static String key_for_setting_lpreference_key_filelayout = null;

	/**
	 * Set to true when the media-folder picker is launched from this screen.
	 */
	public static boolean changeFile = false;

	/**
	 * Three interval pairs chosen by the stored volume level: "1" takes the HIGH pair, "2" the
	 * MODEL pair and "3" the LOW pair.
	 */
	public static int VOLUME_INTERVAL_HIGH = 100;
	public static int VOLUME_INTERVAL_MODEL = 1000;
	public static int VOLUME_INTERVAL_LOW = 1900;

	public static int LIGHT_INTERVAL_HIGH = 3000;
	public static int LIGHT_INTERVAL_MODEL = 15000;
	public static int LIGHT_INTERVAL_LOW = 31000;

	public static boolean createThumb = true;

	public static String volumeChangeLevel = "2";
	/**
	 * Start at the MODEL pair, which is what level "2", the stored default, would select.
	 */
	public static int volumeChangeInterval = VOLUME_INTERVAL_MODEL;
	public static int lightChangeInterval = LIGHT_INTERVAL_MODEL;

	/**
	 * Becomes true when the stored level is none of "1", "2" or "3"; the two intervals then keep
	 * whatever values they already had.
	 */
	public static boolean CLOSE_GUESTURE = false;
	public static boolean Default_PlayMode_Soft = false;

	CheckBoxPreference cbpOnlyShowMediaFile = null;
	CheckBoxPreference cbpShowHiddenFile = null;
	ListPreference setting_lpreference_key_filelayout = null;
	BitmapDrawable settingBg = null;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_WATING = 1;
	private static final int DIALOG_REFRUSH =2;
	/**
	 * Updates the context on every call but creates the preferences only the first time, so later
	 * contexts never replace the store already in use.
	 */
	public static void initSp(Context con){
		context =con;
		if (sharepDefault == null) {
			sharepDefault = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * Reads every stored setting into static fields, using the default given in each get when a
	 * key is missing; it has to run before code reads those fields, or they keep their initial
	 * values.
	 */
	public static void loadSetting(Context con) {
		if (sharepDefault == null) {
			initSp(con);
		}

		// The seek interval is stored as a string; any exception from Global.parseInt falls back
		// to 80, the same value as the default.
		String ss = sharepDefault
				.getString(
						context.getResources().getString(
								R.string.setting_key_btn_seek_interval), "80");
		try {
			CMPlayer.SEEK_INTERVAL_MIN = Global.parseInt(ss);
		} catch (Exception ex) {
			CMPlayer.SEEK_INTERVAL_MIN = 80;
		}

		createThumb = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_cpreference_key_thumb), true);
		
		// Example: "1" gives volume 100 and light 3000, "3" gives 1900 and 31000; any other value,
		// including null, only sets CLOSE_GUESTURE.
		volumeChangeLevel = sharepDefault.getString(context.getResources().getString(R.string.setting_lpreference_key_volume), "2");
		if (volumeChangeLevel!=null&&volumeChangeLevel.equals("1")) {
			volumeChangeInterval = VOLUME_INTERVAL_HIGH;
			CLOSE_GUESTURE = false;
			lightChangeInterval = LIGHT_INTERVAL_HIGH;
		} else if(volumeChangeLevel!=null&&volumeChangeLevel.equals("2")) {
			CLOSE_GUESTURE = false;
			volumeChangeInterval = VOLUME_INTERVAL_MODEL;
			lightChangeInterval = LIGHT_INTERVAL_MODEL;
		} else if(volumeChangeLevel!=null&&volumeChangeLevel.equals("3")) {
			CLOSE_GUESTURE = false;
			volumeChangeInterval = VOLUME_INTERVAL_LOW;
			lightChangeInterval = LIGHT_INTERVAL_LOW;
		} else {
			CLOSE_GUESTURE = true;
		}
		
		Default_PlayMode_Soft = sharepDefault.getBoolean(context.getResources().getString(R.string.setting_cpreference_key_default_palymode), false);
		
		bOnlyShowMediaFile = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_media_file_only), false);

		bShowHideFile = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_hidefile), false);

		bShowBettoryMsg = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_batterymsg_ornot), true);

		bShowSubtitleOrNot = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_showsubtitle_ornot), true);
		
		// These keys are literal strings rather than resources, so they must be spelled the same
		// wherever else the same settings are read or written.
		Global.screen_ratation = sharepDefault.getBoolean(
				"setting_screen_rotation", false); 
		Global.characterSet = sharepDefault.getString(
				"setting_encode_style", "Auto"); 

		bshowFileExtension = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_show_file_ext_name), true);

		bSystemPlayerDefault = sharepDefault.getBoolean(context.getResources()
				.getString(R.string.setting_key_set_systemplayer_default),
				false);
		Log.v("tag", "currentPlayMode=" + bSystemPlayerDefault);
		
		Global.volumeKeySetting = sharepDefault.getString("volume_keys_setting", "volume_key_valume");
		
		Global.screenTips = sharepDefault.getBoolean("setting_screen_tips", true);
		
		Global.showBatteryInfo = sharepDefault.getBoolean("setting_key_show_battery_ornot", true);
		// The fallback layout depends on the device: "2" on a pad, "1" elsewhere; only "1" selects
		// list display, so a pad with no stored value starts with isListShow false.
		String layout;
		if (Global.isPad(context)){
			layout = sharepDefault.getString(context.getResources().getString(R.string.setting_lpreference_key_filelayout), "2");
		} else {
			layout = sharepDefault.getString(context.getResources().getString(R.string.setting_lpreference_key_filelayout), "1");
		}
		
		if(layout!=null&&layout.equals("1")) {
			MainActivity.isListShow = true;
		} else {
			MainActivity.isListShow = false;
		}
		// A malformed colour string makes Color.parseColor throw, and both fields fall back to
		// #EEEEEE; either way originalColor and Global.backgroundColor start equal, so no change
		// is reported yet.
		String bgColor = sharepDefault.getString("background_keys_setting", "#EEEEEE");
		try {
			originalColor = Color.parseColor(bgColor);
			Global.backgroundColor = Color.parseColor(bgColor);
		} catch(Exception e) {
			originalColor = Color.parseColor("#EEEEEE");
			Global.backgroundColor = originalColor;
		} 
		
		// Keeps a working copy of the loaded colour alongside the saved one.
		Global.tempBgColor = Global.backgroundColor;
		
		// -1 means nothing has been stored yet for brightness or volume.
		Global.defaultLight = sharepDefault.getFloat("CMLight", -1);
		Global.defaultVolume = sharepDefault.getFloat("CMVolume", -1);
		Global.bgColorRandom = sharepDefault.getBoolean("bg_color_random", false);
		Global.playNext = sharepDefault.getBoolean("setting_play_next", true);
		Global.save_brightness_volume = sharepDefault.getBoolean("setting_save_volume_brightness", true);
		Global.double_click_to_quit = sharepDefault.getBoolean("setting_key_double_click_to_quit", false);
		Global.seek_by_percent = sharepDefault.getBoolean("setting_skip_checkbox_key", false);
		Global.setting_thumb_animation = sharepDefault.getBoolean("setting_thumb_animation", false);
		
		//Set the number of times to click on sorting method
		MyComparator.sort_count = sharepDefault.getInt("sort_count", 0);
		MyComparator.list_sort_count = sharepDefault.getInt("list_sort_count", 1);
		
		Global.bgImgIndex = sharepDefault.getInt("setting_background_index", 0);
		
		Global.operation_of_home_key = sharepDefault.getString("setting_key_home_operation", "1"); 
		Global.exitCompletely = sharepDefault.getBoolean("setting_exit_completely", false);
		Global.displayFileNameCircular = sharepDefault.getBoolean("setting_roll_file_name", true);
		Global.playWhileScreenOff = sharepDefault.getBoolean("setting_play_screen_off", false);
		Global.scanFilter = sharepDefault.getBoolean("setting_key_file_filter", true);
		
		Global.hasRemovedAd = sharepDefault.getBoolean("hasRemovedAd", false);
		Global.saveProportionAuto = sharepDefault.getBoolean("setting_save_player_scale", false);
		Global.saveDecodeMode = sharepDefault.getBoolean("setting_save_decode_mode", false);
		// With nothing stored, the custom proportion starts as width 16 by height 9.
		Global.lastProportion = sharepDefault.getInt("player_last_proportion", 0);
		Global.lastCustomProportionHeight = sharepDefault.getInt("player_last_proportion_height", 9);
		Global.lastCustomProportionWidth = sharepDefault.getInt("player_last_proportion_width", 16);
	}

	/**
	 * Dispatches on the clicked preference's key; by the time this runs a checkbox has already
	 * written its new value, so flags are read from isChecked. Every non-null key ends in the
	 * superclass call; a null key returns false without it.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String currentKey = preference.getKey();
		if (currentKey != null) {

			// key_for_about is filled in onCreate, so it is checked for null before comparing.
			if (key_for_about != null && currentKey.equals(key_for_about))
			{
				showAbout();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_mediafile_select)))
			{
				changeFile = true;
				// If the picker returns RESULT_OK, onActivityResult closes this screen with
				// RESULT_OK as well.
				startActivityForResult(new Intent(Setting.this,
						ScanFileFragmentctivity.class),
						requestCode_Change_MediaFile);
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_show_media_file_only)))
			{
				// The checkbox has already stored its new value, so the static flag takes it.
				bOnlyShowMediaFile = ((CheckBoxPreference) preference).isChecked();
			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_show_hidefile)))
			{
				bShowHideFile = ((CheckBoxPreference) preference).isChecked();
			} else if (currentKey.equals(key_for_ifshow_batterymsg))
			{

			} else if (currentKey.equals(getResources().getString(
					R.string.setting_preference_key_clearmedia)))
			{
				// 清空缩略图文件夹
				if(MediaLibrary.thumb_path != null){
					clearThumbs();
				}
				// 清空数据库容器	
				if (MediaLibrary.mediaHashMap != null) {
					MediaLibrary.mediaHashMap.clear();
					MediaLibrary.seliMediaList(Setting.this);
				}
				if (MediaLibrary.excludedMap != null) {
					MediaLibrary.excludedMap.clear();
					MediaLibrary.writeExcludeMap(Setting.this);
				}
				MainActivity.currentplayPath = "";
				// Storing a null string through saveSetting removes the key, as SharedPreferences
				// treats a null putString as a removal.
				saveSetting(context, "current_playpath", null);

				Toast.makeText(
						Setting.this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();

			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_clear_history)))// 清空历史记录
			{
				// 清空数据库
				if (MediaLibrary.mediaPlayTimeMap != null) {
					MediaLibrary.mediaPlayTimeMap.clear();
					MediaLibrary.seliMediaTimeList(Setting.this);
				}
				MainActivity.currentplayPath = "";
				saveSetting(context, "current_playpath", null);
				Toast.makeText(
						Setting.this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();

			} else if (currentKey.equals(getResources().getString(
					R.string.setting_preference_key_clearmediapath)))
			{
				// 清空数据库
				if (MediaLibrary.mediaPath != null) {
					MediaLibrary.mediaPath.clear();
					MediaLibrary.seliFilelist(Setting.this);
				}
				saveSetting(context, "current_playpath", null);
				Toast.makeText(
						Setting.this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();

			} else if (currentKey.equals(getResources().getString(
					R.string.setting_preference_key_clearall)))// 全部清空
			{
				// 清空缩略图文件夹
				if(MediaLibrary.thumb_path != null){
					clearThumbs();
				}
				// 清空数据库
				if (MediaLibrary.mediaHashMap != null) {
					MediaLibrary.mediaHashMap.clear();
					MediaLibrary.seliMediaList(Setting.this);
				}
				if (MediaLibrary.excludedMap != null) {
					MediaLibrary.excludedMap.clear();
					MediaLibrary.writeExcludeMap(Setting.this);
				}
				if (MediaLibrary.mediaPath != null) {
					MediaLibrary.mediaPath.clear();
					MediaLibrary.seliFilelist(Setting.this);
				}
				if (MediaLibrary.mediaPlayTimeMap != null) {
					MediaLibrary.mediaPlayTimeMap.clear();
					MediaLibrary.seliMediaTimeList(Setting.this);
				}
				MainActivity.currentplayPath = "";
				saveSetting(context, "current_playpath", null);
				Toast.makeText(
						Setting.this,
						getResources().getString(R.string.setting_toast_string),
						Toast.LENGTH_SHORT).show();

			} else if (currentKey.equals(getResources().getString(
					R.string.setting_key_update_manul_preference)))// 手动更新
			{
				// The waiting dialog is shown before the thread starts; it can only be closed by
				// the check's finish message reaching the handler.
				if (Global.isNetworkAvailable(Setting.this)||Global.checkMobile(Setting.this)) {
					showDialog(DIALOG_WATING);
					new CheckVersionThread().start();
				} else {
					Toast.makeText(
							Setting.this,
							getResources().getString(R.string.network_unavailable),
							Toast.LENGTH_SHORT).show();
				}

			} else if (currentKey.equals(getResources().getString(
					R.string.setting_cpreference_key_thumb)))// 是否产生缩略图
			{
				// Takes the checkbox's new value, as with the other toggles above.
				createThumb = ((CheckBoxPreference) preference).isChecked();

			} else if (currentKey.equals("setting_key_help")) {
				Intent intent = new Intent(
						Setting.this,
						UserHelpActivity.class);
				startActivity(intent);
				
			} else if (currentKey.equals("setting_key_screen_lock")) {
				
			} else if (currentKey.equals("setting_key_scan_type")) {
				// The result is handled in onActivityResult, which decides whether to offer a
				// refresh.
				Intent intent = new Intent(Setting.this, FileTypeListActivity.class);
				startActivityForResult(intent, request_code_type_select);
			} else if (currentKey.equals("setting_key_background")) {
				Intent colorPickerIntent = new Intent(Setting.this, ActivityPicker.class);
				startActivity(colorPickerIntent);
			} else if (currentKey.equals("setting_key_download_manager")) {
				Intent intent = new Intent(Setting.this, DownloadActivity.class);
				startActivity(intent);
			} else if (currentKey.equals("setting_key_multiple")) {
				// The multi-window list opens only when Global.checkHasData passes; otherwise the
				// no_sdcard message is shown.
				if (Global.checkHasData(this)) {
					Intent intent = new Intent(Setting.this, MultipleWindowListActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, this.getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
				}
			} else if (currentKey.equals("setting_preference_key_help")) {
				Intent intent = new Intent(Setting.this, FAQActivity.class);
				startActivity(intent);
			} else if (currentKey.equals("setting_key_select_boot_list")) {
				Intent intent = new Intent(Setting.this, PlayAfterBootActivity.class);
				startActivity(intent);
			}
			// Logs the two file-filter flags after each click with a key.
			Log.v("condition", bOnlyShowMediaFile+"/"+bShowHideFile);
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return false;
	}

	/**
	 * Picks the typed put from the value's exact class; null goes to putString. A value of any
	 * other class, such as Double, writes nothing, but commit still runs. If the preferences don't
	 * exist yet and no context has been recorded, it returns without saving.
	 */
	public static void saveSetting(Context con, String key, Object value) {
		if (sharepDefault == null) {
			if (context==null) {
				return;
			}

			initSp(con);
		}
		if (edit == null) {
			edit = sharepDefault.edit();
		}

		if (value == null || value.getClass() == String.class) {
			edit.putString(key, (String) value);
		} else if (value.getClass() == Integer.class) {
			edit.putInt(key, (Integer) value);
		} else if (value.getClass() == Long.class) {
			edit.putLong(key, (Long) value);
		} else if (value.getClass() == Boolean.class) {
			edit.putBoolean(key, (Boolean) value);
		} else if (value.getClass() == Float.class) {
			edit.putFloat(key, (Float) value);
		}

		edit.commit();
	}

	/**
	 * The default's runtime class decides which getter runs, and the result comes back as an
	 * Object for the caller to cast. Example: getByKey("sort_count", 0) boxes 0 as an Integer,
	 * runs getInt, and returns the stored count or 0. A null or String default uses getString.
	 * Before any context is known, it returns "" whatever type was asked for.
	 */
	public static Object getByKey(String key, Object defaultValue) {
		if (sharepDefault == null) {
			if (context==null) {
				return "";
			}
			sharepDefault = PreferenceManager
					.getDefaultSharedPreferences(context);
		}

		if (defaultValue == "" || defaultValue == null
				|| defaultValue.getClass() == String.class) {
			defaultValue = sharepDefault.getString(key, (String) defaultValue);
		} else if (defaultValue.getClass() == Integer.class) {
			defaultValue = sharepDefault.getInt(key, (Integer) defaultValue);
		} else if (defaultValue.getClass() == Long.class) {
			defaultValue = sharepDefault.getLong(key, (Long) defaultValue);
		} else if (defaultValue.getClass() == Boolean.class) {
			defaultValue = sharepDefault.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue.getClass() == Float.class) {
			defaultValue = sharepDefault.getFloat(key, (Float) defaultValue);
		}

		return defaultValue;
	}
	
	/**
	 * Internal codes that sendMsg posts to this activity's handler.
	 */
	private static final int MSGID_SHOW_NEWVERSION_DIALOG = 1;
	private static final int MSGID_SHOW_NO_NEWVERSION = 2;
	private static final int MSGID_DISMISS_DIALOG = 3;
	
	/**
	 * The handler is created while the activity is built, so it is tied to the main thread;
	 * messages sent from CheckVersionThread are therefore handled on that thread, where the
	 * dialogs and toasts below can be shown.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSGID_SHOW_NEWVERSION_DIALOG: {
				// Reuses the delete-confirmation layout for the new-version prompt, hiding its
				// title and name views and relabelling the text and both buttons.
				final Dialog newVersionDialog = new Dialog(
						Setting.this, R.style.NoShadowDialogTheme);

				LinearLayout renameLayout = (LinearLayout) LayoutInflater
						.from(Setting.this).inflate(
								R.layout.dialog_delete, null);

				TextView title = (TextView) renameLayout
						.findViewById(R.id.dialog_title);
				title.setVisibility(View.GONE);

				TextView dialog_del_tip = (TextView) renameLayout
						.findViewById(R.id.dialog_del_tip);
				dialog_del_tip.setText(getResources().getString(
						R.string.versiondialog_title));

				TextView delete_name = (TextView) renameLayout
						.findViewById(R.id.delete_name);
				delete_name.setVisibility(View.GONE);

				Button ok = (Button) renameLayout
						.findViewById(R.id.delete_ok);
				ok.setText(getResources().getString(
						R.string.versiondialog_sure));

				Button cancel = (Button) renameLayout
						.findViewById(R.id.delete_cancel);
				cancel.setText(getResources().getString(
						R.string.versiondialog_cancel));

				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newVersionDialog.dismiss();

						// Chinese locales open VersionUpdateLib.downloadUrl1; others open a store
						// page built from this package's name. Any exception, such as no app to
						// handle the view intent, falls back to downloadUrl2, and a failure there
						// is ignored.
						try {
							String marketUrl = "https://play.google.com/store/apps/details?id=";
							String url = "" ;
							if (Locale.getDefault().getLanguage().contains("zh")) {
								url = VersionUpdateLib.downloadUrl1;
							} else {
								PackageManager manager = getPackageManager();
								PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
								url = marketUrl + info.packageName;
							}
							
							Uri myuri = Uri.parse(url);
							Intent downloadIntent = new Intent(
									"android.intent.action.VIEW", myuri);
							startActivity(downloadIntent);
						} catch (Exception ex) {
							try {
								Uri myuri = Uri
										.parse(VersionUpdateLib.downloadUrl2);
								Intent downloadIntent = new Intent(
										"android.intent.action.VIEW", myuri);
								startActivity(downloadIntent);
							} catch (Exception ex2) {
							}
						}
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						newVersionDialog.dismiss();
					}
				});

				newVersionDialog.setContentView(renameLayout);
				// Touching outside the dialog dismisses it, the same as the cancel button.
				newVersionDialog.setCanceledOnTouchOutside(true);

				Window window = newVersionDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// The width comes from Global.dialogWidth; the other window attributes stay as
				// they were.
				lp.width = Global.dialogWidth;

				window.setAttributes(lp);

				newVersionDialog.show();
			}
				break;
			case MSGID_SHOW_NO_NEWVERSION:
				Toast.makeText(
						Setting.this,
						getResources().getString(
								R.string.already_lastversion),
						Toast.LENGTH_SHORT).show();
				break;
			case MSGID_DISMISS_DIALOG:
				dismissDialog(DIALOG_WATING);
				break;
			// RecommendLib's codes arrive from the update checker, which is given this handler.
			// The first two are relayed to the show-new-version and dismiss-waiting cases. The
			// third shows the same toast as MSGID_SHOW_NO_NEWVERSION.
			case RecommendLib.MSG_NEW_VERSION:
				sendMsg(MSGID_SHOW_NEWVERSION_DIALOG);
				break;
			case RecommendLib.MSG_CHECK_FINISHED:
				sendMsg(MSGID_DISMISS_DIALOG);
				break;
			case RecommendLib.MSG_NO_NEW_VERSION:
				Toast.makeText(
						Setting.this,
						getResources().getString(
								R.string.already_lastversion),
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The waiting dialog cannot be cancelled by the user, so it stays up until
		// MSGID_DISMISS_DIALOG (or RecommendLib.MSG_CHECK_FINISHED) arrives from the update check.
		if (id == DIALOG_WATING) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.checking));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;
		} else if (id == DIALOG_REFRUSH) {
			return new AlertDialog.Builder(Setting.this)
					.setTitle(R.string.dialog_message)
					.setMessage(R.string.scan_type_changed)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(Setting.this, ThumbCreateActivity.class), requestCode_Reflash);
						}
					}).setNegativeButton(R.string.cancel, null).create();
		} else
			return super.onCreateDialog(id);
	}

	/**
	 * Runs the update check off the main thread; RecommendLib is given the handler, so its results
	 * come back as messages rather than return values.
	 */
	private class CheckVersionThread extends Thread {
		public void run() {
			RecommendLib mRecommendLib = new RecommendLib(handler);
			mRecommendLib.checkUpdate(Setting.this);
		}
	}

	/**
	 * When the colour differs from the last reported one, it sets a result with action
	 * "background_color" and finishes. Updating originalColor first means each change is reported
	 * only once.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(originalColor != Global.backgroundColor){
			originalColor = Global.backgroundColor;
			Intent intent = new Intent();
			intent.setAction("background_color");
			setResult(RESULT_OK,intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so edits made after this screen is gone no longer
		// reach onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Each request code leads to a different follow-up: close after a new media folder, possibly
	 * prompt after a scan-type change, and always close after a refresh.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode_Change_MediaFile) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == request_code_type_select) {
			// Compares the newly saved scan types with Global.typeList; only a detected change
			// prompts a refresh, and a null on either side skips the check.
			String[] tempList = MediaLibrary.getSelectType(MediaLibrary.readScanTypeList(Setting.this));
			if (tempList != null && Global.typeList != null) {
				if (MediaChecker.checkSelectTypeChanged(tempList, Global.typeList)) {
					showDialog(DIALOG_REFRUSH);
				}
			}
		} else if (requestCode == requestCode_Reflash) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.CustomTheme);
		addPreferencesFromResource(R.xml.setting);
		// Resource keys are resolved once here into the static fields that later comparisons in
		// this class use.
		key_for_ifshow_mediafile = getResources().getString(
				R.string.setting_key_show_media_file_only);
		key_for_ifshow_fileextension = getResources().getString(
				R.string.setting_key_show_file_ext_name);
		key_for_ifshow_hiddenfile = getResources().getString(
				R.string.setting_key_show_hidefile);
		key_for_clear_history = getResources().getString(
				R.string.setting_key_clear_history);
		key_for_about = getResources().getString(R.string.setting_key_about);
		key_for_ifshow_subtitle = getResources().getString(
				R.string.setting_key_showsubtitle_ornot);
		key_for_ifshow_batterymsg = getResources().getString(
				R.string.setting_key_show_batterymsg_ornot);
		key_for_setting_lpreference_key_filelayout = getResources().getString(R.string.setting_lpreference_key_filelayout);
		// From here until onDestroy, every stored change is passed to onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		cbpOnlyShowMediaFile = (CheckBoxPreference) this
				.findPreference(key_for_ifshow_mediafile);
		cbpShowHiddenFile = (CheckBoxPreference) this
				.findPreference(key_for_ifshow_hiddenfile);
		setting_lpreference_key_filelayout = (ListPreference) this
				.findPreference(key_for_setting_lpreference_key_filelayout);
		
		// With no stored layout, pads get value index 1 and default "2", and other devices get
		// index 0 and default "1", matching the fallbacks in loadSetting.
		if (setting_lpreference_key_filelayout.getValue()==null) {
			if (Global.isPad(this)){
				setting_lpreference_key_filelayout.setValueIndex(1);
				setting_lpreference_key_filelayout.setDefaultValue("2");
			} else {
				setting_lpreference_key_filelayout.setValueIndex(0);
			    setting_lpreference_key_filelayout.setDefaultValue("1");
			}
		}
		
		// The setting_bg bitmap is tiled in both directions so it fills the list however tall it
		// grows.
		Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.setting_bg);
		settingBg = new BitmapDrawable(tempBitmap);
		if (settingBg != null) {
			settingBg.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
			settingBg.setDither(true);
		}
		
		ListView pListView = getListView();
		// A cache colour hint of 0 makes the list draw over the tiled background while scrolling
		// instead of over a solid colour.
		pListView.setCacheColorHint(0);
		pListView.setBackgroundDrawable(settingBg);
		
		PreferenceScreen screen = this.getPreferenceScreen();
		// Starts the recursive walk that gives nested screens the same background.
		if (screen != null) {
			setBg(screen);
		}
	}


	
	/**
	 * Walks the preference tree. Each nested PreferenceScreen gets a click listener that sets its
	 * dialog window's background and returns false so normal opening continues. Categories are
	 * searched only for direct PreferenceScreen children; other preferences are left alone.
	 */
	void setBg(Preference preference) {
		if (preference!=null) {
			if (preference instanceof PreferenceScreen) {
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						PreferenceScreen tempScreen = (PreferenceScreen) preference;
						Window window = tempScreen.getDialog().getWindow();
						if (window != null) {
							window.setBackgroundDrawableResource(R.drawable.setting_bg);
						}
						return false;
					}
				});
				
				PreferenceScreen tempScreen = (PreferenceScreen) preference;
				for (int j = 0; j<tempScreen.getPreferenceCount(); j++) {
					Preference tempPreference = tempScreen.getPreference(j);
					setBg(tempPreference);
				}
			} else if (preference instanceof PreferenceCategory) {
				PreferenceCategory pc = (PreferenceCategory) preference;
				for (int i =0; i<pc.getPreferenceCount(); i++) {
					Preference tempPreverence = pc.getPreference(i);
					if (tempPreverence instanceof PreferenceScreen) {
						setBg(tempPreverence);
					}
				}
			}
		}
	}

	/**
	 * Deletes depth-first, children before their folder, so each directory is already empty when
	 * it is deleted; a path that doesn't exist is left as it is.
	 */
	public void deleteAll(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
				return;
			} else {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteAll(files[i]);
				}
				file.delete();
			}
		}
	}
	
	
	/**
	 * Posts an internal code to the handler; used to pass RecommendLib's results on to the
	 * matching internal case.
	 */
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what ;
		handler.sendMessage(msg);
	}
	
	/**
	 * Deletes the thumbnail folder tree and empties GridAdapter's in-memory bitmap table, then
	 * sets thumb_path to null in every case.
	 */
	private void clearThumbs() {
		if (MediaLibrary.thumb_path != null) {
			String thumb_path = MediaLibrary.thumb_path;
			File f = new File(thumb_path);
			deleteAll(f);
			if (GridAdapter.mBitmapTable != null) {
				GridAdapter.mBitmapTable.clear();
			}
		}
		
		MediaLibrary.thumb_path = null;
	}
	
	/**
	 * On back, the result carries the "background_color" action only when the colour changed,
	 * otherwise a plain RESULT_OK; the superclass still gets the key event after finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (originalColor != Global.backgroundColor) {
				originalColor = Global.backgroundColor;
				Intent intent = new Intent();
				intent.setAction("background_color");
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_OK);
			}
		    finish();
		}
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs after each stored change while registered and refreshes only the static field for that
	 * key, using the same defaults as loadSetting. Unlike loadSetting, a bad colour string keeps
	 * the previous colour, and originalColor is left untouched, so onStop and onKeyDown can see
	 * the change.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (sharedPreferences!=null) {
			if (key.equals(getResources().getString(R.string.setting_key_btn_seek_interval))) {
				String ss = sharedPreferences.getString(
						getResources().getString(R.string.setting_key_btn_seek_interval),
						"80");
				try {
					CMPlayer.SEEK_INTERVAL_MIN = Global.parseInt(ss);
				} catch (Exception ex) {
					CMPlayer.SEEK_INTERVAL_MIN = 80;
				}
			}
						
			// The rest of the checks compare the key with one setting each; in the literal-key
			// chain below, at most one branch runs.
			if (sharedPreferences!=null) {
				if (key.equals(key_for_ifshow_subtitle)) {
					bShowSubtitleOrNot = sharedPreferences.getBoolean(key_for_ifshow_subtitle, true);
				} else if (key.equals(key_for_ifshow_batterymsg)) {
					bShowBettoryMsg = sharedPreferences.getBoolean(key_for_ifshow_batterymsg, true);
				} 
				if (key.equals(getResources().getString(R.string.setting_lpreference_key_volume))) {
					// Cleared first so that picking a valid level again turns gestures back on;
					// only an unknown level sets it again.
					CLOSE_GUESTURE = false;
					volumeChangeLevel = sharedPreferences.getString(getResources().getString(R.string.setting_lpreference_key_volume), "2");
					if (volumeChangeLevel!=null && volumeChangeLevel.equals("1")) {
						volumeChangeInterval = VOLUME_INTERVAL_HIGH;
						lightChangeInterval = LIGHT_INTERVAL_HIGH;
					} else if(volumeChangeLevel!=null && volumeChangeLevel.equals("2")) {
						volumeChangeInterval = VOLUME_INTERVAL_MODEL;
						lightChangeInterval = LIGHT_INTERVAL_MODEL;
					} else if(volumeChangeLevel!=null && volumeChangeLevel.equals("3")) {
						volumeChangeInterval = VOLUME_INTERVAL_LOW;
						lightChangeInterval = LIGHT_INTERVAL_LOW;
					} else {
						CLOSE_GUESTURE = true;
					}					
				} 
				
				// Uses the same device-based fallback as loadSetting; only "1" selects list
				// display.
				if (key.equals(getResources().getString(R.string.setting_lpreference_key_filelayout))) {
					String layout;
					if (Global.isPad(this)){
						layout = sharedPreferences.getString(getResources().getString(R.string.setting_lpreference_key_filelayout), "2");
					} else {
						layout = sharedPreferences.getString(getResources().getString(R.string.setting_lpreference_key_filelayout), "1");
					}
					
					if(layout!=null&&layout.equals("1")) {
						MainActivity.isListShow = true;
					} else {
						MainActivity.isListShow = false;
					}		
				}
				
				if (key.equals(getResources().getString(R.string.setting_cpreference_key_default_palymode))) {
					Default_PlayMode_Soft = sharedPreferences.getBoolean(getResources().getString(R.string.setting_cpreference_key_default_palymode), false);
				}
				
				if ("setting_screen_rotation".equals(key)) {
					Global.screen_ratation = sharedPreferences.getBoolean("setting_screen_rotation", false);
				} else if ("setting_encode_style".equals(key)) {
					Global.characterSet = sharedPreferences.getString("setting_encode_style", "Auto");
				} else if ("volume_keys_setting".equals(key)) {
					Global.volumeKeySetting = sharedPreferences.getString(key, "volume_key_valume");
				} else if ("setting_screen_tips".equals(key)) {
					Global.screenTips = sharedPreferences.getBoolean(key, true);
				} else if ("background_keys_setting".equals(key)) {
					String bgColor = sharedPreferences.getString("background_keys_setting", "#EEEEEE");
					try {
						Global.backgroundColor = Color.parseColor(bgColor);
					} catch (Exception e) {}
				} else if ("setting_play_next".equals(key)) {
					Global.playNext = sharedPreferences.getBoolean("setting_play_next", true);
				} else if ("setting_save_volume_brightness".equals(key)) {
					Global.save_brightness_volume = sharedPreferences.getBoolean("setting_save_volume_brightness", true);
				} else if ("setting_key_double_click_to_quit".equals(key)) {
					Global.double_click_to_quit = sharedPreferences.getBoolean("setting_key_double_click_to_quit", false);
				} else if ("setting_skip_checkbox_key".equals(key)) {
					Global.seek_by_percent = sharedPreferences.getBoolean("setting_skip_checkbox_key", false);
				} else if ("setting_thumb_animation".equals(key)) {
					Global.setting_thumb_animation = sharedPreferences.getBoolean("setting_thumb_animation", false);
				} else if ("setting_key_home_operation".equals(key)) {
					Global.operation_of_home_key = sharedPreferences.getString(key, "1");
				} else if ("setting_exit_completely".equals(key)) {
					Global.exitCompletely = sharedPreferences.getBoolean("setting_exit_completely", false);
				} else if ("setting_roll_file_name".equals(key)) {
					Global.displayFileNameCircular = sharedPreferences.getBoolean("setting_roll_file_name", true);
				} else if ("setting_play_screen_off".equals(key)) {
					Global.playWhileScreenOff = sharedPreferences.getBoolean("setting_play_screen_off", false);
				} else if ("setting_key_file_filter".equals(key)) {
					Global.scanFilter = sharedPreferences.getBoolean("setting_key_file_filter", true);
				} else if ("setting_save_player_scale".equals(key)) {
					Global.saveProportionAuto = sharedPreferences.getBoolean("setting_save_player_scale", false);
				} else if ("setting_save_decode_mode".equals(key)) {
					Global.saveDecodeMode = sharedPreferences.getBoolean("setting_save_decode_mode", false);
				}
			}
		}
		
	}
	
    /**
     * Builds the about dialog with three buttons: two open web pages through a view intent, and
     * the third writes a suggestion email whose body comes from HelpUs.getBaseInfo.
     */
    private void showAbout() {
		AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
		aboutDialog.setTitle(R.string.about_title);
		aboutDialog.setView(new AboutView(this));
		aboutDialog.setNegativeButton(R.string.about_blog,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("android.intent.action.VIEW",Uri
								.parse("http://t.sina.com/example"));
						startActivity(intent);
					}
				});
		aboutDialog.setNeutralButton(R.string.about_home_page, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent("android.intent.action.VIEW",Uri
						.parse("http://www.home.example"));
				startActivity(intent);
			}
		});
		aboutDialog.setPositiveButton(R.string.about_suggest,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						try {
							String[] mailto = {"feedback@mail.example"};
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							String emailBody = HelpUs.getBaseInfo();
	 						sendIntent.setType("text/plain");
							// This second setType replaces the first, so the send intent carries
							// message/rfc822.
							sendIntent.setType("message/rfc822");
							sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
							sendIntent.putExtra(Intent.EXTRA_SUBJECT,
									"[MoboPlayer]Suggest");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									emailBody);

							// If no app can take the email intent, the exception leads to the
							// about_no_email_app toast.
							startActivity(sendIntent);
						} catch (Exception ex) {
							Toast.makeText(
									Setting.this,
									getString(R.string.about_no_email_app),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		aboutDialog.show();
	}
}
