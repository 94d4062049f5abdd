package com.talrolio.android.nil.tv;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Message;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.talrolio.android.nil.tv.adapter.PlayerListAdapter;
import com.talrolio.android.nil.tv.lib.SubtitleLib;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.subtitle.OpenSubtitleData;

import java.io.File;
import java.util.ArrayList;

public class SystemPlayer extends BaseActivity implements
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
	
	public static MediaPlayer mSysMp = null;
	private  String mCurrentPath;
	private long mStartTime = 0;
	private int videoWidth;
	private int videoHeight;
	FrameLayout videoLayout = null;
	int playerState = 2;
	ImageView imageSubtitle;
	WindowManager.LayoutParams lp;
	private TextView tvSubtitle;
	private SubtitleLib mSubtitle;
	SurfaceView mSysSufView;
	SurfaceHolder surfaceHolder;
	ImageButton small_close;
	ImageButton small_decrease;
	ImageButton small_enterance;
	ImageButton small_increase;
	ImageButton small_logo;
	private static String filename = "";
	public static WindowManager mWindowManager = null;
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	public RelativeLayout smallVideoView = null;
	FrameLayout smallVideoViewLayout = null;
	ImageView small_video_window_contraller = null;
	ImageView smallVideoMusic = null;
	ImageView smallPlay = null;
	SeekBar smallSeek = null;
	LinearLayout bottomBar = null;
	boolean needMiniVideoWindow = true;
	boolean showingVideoWindow = false;
	/**
	 * -1 means not started. 1 playing, 2 paused and 3 closed are set by the decode methods.
	 */
	public static int decode_audio_state = -1;
	ImageView smallLogo = null;
	PlayerListAdapter playerListAdapter = null;
	int innerSubtitleCount = 0;

	ListView player_playlist = null;
	RelativeLayout player_playlist_layout = null;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<MediaLibrary.MediaItem>();
	int playingIndex = 0;

	int i = 1;

	String fileName = "";
	MediaLibrary.MediaItem currentItem = null;

	LinearLayout toolsBar = null;
	int topBarHeight = 0;
	public static Bitmap musicBitmap = null;

	int minWidth = Global.windowMiniWidth;
	int minHeight = 0;
	int maxWidth = 0;
	int maxHeight = 0;
	int miniVideoWidth = 0;
	int miniVideoHeight = 0;
	float videoScale = 0.0f;
	ArrayList<OpenSubtitleData> subtitleList;

	void initSmallViewLayout() {
		mWindowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		smallVideoView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.layout_small_videoview, null);
		smallLogo = new ImageView(this);
		smallLogo.setBackgroundResource(R.drawable.mobo_small);

		smallLogo.setOnClickListener(small_click_listener);
		smallLogo.setVisibility(View.GONE);

		small_enterance = (ImageButton) smallVideoView
				.findViewById(R.id.mobo_open);
		small_decrease = (ImageButton) smallVideoView
				.findViewById(R.id.smaller);
		small_increase = (ImageButton) smallVideoView
				.findViewById(R.id.bigger);
		small_close = (ImageButton) smallVideoView
				.findViewById(R.id.close);
		small_logo = (ImageButton) smallVideoView
				.findViewById(R.id.mobo_logo);
		smallVideoViewLayout = (FrameLayout) smallVideoView
				.findViewById(R.id.small_video_view_layout);
		toolsBar = (LinearLayout) smallVideoView
				.findViewById(R.id.top_bar);

		small_video_window_contraller = (ImageView) smallVideoView
				.findViewById(R.id.small_video_view_contraller);
		smallVideoMusic = (ImageView) smallVideoView
				.findViewById(R.id.small_video_view_music);

		smallPlay = (ImageView) smallVideoView
				.findViewById(R.id.bottom_play);

		smallSeek = (SeekBar)	smallVideoView.findViewById(R.id.seek_progress);
		bottomBar = (LinearLayout) smallVideoView
				.findViewById(R.id.bottom_bar);

		// Seek progress runs from 0 to 100.
		smallSeek.setMax(100);
		smallSeek.setOnSeekBarChangeListener(smallSeekBarChangeListener);

		small_video_window_contraller.setOnClickListener(small_click_listener);
		small_video_window_contraller.setVisibility(View.GONE);

		// Fit the album art into a 16:9 box no larger than the mini window
		int width = 0, height = 0, bitmapWidth = 240, bitmapHeight = 135 - topBarHeight;
		Bitmap tempBitmap = Global.createAlbumArt(fileName);
		if (tempBitmap == null) {
			tempBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.player_music_bg);
		}
		width = tempBitmap.getWidth();
		height = tempBitmap.getHeight();
		if (width != 0 && height != 0) {
			// With minWidth 320 the 16:9 box is 320x180. Art larger than the box is shrunk to it.
			// Smaller art keeps the 240 x (135 - topBarHeight) default, and so does art reporting
			// a zero size.
			minHeight = minWidth * 9 / 16;
			if (width > minWidth) {
				bitmapWidth = minWidth;
				bitmapHeight = bitmapWidth * 9 / 16;
				if (bitmapHeight > minHeight) {
					bitmapHeight = minHeight;
					bitmapWidth = bitmapHeight * 16 / 9;
				}
			} else if (height > minHeight) {
				bitmapHeight = minHeight;
				bitmapWidth = bitmapHeight * 16 / 9;
			}
		}
		// Reset to 0 so rescaleVideoView treats the base size as not yet computed and derives it
		// from the surface's aspect ratio.
		minHeight = 0;

		musicBitmap = Bitmap.createScaledBitmap(tempBitmap, bitmapWidth,
				bitmapHeight, false);
		if (MediaLibrary.checkIsMusic(fileName)) {
			small_decrease.setVisibility(View.GONE);
			small_increase.setVisibility(View.GONE);
			smallVideoMusic.setImageBitmap(musicBitmap);
			smallVideoMusic.setVisibility(View.VISIBLE);
		}

		small_logo.setOnClickListener(small_click_listener);
		small_close.setOnClickListener(small_click_listener);
		small_enterance.setOnClickListener(small_click_listener);
		small_increase.setOnClickListener(small_click_listener);
		small_decrease.setOnClickListener(small_click_listener);
		smallPlay.setOnClickListener(small_click_listener);

		smallVideoView.setOnTouchListener(mOnTouchListener);
		smallLogo.setOnTouchListener(mOnTouchListener);

		// Added straight to the WindowManager, so the mini player floats above other apps. With
		// LEFT|TOP gravity, x and y are offsets from the top-left corner of the screen.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.format = PixelFormat.RGBA_8888;

		wmParams.x = 0;
		wmParams.y = 50;
	}

	/**
	 * Each call multiplies the current mini size by scale, so repeated calls compound: 1.2 twice
	 * gives 1.44 times the start size. The result always goes into wmParams and
	 * Global.lastMiniVideo*.
	 */
	void rescaleVideoView(float scale) {
		int videoWidth = 0, videoHeight = 0;
		try {
			if (mSysSufView != null) {
				videoWidth = mSysSufView.getWidth();
				videoHeight = mSysSufView.getHeight();
				if(Global.operation_of_home_key.equals("4")){
					miniVideoHeight = miniVideoWidth = 0;
				}else if (MediaLibrary.checkIsMusic(fileName)
						|| videoWidth == 0 || videoHeight == 0) {
					miniVideoWidth = minWidth;
					miniVideoHeight = miniVideoWidth * 9 / 16;
				} else {
					// minHeight 0 means the base size is not yet known. It is filled in once from
					// the surface: minWidth 320 on a 1280x720 surface gives minHeight 180 and
					// videoScale 1.78.
					if (minHeight == 0) {
						minHeight = (int) ((float) videoHeight * minWidth / videoWidth);
						videoScale = (float) videoWidth / videoHeight;
						// A width left in wmParams from an earlier window is kept, and its height
						// is rebuilt from the aspect ratio so the window does not jump back to
						// minimum size.
						if (wmParams.width != 0) {
							miniVideoWidth = wmParams.width;
							miniVideoHeight = (int) (miniVideoWidth / videoScale);
						} else {
							miniVideoWidth = minWidth;
							miniVideoHeight = minHeight;
						}
					}

					miniVideoWidth = (int) (miniVideoWidth * scale);
					miniVideoHeight = (int) (miniVideoHeight * scale);
					if (scale >= 1.0f) {
						// Keep the enlarged window inside the screen, preserving the aspect ratio
						maxWidth = getWindowManager().getDefaultDisplay()
								.getWidth();
						maxHeight = getWindowManager().getDefaultDisplay()
								.getHeight();

						if (miniVideoWidth >= maxWidth) {
							miniVideoWidth = maxWidth;
							miniVideoHeight = (int) (maxWidth / videoScale);
							// The height limit leaves room for the top bar, since the window
							// height is the video height plus topBarHeight.
							if (miniVideoHeight >= maxHeight - topBarHeight) {
								miniVideoHeight = maxHeight - topBarHeight;
								miniVideoWidth = (int) (miniVideoHeight * videoScale);
							}
						} else if (miniVideoHeight >= maxHeight - topBarHeight) {
							miniVideoHeight = maxHeight - topBarHeight;
							miniVideoWidth = (int) (miniVideoHeight * videoScale);
						}
					} else if (scale < 1.0f
							&& (miniVideoWidth < minWidth || miniVideoHeight < minHeight)) {
						miniVideoWidth = minWidth;
						miniVideoHeight = minHeight;
					}
				}
				wmParams.width = miniVideoWidth;
				// The window is taller than the surface by the tool bar, while the surface gets
				// the video size alone.
				wmParams.height = miniVideoHeight + topBarHeight;
				Global.lastMiniVideoWidth = wmParams.width;
				Global.lastMiniVideoHeight = wmParams.height;
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						miniVideoWidth, miniVideoHeight, Gravity.CENTER);
				mSysSufView.setLayoutParams(lp);

				mSysSufView.measure(
						MeasureSpec.makeMeasureSpec(miniVideoWidth,
								MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
								miniVideoHeight, MeasureSpec.EXACTLY));

				smallVideoViewLayout.measure(MeasureSpec.makeMeasureSpec(
						miniVideoWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(miniVideoHeight,
								MeasureSpec.EXACTLY));
				
				smallVideoView.layout(wmParams.x, wmParams.y,
						wmParams.x + wmParams.width,
						wmParams.y + wmParams.height);
				mWindowManager.updateViewLayout(smallVideoView,
						wmParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateViewPosition(int x, int y) {
		wmParams.x = x;
		wmParams.y = y;
		try {
			// updateViewLayout throws if the view is not attached to the window manager. Here that
			// is ignored and only the stored position changes.
			mWindowManager.updateViewLayout(smallVideoView, wmParams);
		} catch (Exception e) {
		}
	}

	private void playMiniVideo(String path) {
		// The new file starts from the beginning. stop and reset bring the player back to Idle,
		// the only state where setDataSource is accepted.
		mStartTime = 0;
		mSysMp.stop();
		mSysMp.reset();
		try {
			if (mCurrentPath.startsWith("content://")) {
				mSysMp.setDataSource(this, Uri.parse(mCurrentPath));
			} else {
				mSysMp.setDataSource(mCurrentPath);
			}
			// Preparation finishes later in onPrepared, not on this call.
			mSysMp.prepareAsync();

			// Keeps the last path segment: "/sdcard/a/b.mp4" gives "b.mp4".
			filename = mCurrentPath.substring(mCurrentPath.lastIndexOf("/") + 1) + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void pauseSmallVideo() {
		if (mSysMp != null) {
			try {
				mSysMp.pause();
				// mStartTime remembers where playback stopped so it can resume there.
				mStartTime = mSysMp.getCurrentPosition();
			} catch (Exception e) {
			}
		}
		// The native audio path is paused only while it is playing (state 1).
		if(decode_audio_state == 1){
			pauseDecodeAudio();
		}
		// playerState 0 is paused and 1 is playing. The field starts at 2, which is set nowhere
		// else.
		playerState = 0;
		if (small_video_window_contraller != null) {
			small_video_window_contraller.setVisibility(View.VISIBLE);
		}

		if (smallPlay != null) {
			smallPlay.setBackgroundResource(R.drawable.videoplayer_control_play);
		}
		releaseScreenOnSetting();
	}

	private void startSmallVideo() {
		if (small_video_window_contraller != null) {
			small_video_window_contraller.setVisibility(View.GONE);
		}
		if (smallPlay != null) {
			smallPlay.setBackgroundResource(R.drawable.videoplayer_control_pause);
		}
		if (mSysMp != null) {
			try {
				mSysMp.start();
			} catch (Exception e) {
			}
		}

		playerState = 1;
	}

	/**
	 * The player is stopped and released, not paused. Playing again needs a new MediaPlayer. The
	 * floating window shrinks to the logo's drawable size.
	 */
	private void minimizeWindow() {
		try {
			smallVideoViewLayout.removeView(mSysSufView);
			mSysMp.stop();
			mSysMp.release();

			wmParams.width = smallLogo.getBackground().getIntrinsicWidth();
			wmParams.height = smallLogo.getBackground().getIntrinsicHeight();
			mWindowManager.addView(smallLogo, wmParams);
			smallVideoView.setVisibility(View.GONE);
			smallLogo.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			// If anything failed part way, playback will start over from position 0.
			mStartTime = 0;
		}

	}

	/**
	 * The new surface is attached first. Its surfaceCreated callback arrives once the window is
	 * visible again.
	 */
	private void restoreWindow() {
		initSmallVideoView();
		mWindowManager.removeView(smallLogo);

		wmParams.width = miniVideoWidth;
		wmParams.height = miniVideoHeight;
		mWindowManager.updateViewLayout(smallVideoView, wmParams);
		smallVideoView.setVisibility(View.VISIBLE);
	}

	private void initSmallVideoView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				miniVideoWidth, miniVideoHeight, Gravity.CENTER);
		mSysSufView = new SurfaceView(this);
		surfaceHolder = mSysSufView.getHolder();
		// Push-buffer surfaces are what MediaPlayer renders into on older Android releases.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		// Index 0 keeps the video underneath the controls and music image in the same layout.
		smallVideoViewLayout.addView(mSysSufView, 0);
		mSysSufView.setLayoutParams(lp);
	}

	private void stopSmallVideo() {
		// After minimizeWindow the player has been released and only the logo is shown. Pausing is
		// skipped then, because pause on a released MediaPlayer throws.
		if (!smallLogo.isShown() && mSysMp != null) {
			mSysMp.pause();
		}
		danmakuPause();
		if (smallVideoViewLayout != null && mSysSufView != null) {
			smallVideoViewLayout.removeView(mSysSufView);
		}
		// The surface moves back to the full-screen layout at index 0, behind any views already
		// there.
		videoLayout.addView(mSysSufView, 0);
		if (mWindowManager != null && smallVideoView != null) {
			try {
				mWindowManager.removeView(smallVideoView);
			} catch (Exception e) {
			}
			// Clearing these means updateViewPosition and rescaleVideoView can no longer reach the
			// window, and showingVideoWindow reports it closed.
			mWindowManager = null;
			smallVideoView = null;
			showingVideoWindow = false;
		}
	}


	/**
	 * Distance between the first two touch points: (0,0) and (3,4) give 5. With fewer than two
	 * pointers the result is 0.
	 */
	private float spacing(MotionEvent event) {
		float process = 0;
		if (event.getPointerCount() >= 2) {
			try {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				process = FloatMath.sqrt(x * x + y * y);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return process;
	}

	void onPlayListButtonClicked() {
		if (playList != null && playList.size() > 0) {
			if (!player_playlist_layout.isShown()) {
				player_playlist_layout.setVisibility(View.VISIBLE);
				// playingIndex is checked against the list size before it is used to select a row.
				if (playList != null && playList.size() > 0
						&& playingIndex < playList.size()) {
					playerListAdapter.setSelectIndex(playingIndex);
					player_playlist.requestFocus();
					player_playlist.setSelection(playingIndex);
				}
			} else {
				player_playlist_layout.setVisibility(View.GONE);
			}
		}
	}
	
	void startDecodeAudio(){
		nativePlay();
		decode_audio_state = 1;
	}
	
	void pauseDecodeAudio(){
		nativePause();
		decode_audio_state = 2;
	}
	
	void stopDecodeAudio(){
		nativeClose();
		decode_audio_state = 3;
	}
	
	void seekAudio(long seektime){
		nativeSeek(seektime);
	}

	public boolean checkWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Reports false when the device has no Wi-Fi info or a null state. Only a CONNECTED state
		// counts.
		if (netInfo != null) {
			State state = netInfo.getState();
			if (state != null) {
				return state.equals(State.CONNECTED);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean checkMobile() {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null) {
			State state = netInfo.getState();
			if (state != null) {
				result = state.equals(State.CONNECTED);
			}
		}

		return result;
	}

	public void showDialogs(final int id) {
		switch (id) {
		case 1:
		case 2:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.app_name);
			builder2.setMessage(R.string.network_changed);
			builder2.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Id 2 resumes a paused player in whichever view is active. Id 1
							// rebuilds the video view.
							if (2 == id) {
								try {
									if (mSysMp != null
											&& !mSysMp.isPlaying()) {
										if(showingVideoWindow){
											startSmallVideo();
										}else{
											switchPlayState();
										}
										
									}
								} catch (Exception e) {
								}
							}else if(1 == id){
								initVideoView();
							}
						}
					});
			// Cancel and back both close the activity. needMiniVideoWindow is cleared first, so no
			// floating window follows.
			builder2.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							needMiniVideoWindow = false;
							finish();
						}
					});
			builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					needMiniVideoWindow = false;
					finish();
				}
			});
			builder2.show();
			break;
		case 3:
			if (currentItem != null && currentItem.subtitleList != null
					&& currentItem.subtitleList.size() > 0) {
				final int subtitleCount = currentItem.subtitleList.size();
				if (subtitleCount > 0) {
					innerSubtitleCount = 0;
					ArrayList<String> subtitleArrayList = new ArrayList<String>();

					// External subtitle files are listed; the rest count as embedded ones
					for (int index = 0; index < subtitleCount; index++) {
						String name = currentItem.subtitleList.get(index).name;
						SubtitleLib subtitleLib = new SubtitleLib();
						File subtitleFile = new File(name);
						if (subtitleFile.exists()
								&& subtitleLib.isMatchSubtitle(name, name)) {
							subtitleArrayList.add(name);
						} else {
							innerSubtitleCount += 1;
						}
					}
					if (subtitleArrayList.size() > 0) {
						CharSequence[] subtitle = new CharSequence[subtitleArrayList
								.size()];
						for (int j = 0; j < subtitleArrayList.size(); j++) {
							subtitle[j] = subtitleArrayList.get(j);
						}
						// subtitleSelectedIndex numbers embedded tracks first, then external
						// files. With 2 embedded entries, stored index 3 selects dialog row 1. A
						// stored embedded index preselects row 0.
						int selectIndex;
						if (currentItem.subtitleSelectedIndex < innerSubtitleCount) {
							selectIndex = 0;
						} else {
							selectIndex = currentItem.subtitleSelectedIndex
									- innerSubtitleCount;
						}
						AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
						builder3.setTitle(R.string.app_name);
						builder3.setSingleChoiceItems(subtitle, selectIndex,
								new DialogInterface.OnClickListener() {
			
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Converts the row back to the combined numbering: row 2
										// with 2 embedded entries stores 4.
										currentItem.subtitleSelectedIndex = innerSubtitleCount
												+ whichButton;
										dialog.cancel();
									}
								});
			
						builder3.show();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	void checkAndLoadSubtitle() {
		if (Setting.bShowSubtitleOrNot) {
			imageSubtitle.setVisibility(View.VISIBLE);
			tvSubtitle.setVisibility(View.VISIBLE);

			// The SubtitleLib is created once and reused on later calls.
			if (mSubtitle == null) {
				mSubtitle = new SubtitleLib();
			}
			if (mSubtitle.loadSubTitleByVideo(fileName)) {
				if (mSubtitle.subtitlePath != null) {
					String subtitlePath = mSubtitle.subtitlePath;
					// Only a non-empty path found next to the video is loaded.
					if (subtitlePath != null && !subtitlePath.equals("")) {
						addSubtitle(subtitlePath, null);
					}
				}
			}
		} else {
			// With subtitles disabled, nothing is loaded and handler message 3 is sent instead.
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}
}
