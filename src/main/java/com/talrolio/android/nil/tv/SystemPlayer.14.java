package com.talrolio.android.nil.tv;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;
import com.talrolio.android.view.QuickSeekView;
import java.util.ArrayList;

public class SystemPlayer extends BaseActivity implements
		MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback,
		MediaPlayer.OnVideoSizeChangedListener
{
	/**
	 * Static, so every SystemPlayer instance and any other class sees the same player.
	 */
	public static MediaPlayer mSysMp;
	static int flag = 0;

	float currenVolume;
	float currentLight;
	private String mCurrentPath;
	private SubtitleLib mSubtitle;
	Button onLineSubtitleBut;
	SeekBar playerSeekBar;
	ImageView player_quick_seek_invisible;
	ImageView player_quick_seek_visible;
	QuickSeekView player_seek_image;
	TextView player_subtitle_adjust_amount;
	ImageView player_subtitle_adjust_decrease;
	ImageView player_subtitle_adjust_increase;
	TextView scale_tip;
	LinearLayout searchSubtitleOnline;
	LinearLayout switchSubtitle;
	boolean fromPlaylist = false;
	boolean decodeError = false;
	int innerSubtitleCount = 0;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>();
	int playingIndex = 0;
	int i = 1;
	int bottomBarTime = 0;
	public int subtitleDelay = 0;
	int volume = 0;
	private boolean mLockScreen = false;
	ArrayList<OpenSubtitleData> subtitleList;
	DialogInterface.OnClickListener onClickListener;
	boolean isHomeKeyPressed;

	int playerState = 2;

	boolean mShownPlayContollerPanel = true;

	boolean isBackKeyPressed = false;

	/**
	 * Loop-part mode is 4. The range must start at or after 0 and end strictly after its start, so
	 * an end equal to the start fails.
	 */
	public boolean isValidteLoopPart()
	{
		return play_recyle_mode == 4
				&& recyle_partly_start_time >= 0
				&& recyle_partly_end_time > recyle_partly_start_time;
	}

	public void stopPlay()
	{
		isBackKeyPressed = true;
		setPlayerResult(false);
		if (!Setting.CLOSE_GUESTURE && fileName != null)
		{
			// -1 marks a level that was never set. Only real values are stored, both under this
			// file's own key and as the default for later files.
			if (this.currenVolume!=-1)
			{
				Setting.saveSetting(this, fileName+":vol", this.currenVolume);
				Setting.saveSetting(this, "CMVolume", this.currenVolume);
				Global.defaultVolume = this.currenVolume;
			}
			if (this.currentLight!=-1)
			{
				Setting.saveSetting(this, fileName+":lig", this.currentLight);
				Setting.saveSetting(this, "CMLight", this.currentLight);
				Global.defaultLight = this.currentLight;
			}
		}
		needMiniVideoWindow = false;
		// Closing and nulling the subtitle keeps a later stopPlay or decodeError from closing it a
		// second time.
		if (mSubtitle !=  null)
		{
			mSubtitle.closeAllSubtitle();
			mSubtitle = null;
		}
		finish();
	}
	int h;
	int w;
	boolean isGestureScrolling = false;
	class OpensubtitleRunnable implements Runnable
	{
		int flag;
		public OpensubtitleRunnable(int f)
		{
			this.flag = f;
		}
		public void run()
		{

			// Flag 1 only shows the switch button, and only when the item has more subtitles than
			// the innerSubtitleCount embedded ones.
			if (flag == 1) {

				if (currentItem != null && currentItem.subtitleList != null && currentItem.subtitleList.size()>innerSubtitleCount) {
					switchSubtitle.setVisibility(View.VISIBLE);
				}

			} else {
				searchSubtitleOnline.setEnabled(true);
				onLineSubtitleBut.setEnabled(true);
				searchProgress.setVisibility(View.GONE);

				// Each entry is the file name with the language on a second line. The dialog opens
				// with nothing checked (-1).
				String[] subtitleArray = new String[ subtitleList.size() ];
				for ( int i = 0 ; i < subtitleList.size() ; i ++) {
					OpenSubtitleData tempData = subtitleList.get(i);
					subtitleArray[i] = tempData.SubFileName + "\r\n" + tempData.LanguageName;
				}
				try{
					AlertDialog.Builder  builder = new AlertDialog.Builder(SystemPlayer.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setSingleChoiceItems(subtitleArray, -1, onClickListener);
					builder.show();
				}catch(Exception e)
				{
					return;
				}
			}

		}
	}
	/**
	 * Rows are display-only: isEnabled is false for every position, and a null list counts as
	 * empty. Each row gets a freshly inflated view tagged with its OpenSubtitleData.
	 */
	class SubtitleAdapter implements ListAdapter
	{
		LayoutInflater inflater = null;
		String titleDownloads = null;
		String titleLanguage = null;
		public SubtitleAdapter()
		{
			inflater = LayoutInflater.from(SystemPlayer.this);
			titleDownloads = SystemPlayer.this.getString(R.string.subtitle_downloads);
			titleLanguage = SystemPlayer.this.getString(R.string.subtitle_language);
		}
		public boolean areAllItemsEnabled() {
			return false;
		}
		public boolean isEnabled(int position) {
			return false;
		}
		public void registerDataSetObserver(DataSetObserver observer) {
		}
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		public int getCount() {
			return subtitleList != null? subtitleList.size(): 0;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public int getItemViewType(int position) {
			return 1;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			OpenSubtitleData subtitleData = subtitleList.get(position);
			RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.adapter_download_subtitle, null);
			TextView subTitle = (TextView)layout.findViewById(R.id.subtitle_name);
			TextView subDownloadCount = (TextView)layout.findViewById(R.id.subtitle_download_count);
			TextView subLanuage = (TextView)layout.findViewById(R.id.subtitle_lanuage);
			subTitle.setText("" + subtitleData.SubFileName);
			subDownloadCount.setText(titleDownloads +subtitleData.SubDownloadsCnt);
			subLanuage.setText(titleLanguage+subtitleData.LanguageName);

			layout.setTag(subtitleData);
			return layout;
		}
		public int getViewTypeCount() {
			return 1;
		}
		public boolean hasStableIds() {
			return false;
		}
		public boolean isEmpty() {
			return false;
		}
	}
	public class HideControllPanelThread extends Thread
	{
		public void run()
		{
			try
			{

				// The panel state is read after the 8 s wait, so a panel hidden in the meantime
				// gets no message 0.
				Thread.sleep(8 * 1000);
				if (mShownPlayContollerPanel)
				{
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	PopupWindow subAdjustPopupWindow;
	class HideScaleTipThread extends Thread {
		@Override
		public void run() {
			try
			{
				// After 3 s, message 1 is sent only if the tip is still visible.
				sleep(3 * 1000);
				if (scale_tip.getVisibility() == View.VISIBLE)
				{
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	ProgressBar searchProgress;
	boolean isCut;
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// While isCut is set, taps and scrolls are ignored. A double tap toggles playback and
			// also brings back a hidden panel, even if switchPlayState throws.
			if (!isCut)
			{
				try {
					switchPlayState();
				} catch (Exception e1) {

				}
				if (!mShownPlayContollerPanel)
				{
					switchPlayContollerPanel();
				}
			}
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {

			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (!MediaLibrary.checkIsMusic(fileName))
			{
				startScreenShot();
			}

			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			if (!isCut)
			{
				bottomBarTime = 0;
				int y = (int) e1.getY();
				int i = (int) e1.getX();
				int disx = (int) (e2.getX() - e1.getX());
				float disy = e2.getY() - e1.getY();

				// steeper than 45 degrees: vertical gesture for light / volume
				float areaTag = Math.abs((e1.getY() - e2.getY())
						/ (e1.getX() - e2.getX()));
				// Screen size is read on the first scroll and cached in h and w.
				if (h == 0 || w == 0)
				{
					Global.getRealSize(SystemPlayer.this);
					h = Global.realScreenHeight;
					w = Global.realScreenWidth;
				}
				// With float division, a purely vertical drag gives Infinity and counts as
				// vertical. No movement on either axis gives NaN, which fails this test and falls
				// through to seeking.
				if (areaTag > 1)
				{
					// Only the outer quarters react. On a 1920 px wide screen, x up to 480 sets
					// light and x above 1440 sets volume; vertical drags in between do nothing.
					// The y distance is negated, so dragging up raises the level.
					if (e2.getX() <= w / 4)
					{
						if (!Setting.CLOSE_GUESTURE)
							changeLight(-disy);
					}
					else if (e2.getX() > (w * 3 / 4.0f))
					{
						if (!Setting.CLOSE_GUESTURE)
							changeVolume(-disy);
					}
				}
				else
				{
					// Seeking runs on the first scroll event, then only when the x distance is a
					// multiple of 3, which thins out changeTime calls.
					if (disx % 3 == 0 || !isGestureScrolling)
					{
						changeTime(disx, y, w, h);
					}
				}
				if (!isGestureScrolling)
					isGestureScrolling = true;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {

			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			bottomBarTime = 0;
			switchPlayContollerPanel();
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return super.onSingleTapUp(e);
		}
	}

	void exchangeQuickSeek(boolean exchange)
	{
		// false restores the normal seek bar. The quick-seek toggle stays hidden for music files.
		if (!exchange)
		{
			player_seek_image.setVisibility(View.GONE);
			player_quick_seek_invisible.setVisibility(View.GONE);
			if (!MediaLibrary.checkIsMusic(fileName))
				player_quick_seek_visible.setVisibility(View.VISIBLE);
			playerSeekBar.setVisibility(View.VISIBLE);
		}
		else
		{
			player_seek_image.setVisibility(View.VISIBLE);
			player_quick_seek_invisible.setVisibility(View.VISIBLE);
			player_quick_seek_visible.setVisibility(View.GONE);
			playerSeekBar.setVisibility(View.GONE);
		}
	}

	public int play_recyle_mode;
	public int recyle_partly_start_time, recyle_partly_end_time;

	void decodeError()
	{
		// && binds before ||, so this reads showingVideoWindow && (more teleplay items remain ||
		// fromPlaylist). The next playlist item is then tried; past the end, nothing more plays.
		if (showingVideoWindow && (Global.teleplayList.size()>1 && Global.currentIndex<Global.teleplayList.size()-1 || fromPlaylist))
		{
			playingIndex++;
			if (playingIndex<playList.size())
			{
				mCurrentPath = playList.get(playingIndex).filefullpath;
				playMiniVideo(mCurrentPath);
			}
		}
		else
		{
			decodeError = true;
			needMiniVideoWindow = false;
			if (mSubtitle!= null)
			{
				mSubtitle.closeAllSubtitle();
				mSubtitle = null;
			}
			finish();
			// flag is static, so the toast appears only for the first decode error that ends any
			// SystemPlayer in this process.
			if (showingVideoWindow)
				stopSmallVideo();
			else if (flag++<1)
				Toast.makeText(this,
						getResources().getString(R.string.select_cmplayer),
						Toast.LENGTH_SHORT).show();
		}
	}

	public void showSubtitleAdjustDialog(View view)
	{
		bottomBarTime = 0;
		if (!isFinishing() && view != null)
		{
			LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.dialog_player_subtitle_adjust, null);
			player_subtitle_adjust_increase = (ImageView) layout.findViewById(R.id.player_subtitle_adjust_increase);
			player_subtitle_adjust_decrease = (ImageView) layout.findViewById(R.id.player_subtitle_adjust_decrease);
			player_subtitle_adjust_amount = (TextView) layout.findViewById(R.id.player_subtitle_adjust_amount);
			// subtitleDelay is in milliseconds and is shown in seconds: 600 displays as 0.6. It
			// has no upper or lower bound.
			player_subtitle_adjust_amount.setText("" + subtitleDelay / 1000.0f);
			// each click moves the subtitles by 300 ms
			player_subtitle_adjust_increase.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					bottomBarTime = 0;
					subtitleDelay += 300;
					player_subtitle_adjust_amount.setText("" + subtitleDelay / 1000.0f);
				}
			});
			player_subtitle_adjust_decrease.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					bottomBarTime = 0;
					subtitleDelay -= 300;
					player_subtitle_adjust_amount.setText("" + subtitleDelay / 1000.0f);
				}
			});
			subAdjustPopupWindow = new PopupWindow(layout, Global.screenWidth, Global.screenHeight);
			// Not focusable, so key events keep going to the player while the adjuster is open.
			subAdjustPopupWindow.setFocusable(false);
			subAdjustPopupWindow.setOutsideTouchable(true);
			subAdjustPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			subAdjustPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			subAdjustPopupWindow.setContentView(layout);
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// Placed one and a half view widths right of the view's left edge, at a third of its
			// top. A 60 px view at (100, 900) gives (190, 300).
			subAdjustPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0] + view.getWidth() * 3 / 2, location[1] / 3);
		}
	}

	public class HomeKeyBroadCastReceiver extends BroadcastReceiver {
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		// recent apps key
		static final String SYSTEM_RECENT_APPS = "recentapps";
		public void onReceive(Context context, Intent intent)
		{
			// ACTION_CLOSE_SYSTEM_DIALOGS carries its cause in the "reason" extra. Only the home
			// key sets isHomeKeyPressed, and nothing here clears it.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						// home key pressed
						isHomeKeyPressed = true;
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
						// recent apps key: nothing to do
					}
				}
			}
		}
	}

	int index_of_audio_track = 0;

	String fileName = "";
	MediaLibrary.MediaItem currentItem = null;
	class AudioDecoderThread extends Thread
	{
		public AudioDecoderThread(int index_of_audio_track)
		{
			// The index is stored on the activity, not the thread, so run uses whatever index was
			// stored last.
			SystemPlayer.this.index_of_audio_track = index_of_audio_track;
		}
		@Override
		public void run()
		{
			// Any running native decoding is stopped before the file is reopened on the chosen
			// track.
			stopDecodeAudio();
			decodeAudioBySoft = true;

			nativeOpen(mCurrentPath, NativeLibrary.getSDKVersionNumber(),
					index_of_audio_track+"\n"+0
					+"\n"+1
					+"\n"+(false));
			startDecodeAudio();
			// Native audio starts at the system player's position and stays paused when
			// playerState is 0.
			seekAudio(mgetCurrentPosition());
			if (playerState == 0)
			{
				pauseDecodeAudio();
			}
			// the system player is muted while the audio is decoded natively
			if (mSysMp!= null)
				mSysMp.setVolume(0, 0);
			// With volume 0 the ratio is skipped, which avoids dividing by zero. Otherwise a level
			// above volume becomes a multiplier, e.g. 12 over 8 gives 1.5.
			if (volume > 0)
			{
				if (currenVolume > volume)
				{
					nativeSetVolumeMultiplier(currenVolume/volume);
				}
			}
		}
	}
	boolean needMiniVideoWindow = true;// whether the small video window may be shown
	ImageView small_video_window_contraller = null;
	boolean showingVideoWindow = false;
	boolean decodeAudioBySoft = false;

	private native void nativeSeek(long time);
	public native void nativeClose();
	public native String nativeGetPlayInfo();
	public native float nativeGetVolumeMultiplier();
	public native int nativeOpen(String path, int sdkVersion, String options);
	public native void nativePause();
	public native void nativePlay();
	public native void nativeSetVolumeMultiplier(float multiplier);

	class PhoneStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any action with a name toggles playback in full screen. In the small window it only
			// pauses, and only while its controller is hidden.
			if( action == null) return;
			if (mSysMp != null)
			try {

				if (showingVideoWindow && small_video_window_contraller != null && small_video_window_contraller.getVisibility() == View.GONE)
					pauseSmallVideo();
				else if (!showingVideoWindow)
					switchPlayState();
			}catch(Exception e){}
		}

	}
	int lastState = -1;
	class PhoneScreenReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// With playWhileScreenOff set, screen changes are ignored.
			if (!Global.playWhileScreenOff && mSysMp!= null)
			{
				String action = intent.getAction();
				if (action == null)
					return;
				if(action.equals(Intent.ACTION_SCREEN_OFF))
				{
					if (showingVideoWindow)
					{
						// Only the small-window path records lastState, so unlocking resumes the
						// small video only if it was playing at screen off.
						lastState = playerState;
						if (small_video_window_contraller !=null && small_video_window_contraller.getVisibility() == View.GONE)
							pauseSmallVideo();
					}
					else if (!showingVideoWindow && playerState == 1)
						switchPlayState();
				}
				else if(action.equals(Intent.ACTION_USER_PRESENT))
				{
						if (showingVideoWindow && small_video_window_contraller != null)
						{
								if (lastState == 1)
								{
									startSmallVideo();
								}
						}
						else if (!showingVideoWindow && lastState == 1 && playerState != 1)
							switchPlayState();
				}
			}
		}
    }

	boolean isRingCame = false;
	class PhoneCommingListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state,
				String incomingNumber)
		{
			// If reading the position throws, this call state change is dropped entirely.
			try{
				if (mSysMp!=null)
				{
					if (mSysMp.isLooping()) {
						mSysMp.getCurrentPosition();
					}
				}
			}catch(Exception e){e.printStackTrace();return;}
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// nothing is resumed when the call ends
					if (showingVideoWindow && small_video_window_contraller != null
							&& small_video_window_contraller.getVisibility() != View.VISIBLE)
					{
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (showingVideoWindow && small_video_window_contraller != null
							&& small_video_window_contraller.getVisibility() == View.GONE)
					{
						pauseSmallVideo();
						minimizeWindow();
					}
					else if(!showingVideoWindow)
					{
						// A ringing call in full screen turns off the mini window for this
						// activity and unlocks a locked panel.
						needMiniVideoWindow = false;
						isRingCame = true;
						if (mLockScreen)
							unlockPanel();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (showingVideoWindow && small_video_window_contraller != null
							&& small_video_window_contraller.getVisibility() == View.GONE)
						pauseSmallVideo();
					else if (!showingVideoWindow && playerState == 1)
					{
						playerState = 0;
						switchPlayState();
					}
					break;
				default:
					break;
			}
		}
	}
}
