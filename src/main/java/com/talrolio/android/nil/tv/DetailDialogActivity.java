/*
 * Shows a dialog-style screen with one media file's details and can ask the user to confirm
 * playing it. onCreate reads the intent extras and looks the path up in MediaLibrary.mediaHashMap.
 * With an entry, it fills the static fields and builds one radio button, with detail rows, per
 * audio track and per subtitle; without one, it falls back to the file's name and size and a
 * stored play time. changeListener writes the chosen track back into the item, and the play button
 * hands it to MainActivity.startPlay. onStart measures the content and caps the window height at
 * 80% of the display.
 */
package com.talrolio.android.nil.tv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;

import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;

/**
 * Fields are filled in onCreate and read later by the two listeners and by the sizing callbacks;
 * most stay null when the intent carries no pathKey.
 */
public class DetailDialogActivity extends BaseActivity {
	WindowManager wm = null;
	/**
	 * The default display is read again in onStart and onConfigurationChanged, so its current
	 * width and height drive each resize.
	 */
	Display display = null;
	/**
	 * Entry from MediaLibrary.mediaHashMap for the path; it is null when the map is null or has no
	 * entry, which selects the file-based fallback and makes the play button only close the
	 * screen.
	 */
	MediaLibrary.MediaItem item = null;
	
	LinearLayout detailLayout1, detailLayout, detailButton ;
	LinearLayout subtitleLayout, audioLayout, video_layout ;
	RadioGroup subtitle, soundTrack ;
	Button play, cancel ;
	Button butClose = null ;
	
	/**
	 * Running counter for radio button ids, shared by the audio and subtitle loops; see the id
	 * example in the audio loop.
	 */
	int idIndex = 0 ;
	/**
	 * Prompt text chosen from the track and subtitle counts; it stays empty when the item has
	 * neither.
	 */
	String message = "" ;
	TextView messageInfo ;
	/**
	 * Set from the open_video extra; true means the screen was opened to confirm playback, and
	 * only then can the play button start the player.
	 */
	boolean openVideo = false ;
	/**
	 * playIndex and playList come from the intent and are passed unchanged to
	 * MainActivity.startPlay.
	 */
	int playIndex = 0 ;
	ArrayList<MediaLibrary.MediaItem> playList = new ArrayList<>() ;
	
	/**
	 * Reused for each radio button as it is built; only the last one created stays referenced
	 * here.
	 */
	RadioButton mRadioButton ;
	/**
	 * Unconstrained content height measured in onStart; onConfigurationChanged reuses it rather
	 * than measuring again.
	 */
	int realHeight = 0 ; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_detail);
		
		wm = getWindowManager();
		display = wm.getDefaultDisplay();
		// Width is 83% of the display width, truncated, e.g. 1920 px gives 1593 px.
		int width = display.getWidth();
		width = (int) (width * 0.83);
		int height = display.getHeight() ;
		height = (int) (height * 0.8) ;
		Intent intent = getIntent();
		if (intent != null) {
			openVideo = intent.getBooleanExtra("open_video", false);
			// Unchecked cast; if the extra is missing this yields null, replacing the empty list
			// the field started with, and that null is what startPlay would then receive.
			playList = (ArrayList<MediaLibrary.MediaItem>) intent
					.getSerializableExtra("playList");
			playIndex = intent.getIntExtra("playIndex", 0);
			String path = intent.getStringExtra("pathKey");
			// Everything else, including detailLayout which onStart measures, is only set up
			// inside this branch, so callers are expected to supply pathKey.
			if (path != null) {
				// 获得各界面元素
				TextView tvTitle = (TextView) findViewById(R.id.tvtitle);
				TextView tvPath = (TextView) findViewById(R.id.tvfilepath);
				TextView tvSize = (TextView) findViewById(R.id.tvfilesize);
				LinearLayout tvformat_layout = (LinearLayout) findViewById(R.id.tvformat_layout);
				TextView tvFormat = (TextView) findViewById(R.id.tvformat);
				LinearLayout tvresl_layout = (LinearLayout) findViewById(R.id.tvresl_layout);
				TextView tvRes = (TextView) findViewById(R.id.tvresl);
				TextView tvPlaytime = (TextView) findViewById(R.id.tvplaytime);
				TextView stream_1 = (TextView) findViewById(R.id.stream_1);
				LinearLayout tvMax_layout = (LinearLayout) findViewById(R.id.tvMax_layout);
				TextView tvMax = (TextView) findViewById(R.id.tvMax);
				TextView tvfilename = (TextView) findViewById(R.id.tvfilename);
				LinearLayout tvcodec_layout = (LinearLayout) findViewById(R.id.tvcodec_layout);
				TextView tvcodec = (TextView) findViewById(R.id.tvcodec);
				TextView tvframerate = (TextView) findViewById(R.id.tvframerate);
				LinearLayout tvframerate_layout = (LinearLayout) findViewById(R.id.tvframerate_layout);
				
				
				detailLayout1 = (LinearLayout) findViewById(R.id.detail_layout1);
				detailButton = (LinearLayout) findViewById(R.id.detail_play_layout);
				play = (Button) findViewById(R.id.detail_start_play);
				cancel = (Button) findViewById(R.id.detail_cancel);
				play.setOnClickListener(clickListener);
				cancel.setOnClickListener(clickListener);
				messageInfo = (TextView) findViewById(R.id.detail_message);
				subtitleLayout = (LinearLayout) findViewById(R.id.subtitle_layout);
				audioLayout = (LinearLayout) findViewById(R.id.audio_layout);
				video_layout = (LinearLayout) findViewById(R.id.video_layout);
				
				detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
				// The full path string is the lookup key into the shared media map.
				if (MediaLibrary.mediaHashMap != null) {
					item = MediaLibrary.mediaHashMap.get(path);
				}
				if (item != null) {
					
					// 第一个音轨的流编号：有视频流时为2，否则为1
					int videoNum = 2;
                    // Both lists must be non-null here. Only audio tracks selects the multi sound
                    // track text, only subtitles the multi subtitle text, and both the combined
                    // text.
                    if (item.subtitleList.size() > 0 || item.audioInfoList.size() > 0) {
                        if (item.subtitleList.size() == 0) {
                            message = getResources().getString(
                                    R.string.muti_sound_track);
                        } else if (item.audioInfoList.size() == 0) {
                            message = getResources().getString(
                                    R.string.muti_subtitle);
                        } else {
                            message = getResources().getString(
                                    R.string.muti_subtitle_sound);
                        }

                    }

					// Confirmation mode is used only when playback was requested and this item has
					// not been prompted yet. hasAlert is set and MediaLibrary.seliMediaList is
					// called with this activity, so while the flag stays true later openings take
					// the details branch.
					if (openVideo && !item.hasAlert) {
						detailLayout1.setVisibility(View.GONE);
						detailButton.setVisibility(View.VISIBLE);
						messageInfo.setVisibility(View.VISIBLE);
						tvTitle.setVisibility(View.VISIBLE); 
						cancel.setVisibility(View.VISIBLE);
						messageInfo.setText(message);
						play.setText(R.string.start_play);
						item.hasAlert = true;
						MediaLibrary.seliMediaList(DetailDialogActivity.this);
					} else {
						// Details mode shows the full information block and a single OK button. If
						// openVideo is still true because the item was already prompted, pressing
						// OK here still starts playback through clickListener.
						detailLayout1.setVisibility(View.VISIBLE);
						detailButton.setVisibility(View.VISIBLE);
						tvTitle.setVisibility(View.GONE);
						messageInfo.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						play.setText(R.string.ok);
					}
					tvTitle.setText(item.fileName);
					tvfilename.setText(item.fileName);
					tvPath.setText(item.filefullpath.toString());
					tvSize.setText(MainActivity.formatFileSize(item.fileSize));

					// 视频格式
					if (item.fileFormat != null && !item.fileFormat.equals("")) {
						tvformat_layout.setVisibility(View.VISIBLE);
						tvFormat.setText(item.fileFormat);
					} else {
						tvformat_layout.setVisibility(View.GONE);
					}

					// 视频信息
					if ((item.resolution != null && !item.resolution.equals(""))
							|| (item.maxBitrate != null
									&& !item.maxBitrate.equals("") && !item.maxBitrate
										.equals("0"))
							|| (item.videoCodec != null && !item.videoCodec
									.equals("")) || item.videoProfile != 0) {
						// The video block shows when any one of resolution, a non-zero maxBitrate,
						// videoCodec or a non-zero videoProfile is present.
						video_layout.setVisibility(View.VISIBLE);
					} else {
						video_layout.setVisibility(View.GONE);
						// With no video data the audio streams are numbered from #1 instead of #2,
						// so the first audio track is labelled Stream #1.
						videoNum--; 
					}
					if ((item.resolution != null && !item.resolution.equals(""))) {
						tvresl_layout.setVisibility(View.VISIBLE);
						tvRes.setText(item.resolution);
					} else {
						tvresl_layout.setVisibility(View.GONE);
					}

					tvPlaytime.setText(MainActivity.formatTime(item.videoFullTime));
					
					// A maxBitrate of "0" counts as absent, like null or empty; the value is shown
					// with a kbps suffix.
					if ((item.maxBitrate != null
							&& !item.maxBitrate.equals("") && !item.maxBitrate
								.equals("0"))) {
						tvMax_layout.setVisibility(View.VISIBLE);
						tvMax.setText(item.maxBitrate+" kbps");
					} else {
						tvMax_layout.setVisibility(View.GONE);
					}
					// The first stream label is fixed at #1, which is why videoNum starts at 2 for
					// the first audio stream.
					stream_1.setText(getResources().getString(R.string.stream) + " #1");
					if ((item.videoCodec != null && !item.videoCodec.equals(""))) {
						tvcodec_layout.setVisibility(View.VISIBLE);
						tvcodec.setText(item.videoCodec);
					} else {
						tvcodec_layout.setVisibility(View.GONE);
					}
					
					// videoProfile is shown with an fps suffix and hidden when it is zero.
					if ( item.videoProfile != 0) {
						tvframerate_layout.setVisibility(View.VISIBLE);
						tvframerate.setText(item.videoProfile+" fps");
					}else {
						tvframerate_layout.setVisibility(View.GONE);
					}
					

					// 声道信息
					subtitle = (RadioGroup)findViewById(R.id.detail_subtitle_group) ;
					soundTrack = (RadioGroup)findViewById(R.id.detail_audio_group) ;
					// Listeners are attached before any button is added, so adding a pre-checked
					// button can already invoke changeListener and rewrite the selection with the
					// same index.
					soundTrack.setOnCheckedChangeListener(changeListener);
					subtitle.setOnCheckedChangeListener(changeListener);
					
					// lp gives each detail row a 10dp left and top margin inside its group; lp1
					// fixes the label column at 90dp so the values line up.
					final LayoutParams lp = new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.leftMargin = Global.dip2px(DetailDialogActivity.this, 10);
					lp.topMargin = Global.dip2px(DetailDialogActivity.this, 10);
					final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(Global.dip2px(DetailDialogActivity.this, 90), LayoutParams.WRAP_CONTENT) ;
					// Each audio track adds its radio button and then its detail rows to the same
					// RadioGroup, so the rows sit directly under their button.
					if (item.audioInfoList != null && item.audioInfoList.size() > 0) {
						
						for(int i = 0 ; i < item.audioInfoList.size() ;  i++) {
							
							mRadioButton = new RadioButton(this);
							// Restores the earlier choice; only the button whose index equals
							// soundTrackSelectedIndex is pre-checked.
							if(item.soundTrackSelectedIndex == i ) {
								mRadioButton.setChecked(true);
							}
							// The tag holds the list index that changeListener uses to read the
							// track back.
							mRadioButton.setTag(i);
							// The id is idIndex plus i, and idIndex grows by one per button: three
							// audio tracks get ids 0, 2 and 4, leaving idIndex at 3 for the
							// subtitle loop.
							mRadioButton.setId(idIndex++ + i);
							mRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
							mRadioButton.setTextColor(getResources().getColor(R.color.material_message_color));
							// Stream number is i + videoNum; with a video stream, the second audio
							// track (i = 1) is Stream #3.
							mRadioButton.setText(getResources().getString(R.string.stream) + " #" + (i + videoNum));
							// The standard radio circle is replaced by a transparent drawable, and
							// the checkbox drawable is drawn on the right instead.
							mRadioButton.setButtonDrawable(R.color.transparent);
							mRadioButton.setPadding(0, 0, 0, 0);
							mRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.checkbox), null);
							soundTrack.addView(mRadioButton);
							
							// 类型
							LinearLayout typeLinearLayout = new LinearLayout(this) ;
							typeLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
							TextView typeTitle = new TextView(this) ;
							typeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
							typeTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
							typeTitle.setText(getResources().getString(R.string.type));
							typeLinearLayout.addView(typeTitle , lp1);
							
							TextView typeText = new TextView(this) ;
							typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
							typeText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
							typeText.setText(getResources().getString(R.string.type_audio));
							typeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							typeLinearLayout.addView(typeText);
							
							soundTrack.addView(typeLinearLayout , lp);
							
							// The codec row is added only when this track has a non-empty codec.
							if (item.audioInfoList.get(i).aCodec != null
									&& !item.audioInfoList.get(i).aCodec.equals("")) {
								LinearLayout codecLinearLayout = new LinearLayout(this) ;
								codecLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								codecLinearLayout.setLayoutParams(lp);
								TextView codecTitle = new TextView(this) ;
								codecTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								codecTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								codecTitle.setText(getResources().getString(R.string.codec));
								codecLinearLayout.addView(codecTitle , lp1);
								
								TextView codecText = new TextView(this) ;
								codecText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								codecText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								codecText.setText(item.audioInfoList.get(i).aCodec);
								codecText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								codecLinearLayout.addView(codecText);
								
								soundTrack.addView(codecLinearLayout);

							
							}
							// The sample rate, channel and bit rate rows each treat "0" like an
							// empty value and skip the row.
							if (item.audioInfoList.get(i).sampleRate != null
									&& !item.audioInfoList.get(i).sampleRate.equals("")
									&& !item.audioInfoList.get(i).sampleRate.equals("0")) {
								LinearLayout sampleLinearLayout = new LinearLayout(this) ;
								sampleLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								sampleLinearLayout.setLayoutParams(lp);
								TextView sampleTitle = new TextView(this) ;
								sampleTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								sampleTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								sampleTitle.setText(getResources().getString(R.string.samplerate));
								sampleLinearLayout.addView(sampleTitle , lp1);
								
								TextView sampleText = new TextView(this) ;
								sampleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								sampleText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								sampleText.setText(item.audioInfoList.get(i).sampleRate + " Hz");
								sampleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								sampleLinearLayout.addView(sampleText);
								
								soundTrack.addView(sampleLinearLayout);
							
							}
							
							if (item.audioInfoList.get(i).soundTrack != null
									&& !item.audioInfoList.get(i).soundTrack.equals("")
									&& !item.audioInfoList.get(i).soundTrack.equals("0")) {
								LinearLayout channelLinearLayout = new LinearLayout(this) ;
								channelLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								channelLinearLayout.setLayoutParams(lp);
								TextView channelTitle = new TextView(this) ;
								channelTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								channelTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								channelTitle.setText(getResources().getString(R.string.channel));
								channelLinearLayout.addView(channelTitle , lp1);
								
								TextView channelText = new TextView(this) ;
								channelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								channelText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								channelText.setText(item.audioInfoList.get(i).soundTrack );
								channelText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								channelLinearLayout.addView(channelText);
								
								soundTrack.addView(channelLinearLayout);
							
							}
							// The bit rate row uses the filematrix label string and a kbps suffix.
							if (item.audioInfoList.get(i).bitRate != null
									&& !item.audioInfoList.get(i).bitRate.equals("")
									&& !item.audioInfoList.get(i).bitRate.equals("0")) {
								
								LinearLayout rateLinearLayout = new LinearLayout(this) ;
								rateLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								rateLinearLayout.setLayoutParams(lp);
								TextView rateTitle = new TextView(this) ;
								rateTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								rateTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								rateTitle.setText(getResources().getString(R.string.filematrix));
								rateLinearLayout.addView(rateTitle , lp1);
								
								TextView rateText = new TextView(this) ;
								rateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								rateText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								rateText.setText(item.audioInfoList.get(i).bitRate + " kbps");
								rateText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								rateLinearLayout.addView(rateText);
								
								soundTrack.addView(rateLinearLayout);
							
							}
							// A title containing "unknown" in any letter case, e.g. "Unknown
							// Track", is not shown.
							if (item.audioInfoList.get(i).title != null
									&& !item.audioInfoList.get(i).title.equals("")
									&& !item.audioInfoList.get(i).title.toLowerCase().startsWith("unknown")
									&& !item.audioInfoList.get(i).title.toLowerCase().contains("unknown")) {
								LinearLayout titleLinearLayout = new LinearLayout(this) ;
								titleLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								titleLinearLayout.setLayoutParams(lp);
								TextView titleTitle = new TextView(this) ;
								titleTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								titleTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								titleTitle.setText(getResources().getString(R.string.detail_title));
								titleLinearLayout.addView(titleTitle , lp1);
								
								TextView titleText = new TextView(this) ;
								titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								titleText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								titleText.setText(item.audioInfoList.get(i).title );
								titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								titleLinearLayout.addView(titleText);
								
								soundTrack.addView(titleLinearLayout);
							
							}
							// Language follows the same rule: empty values and any value
							// containing "unknown" are left out.
							if (item.audioInfoList.get(i).lanuage != null
									&& !item.audioInfoList.get(i).lanuage.equals("")
									&& !item.audioInfoList.get(i).lanuage.toLowerCase().startsWith("unknown")
									&& !item.audioInfoList.get(i).lanuage.toLowerCase().contains("unknown")) {
								
								LinearLayout lanuageLinearLayout = new LinearLayout(this) ;
								lanuageLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								lanuageLinearLayout.setLayoutParams(lp);
								TextView lanuageTitle = new TextView(this) ;
								lanuageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								lanuageTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								lanuageTitle.setText(getResources().getString(R.string.lanuage));
								lanuageLinearLayout.addView(lanuageTitle , lp1);
								
								TextView lanuageText = new TextView(this) ;
								lanuageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								lanuageText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								lanuageText.setText(item.audioInfoList.get(i).lanuage );
								lanuageText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								lanuageLinearLayout.addView(lanuageText);
								
								soundTrack.addView(lanuageLinearLayout);
							
							}

						}

					} else {
						// With no audio tracks the whole audio section is hidden and no audio
						// buttons are made.
						audioLayout.setVisibility(View.GONE);
					}
				
					// 字幕信息
					if (item.subtitleList != null && item.subtitleList.size() > 0) {
						// index moves subtitle numbering past the audio streams; with video and
						// two audio tracks, the first subtitle is Stream #4 (0 + 2 + 2).
						int index = 0 ;
						if(item.audioInfoList != null && item.audioInfoList.size() > 0) index = item.audioInfoList.size() ;
						for(int i = 0 ; i < item.subtitleList.size() ;  i++) {
							
							mRadioButton = new RadioButton(this);
							// Ids continue from where the audio loop left idIndex, e.g. 3, 5, 7
							// after three audio tracks; changeListener resolves them with
							// group.findViewById, which searches only within this group.
							mRadioButton.setId(idIndex++ + i);
							String name = item.subtitleList.get(i).name ;
							int type = item.subtitleList.get(i).type ;
							String subIndex = "" ;
                            // The names "eng" and "chi" take localized label strings. A name or
                            // type equal to one of the listed values, or a type of -1, leaves the
                            // label empty. Anything else gets the unknown string.
                            if ("eng".equals(name)) {
                            	subIndex += getResources().getString(R.string.eng_subtitle);
                            }else if ("chi".equals(name)){
                            	subIndex += getResources().getString(R.string.chi_subtitle);
                            } else if (!"94212".equals(name) && type != 94212
                            		&& !"94210".equals(name) && type != 94210 && type != -1) {
                                subIndex = getResources().getString(R.string.unknown);
                            }
							// Subtitle buttons are never pre-checked, unlike audio buttons; the
							// tag is the index into subtitleList.
							mRadioButton.setTag(i);
							mRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
							mRadioButton.setTextColor(getResources().getColor(R.color.material_message_color));
							mRadioButton.setText(getResources().getString(R.string.stream) + " #" + ( i + index + videoNum));
							// No checkbox drawable is added for subtitles, so only the text marks
							// the button.
							mRadioButton.setButtonDrawable(R.color.transparent);
							mRadioButton.setPadding(0, 0, 0, 0);
							subtitle.addView(mRadioButton);
							
							
							// 类型
							LinearLayout typeLinearLayout = new LinearLayout(this) ;
							typeLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
							TextView typeTitle = new TextView(this) ;
							typeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
							typeTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
							typeTitle.setText(getResources().getString(R.string.type));
							typeLinearLayout.addView(typeTitle , lp1);
							
							TextView typeText = new TextView(this) ;
							typeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
							typeText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
							typeText.setText(getResources().getString(R.string.subtitle));
							typeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							typeLinearLayout.addView(typeText);
							
							subtitle.addView(typeLinearLayout , lp);
							
							if (item.subtitleList.get(i).sCodec != null
									&& !item.subtitleList.get(i).sCodec.equals("")) {
								LinearLayout codecLinearLayout = new LinearLayout(this) ;
								codecLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								codecLinearLayout.setLayoutParams(lp);
								
								TextView codecTitle = new TextView(this) ;
								codecTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								codecTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								codecTitle.setText(getResources().getString(R.string.codec));
								codecLinearLayout.addView(codecTitle , lp1);
								
								TextView codecText = new TextView(this) ;
								codecText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								codecText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								codecText.setText(item.subtitleList.get(i).sCodec);
								codecText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								codecLinearLayout.addView(codecText);
								
								subtitle.addView(codecLinearLayout);

							}
							
							// The name row uses the detail_title label and the same "unknown"
							// filter as the language row.
							if (item.subtitleList.get(i).name != null
									&& !item.subtitleList.get(i).name.equals("")
									&& !item.subtitleList.get(i).name.toLowerCase().startsWith("unknown")
									&& !item.subtitleList.get(i).name.toLowerCase().contains("unknown")) {
								
								LinearLayout titleLinearLayout = new LinearLayout(this) ;
								titleLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								titleLinearLayout.setLayoutParams(lp);
								TextView titleTitle = new TextView(this) ;
								titleTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								titleTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								titleTitle.setText(getResources().getString(R.string.detail_title));
								titleLinearLayout.addView(titleTitle , lp1);
								
								TextView titleText = new TextView(this) ;
								titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								titleText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								titleText.setText(item.subtitleList.get(i).name);
								titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								titleLinearLayout.addView(titleText);
								
								subtitle.addView(titleLinearLayout);
							
							}
							if (item.subtitleList.get(i).lanuage != null
									&& !item.subtitleList.get(i).lanuage.equals("")
									&& !item.subtitleList.get(i).lanuage.toLowerCase().startsWith("unknown")
									&& !item.subtitleList.get(i).lanuage.toLowerCase().contains("unknown")) {
								
								LinearLayout lanuageLinearLayout = new LinearLayout(this) ;
								lanuageLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
								lanuageLinearLayout.setLayoutParams(lp);
								TextView lanuageTitle = new TextView(this) ;
								lanuageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								lanuageTitle.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								lanuageTitle.setText(getResources().getString(R.string.lanuage));
								lanuageLinearLayout.addView(lanuageTitle , lp1);
								
								TextView lanuageText = new TextView(this) ;
								lanuageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
								lanuageText.setTextColor(getResources().getColor(R.color.dialog_text_color_2));
								lanuageText.setText(item.subtitleList.get(i).lanuage );
								lanuageText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								lanuageLinearLayout.addView(lanuageText);
								
								subtitle.addView(lanuageLinearLayout);
							
							}

						
						}
					} else {
						// With no subtitles the subtitle section is hidden.
						subtitleLayout.setVisibility(View.GONE);
					}
				} else {

					// Fallback when the path is not in the media map. In details mode the layout
					// is switched as above; in open-video mode it keeps the visibility it was
					// inflated with.
					if (!openVideo) {
						detailLayout1.setVisibility(View.VISIBLE);
						detailButton.setVisibility(View.VISIBLE);
						tvTitle.setVisibility(View.GONE);
						messageInfo.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						play.setText(R.string.ok);
					}
					File f = null;
					
					String count = String.format("%,d", Integer.MAX_VALUE);

					
					f = new File(path);
					if (f == null || !f.exists()) {
						// A path that no longer exists returns here, before the window attributes
						// below are set; onStart still sizes the window afterwards.
						return;
					}
					tvTitle.setText(f.getName());
					tvfilename.setText(f.getName());
					// Path and size are appended to whatever text the views already hold from the
					// layout. Size is the byte length with grouping separators, e.g. 1234567
					// becomes 1,234,567B in an English locale.
					tvPath.setText(tvPath.getText() + path);
					tvSize.setText(tvSize.getText() + String.format("%,d", f.length())+"B");

					// Play time is shown only when MediaLibrary.mediaPlayTimeMap has an entry for
					// this exact path.
					if (MediaLibrary.mediaPlayTimeMap != null
							&& MediaLibrary.mediaPlayTimeMap.containsKey(path)) {
						tvPlaytime.setText(tvPlaytime.getText()
								+ MainActivity.formatTime(MediaLibrary.mediaPlayTimeMap
										.get(path).totalTime));
					}

				}				
				
				// Width is fixed now and height is left to wrap content; onStart replaces the
				// height with the measured, capped value.
				final WindowManager.LayoutParams params = getWindow().getAttributes();
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;    
				params.width = width;
				getWindow().setAttributes(params);
			}

		}
	}
	
	
	/**
	 * Cancel just closes the screen. Play starts playback only with a media item and openVideo
	 * true, then closes in every case, so in the fallback branch the button only dismisses.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.detail_cancel:
				DetailDialogActivity.this.finish();
				break;
			case R.id.detail_start_play:
				if (item != null && openVideo) {
					MainActivity.startPlay(item, DetailDialogActivity.this, playIndex, playList);
				}
				DetailDialogActivity.this.finish();
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Writes the chosen index into item, the object taken from MediaLibrary.mediaHashMap, and
	 * copies the subtitle type or audio channel string onto it; startPlay later receives this same
	 * item. Buttons without a tag are ignored.
	 */
	private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
	        RadioButton rb = (RadioButton) group.findViewById(checkedId);
	        if(rb != null) {
	        	Object tag = rb.getTag() ;
	        	if (tag != null) {
	        		
	        		int id = group.getId() ;
	        		if (R.id.detail_subtitle_group == id) {
	        			// The (int) cast unboxes the Integer tag stored when the button was built.
	        			item.subtitleSelectedIndex = (int) tag ;
	        			item.type = item.subtitleList.get((int) tag).type;
	        		} else if(R.id.detail_audio_group == id) {
	        			item.soundTrackSelectedIndex = (int) tag ;
	        			item.soundTrack = item.audioInfoList.get((int) tag).soundTrack;
	        		}
				}
	        }
	        
		}
	};
	
	// 按内容测量高度，窗口高度最多为屏幕高度的80%
	@Override
	protected void onStart() {
		super.onStart();
        // Both specs are UNSPECIFIED, so detailLayout reports its full content height rather than
        // one limited by the current window.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        detailLayout.measure(w, h);
        realHeight = detailLayout.getMeasuredHeight();
		int height = display.getHeight() ;
		height = (int) (height * 0.8) ;
		int width = display.getWidth();
		width = (int) (width * 0.83);
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		// With a 1080 px tall display the cap is 864: content measuring 1200 gives 864, and
		// content measuring 600 gives 600.
		if (realHeight!= 0 && realHeight >= height) {
			params.height = height;
		}else {
			params.height = realHeight ;
		}
		params.width = width;
		getWindow().setAttributes(params);
  	}

	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means this screen is not kept once hidden, e.g. after the user leaves;
		// the next detail request creates a fresh instance.
		this.finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only for configuration changes the activity handles itself. It rereads the display
		// size for the new orientation but reuses realHeight from onStart, so the cap is
		// recomputed while the content height is not.
		int height = display.getHeight() ;
		height = (int) (height * 0.8) ;
		int width = display.getWidth();
		width = (int) (width * 0.83);
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		if (realHeight!= 0 && realHeight >= height) {
			params.height = height;
		}else {
			params.height = realHeight ;
		}
		params.width = width;
		getWindow().setAttributes(params);
	}
}
