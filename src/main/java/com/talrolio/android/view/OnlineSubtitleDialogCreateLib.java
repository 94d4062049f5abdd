/*
 * Runs a dialog that searches an online subtitle service, downloads a chosen result and lets the
 * user pick extracted subtitle files for a player. The constructor builds and shows the dialog,
 * then starts a search on the video name. SearchTask fetches and parses one JSON page on a
 * background thread, then replaces or extends mOnlineSubtitleList on the UI thread. Clicking a
 * result posts MSGID_SUBTILTE_LOADING to downloadHandler, which starts
 * OnlineSubtitleDownloadThread and is also handed to that thread, so it handles the success and
 * failure cases too. The dialog moves through three stages (search, download, select):
 * changeViewVisible switches the layout and changeTop highlights the matching heading. The paging
 * fields and the selection map are shared by the listeners, the task and both adapters.
 */
package com.talrolio.android.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.subtitle.HttpPost;
import com.talrolio.android.nil.tv.subtitle.OnlineSubtitleData;
import com.talrolio.android.nil.tv.subtitle.OnlineSubtitleDownloadThread;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance owns one dialog, and the constructor shows it, so creating an instance puts UI on
 * screen at once.
 */
public class OnlineSubtitleDialogCreateLib {

	Context mContext = null;
	/**
	 * One-based page number sent as "?page=". A new search resets it to 1, and laodMore raises it
	 * while pageEnd is false.
	 */
	public int pageNum = 1;
	/**
	 * Set once a page parses to an empty list. After that, laodMore leaves pageNum unchanged and
	 * requests the same page again.
	 */
	public boolean pageEnd = false;

	ListView onlineSubtileListView;
	/**
	 * Wrapper widget whose inner ListView, onlineSubtileListView, shows the search results in
	 * stage 1.
	 */
	PullToRefreshListView online_subtitles_list;
	/**
	 * Shows the files from a finished download in stage 3, each with a check mark.
	 */
	ListView downloadSubtilelistView = null;

	OnlineSubtileAdapter mOnlineSubtileAdapter = null;
	DownLoadSubtileAdapter mDownLoadSubtileAdapter = null;

	Dialog dialog = null;
	/**
	 * Index into mOnlineSubtitleList of the last clicked result, or -1 if none.
	 * OnlineSubtileAdapter colours that row differently.
	 */
	int selectIndex = -1;

	/**
	 * Data behind OnlineSubtileAdapter. SearchTask replaces the whole object on a new search, so
	 * the adapter reads this field each time instead of keeping a reference.
	 */
	ArrayList<OnlineSubtitleData> mOnlineSubtitleList = new ArrayList<OnlineSubtitleData>();
	/**
	 * Data behind DownLoadSubtileAdapter, refilled each time a download succeeds.
	 */
	ArrayList<OnlineSubtitleData> mDownSubtitleList = new ArrayList<OnlineSubtitleData>();
	/**
	 * Keys are the saved paths of checked files. Every value put here is null, so the map works as
	 * a set. dialog_ok sends the whole map to playerHandler.
	 */
	public HashMap<String, String> selectedSubtitleList = new HashMap<String, String>();

	/**
	 * Message kinds for downloadHandler. Kinds 1, 4 and 5 are posted in this class; kinds 2 and 3
	 * can come from the download thread, which receives the handler.
	 */
	private static final int MSGID_SUBTILTE_LOADING = 1;
	private static final int MSGID_SUBTILTE_LOAD_SUCCEED = 2;
	private static final int MSGID_SUBTILTE_LOAD_FAILED = 3;
	private static final int MSGID_SUBTILTE_SEARCH_OVER = 4;
	private static final int MSGID_SELECT = 5;

	/**
	 * Keeps the video name the dialog opened with. Comparing it to searchKey chooses between the
	 * auto-search tip and the manual-search tip.
	 */
	String originalSearchKey = "";
	String searchKey = "";
	/**
	 * Written by loadData and read by SearchTask.onPostExecute: true appends the page, false
	 * replaces the list and posts SEARCH_OVER. Every task reads this one field, so its value when
	 * onPostExecute runs decides the outcome.
	 */
	boolean addInListEnd = false;

	LinearLayout top_title_layout;
	TextView search_title, download_title, select_title;
	ImageView search_arrow, download_arrow;

	LinearLayout search_input_layout;
	EditText search_input;
	TextView search_button;
	ImageView search_icon;

	ImageView top_line;

	ProgressBar loading;

	LinearLayout result_tip_layout;
	ImageView result_icon;
	TextView result_tip;

	LinearLayout bottom_tip_layout;
	ImageView bottom_icon;
	TextView bottom_tip;
	TextView bottom_back;

	LinearLayout bottom_button_layout;
	Button dialog_ok;

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates it. Every case
	 * therefore runs on that thread, which is why they can touch the views.
	 */
	Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSGID_SUBTILTE_LOADING: {
				bottom_back.requestFocus();
				// Stage 2 in its loading state hides the search box and both lists and shows the
				// unzip tip with a back button.
				changeViewVisible(2, true, true);
				changeTop(2);
				String url = (String) msg.obj;
				// subtitleSavePath is set in the constructor, before any click can reach this
				// case. The download thread gets the URL, the save folder and this handler.
				OnlineSubtitleDownloadThread downloadThread = new OnlineSubtitleDownloadThread(url, subtitleSavePath, downloadHandler);
				downloadThread.execute("");

			}
				break;
			case MSGID_SUBTILTE_LOAD_SUCCEED: {
				changeViewVisible(3, true, true);
				changeTop(3);
				// Drops the checks from an earlier download, because they refer to paths that are
				// no longer listed.
				if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
					selectedSubtitleList.clear();
				}
				if (mDownSubtitleList != null && mDownSubtitleList.size() > 0) {
					mDownSubtitleList.clear();
				}
				// msg.obj is expected to be a list of OnlineSubtitleData. DownLoadSubtileAdapter
				// shows each entry's savePath.
				mDownSubtitleList.addAll((ArrayList<OnlineSubtitleData>) msg.obj);
				// The tip reads as the location label followed directly by the save folder path.
				bottom_tip.setText(mContext.getResources().getString(R.string.online_subtitle_location) + subtitleSavePath);
				downloadSubtilelistView.setVisibility(View.VISIBLE);
				downloadSubtilelistView.setFocusable(true);
				downloadSubtilelistView.requestFocus();
				online_subtitles_list.setVisibility(View.GONE);
				if (mDownLoadSubtileAdapter != null) {
					mDownLoadSubtileAdapter.notifyDataSetChanged();
				}

			}
				break;
			case MSGID_SUBTILTE_LOAD_FAILED: {
				bottom_back.requestFocus();
				// arg1 carries the kind of failure, and changeViewVisible turns it into the
				// message shown.
				changeViewVisible(3, true, false, msg.arg1);
				changeTop(3);
				bottom_tip.setText("");
			}
				break;
			case MSGID_SUBTILTE_SEARCH_OVER: {
				// Posted only after a search that replaced the list. With results, the list is
				// shown; with none, the no-result tip appears and focus returns to the input.
				if (mOnlineSubtitleList != null && mOnlineSubtitleList.size() > 0) {
					changeViewVisible(1, false, true);
				} else {
					changeViewVisible(1, false, false);
					search_input.requestFocus();
				}
			}

				break;
			// Posted from the DPAD_DOWN key handler. The message is queued, so focus moves to the
			// first row after that key callback has returned.
			case MSGID_SELECT: {
				onlineSubtileListView.requestFocus();
				onlineSubtileListView.setSelection(0);

			}
				break;
			default:
				break;
			}

		}
	};

	OnlineSubtitleDialogListener mOnlineSubtitleDialogListener = null;

	/**
	 * searchKey and the handlers must be set before showDialog, because changeEditText reads
	 * searchKey while the dialog is built. loadData(false) then fetches page 1 for the video name.
	 */
	public OnlineSubtitleDialogCreateLib(Context con, String videoName, String savePath, Handler handler) {
		this.mContext = con;
		this.originalSearchKey = videoName;
		this.searchKey = videoName;
		this.subtitleSavePath = savePath;
		this.playerHandler = handler;
		showDialog();
		loadData(false);
	}

	/**
	 * Looks up every view in the inflated layout, wires the listeners, starts stage 1 in its
	 * loading state and shows the dialog at Global.dialogWidth.
	 */
	public void showDialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_search_online_subtitle, null);

		top_title_layout = (LinearLayout) layout.findViewById(R.id.top_title_layout);

		search_title = (TextView) layout.findViewById(R.id.search_title);
		search_arrow = (ImageView) layout.findViewById(R.id.search_arrow);

		download_title = (TextView) layout.findViewById(R.id.download_title);
		download_arrow = (ImageView) layout.findViewById(R.id.download_arrow);

		select_title = (TextView) layout.findViewById(R.id.select_title);

		// changeTop uses only the heading views, which are all found just above.
		this.changeTop(1);

		search_input_layout = (LinearLayout) layout.findViewById(R.id.search_input_layout);
		search_icon = (ImageView) layout.findViewById(R.id.search_icon);
		search_input = (EditText) layout.findViewById(R.id.search_input);
		search_input.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A hidden cursor marks the idle state set by changeEditText(true). The first
				// click switches to the edit state with the current key, and later clicks force
				// the soft keyboard open.
				if (!search_input.isCursorVisible()) {
					changeEditText(false);
				} else {
					((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
				}
			}
		});
		search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// GO and DONE only store the typed text in searchKey and hide the keyboard. The
				// search itself starts from search_button.
				if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					searchKey = search_input.getText().toString();
					handled = true;
				}
				return handled;
			}
		});

		search_button = (TextView) layout.findViewById(R.id.search_button);
		// Swaps the button background when focus arrives or leaves.
		search_button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					search_button.setBackgroundResource(R.drawable.online_sutitle_btn_focus_1);
				} else {
					search_button.setBackgroundResource(R.drawable.online_sutitle_btn_focus);
				}
			}
		});
		search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable value = search_input.getText();
				// Empty text shows a toast and leaves the current results, page and key unchanged.
				if (value != null && !"".equals(value.toString())) {

					searchKey = value.toString();

					// false replaces the result list instead of appending to it. A new search
					// starts again at page 1 and may page on.
					pageNum = 1;
					pageEnd = false;
					loadData(false);
				} else {
					Toast.makeText(mContext.getApplicationContext(), R.string.search_input_msg, Toast.LENGTH_SHORT).show();
				}

			}
		});

		top_line = (ImageView) layout.findViewById(R.id.top_line);

		loading = (ProgressBar) layout.findViewById(R.id.loading);

		result_tip_layout = (LinearLayout) layout.findViewById(R.id.result_tip_layout);
		result_icon = (ImageView) layout.findViewById(R.id.result_icon);
		result_tip = (TextView) layout.findViewById(R.id.result_tip);

		downloadSubtilelistView = (ListView) layout.findViewById(R.id.download_subtitles_list);
		mDownLoadSubtileAdapter = new DownLoadSubtileAdapter();
		downloadSubtilelistView.setAdapter(mDownLoadSubtileAdapter);
		downloadSubtilelistView.setFocusable(true);
		downloadSubtilelistView.setSelector(R.drawable.tv_button_selector);

		online_subtitles_list = (PullToRefreshListView) layout.findViewById(R.id.online_subtitles_list);
		online_subtitles_list.setShowIndicator(false);
		// Pull gestures are off. The widget is still used for its last-item-visible callback,
		// which drives paging.
		online_subtitles_list.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.DISABLED);
		online_subtitles_list.setScrollingWhileRefreshingEnabled(true);
		onlineSubtileListView = online_subtitles_list.getRefreshableView();
		onlineSubtileListView.setFocusable(true);
		onlineSubtileListView.setSelector(R.drawable.tv_button_selector);
		onlineSubtileListView.setOnItemClickListener(mOnItemClickListener);

		// Reaching the last row asks for the next page and appends it.
		online_subtitles_list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				laodMore();
			}
		});
		mOnlineSubtileAdapter = new OnlineSubtileAdapter();
		online_subtitles_list.setAdapter(mOnlineSubtileAdapter);

		downloadSubtilelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the file's full savePath, set in DownLoadSubtileAdapter.getView. Each
				// click toggles that path in or out of the selection.
				String subtiltePath = view.getTag().toString();
				if (subtiltePath != null && selectedSubtitleList.containsKey(subtiltePath)) {
					selectedSubtitleList.remove(subtiltePath);
				} else {
					selectedSubtitleList.put(subtiltePath, null);
				}

				// The OK button is shown only while at least one file is checked.
				if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
					dialog_ok.setVisibility(View.VISIBLE);
				} else {
					dialog_ok.setVisibility(View.GONE);
				}

				if (mDownLoadSubtileAdapter != null) {
					mDownLoadSubtileAdapter.notifyDataSetChanged();
				}
			}
		});

		bottom_button_layout = (LinearLayout) layout.findViewById(R.id.bottom_button_layout);
		dialog_ok = (Button) layout.findViewById(R.id.dialog_ok);
		dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 4 is a message kind of playerHandler, not this class's
				// MSGID_SUBTILTE_SEARCH_OVER, even though the numbers match. msg.obj refers to the
				// same map object, not to a copy.
				if (playerHandler != null) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = selectedSubtitleList;
					playerHandler.sendMessage(msg);
				}
				dismissDialog();
			}
		});

		bottom_tip_layout = (LinearLayout) layout.findViewById(R.id.bottom_tip_layout);
		bottom_icon = (ImageView) layout.findViewById(R.id.bottom_icon);
		bottom_back = (TextView) layout.findViewById(R.id.bottom_back);
		bottom_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Goes back to the stage 1 results already held, without searching again, and
				// clears any checked files.
				changeViewVisible(1, false, true);
				changeTop(1);

				if (selectedSubtitleList != null && selectedSubtitleList.size() > 0) {
					selectedSubtitleList.clear();

				}

			}
		});
		bottom_tip = (TextView) layout.findViewById(R.id.bottom_tip);

		// Starts in the loading state to match the search the constructor begins right after
		// showDialog returns.
		changeViewVisible(1, true, false);

		dialog = new Dialog(mContext, R.style.NoShadowDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		// Calls mOnlineSubtitleDialogListener on every dismiss, so setOnlineSubtitleDialogListener
		// has to be called before the dialog can close.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mOnlineSubtitleDialogListener.onDismiss();
			}
		});
		// Moves focus for D-pad keys between the input, the lists and the buttons. It always
		// returns false, so the default key handling still runs as well.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (downloadSubtilelistView.getVisibility() == View.VISIBLE && downloadSubtilelistView.hasFocus()) {
							dialog_ok.requestFocus();
						}
						if (bottom_back.hasFocus()) {
							dialog_ok.requestFocus();
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (downloadSubtilelistView.getVisibility() == View.VISIBLE && downloadSubtilelistView.hasFocus()) {
							bottom_back.requestFocus();
						}
						if (search_button.hasFocus()) {
							search_input.requestFocus();
							changeEditText(false);
						}
						if (dialog_ok.hasFocus()) {
							bottom_back.requestFocus();
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (online_subtitles_list.getVisibility() == View.VISIBLE && (search_input.hasFocus() || search_button.hasFocus())) {
							Message msg = new Message();
							msg.what = MSGID_SELECT;
							downloadHandler.sendMessage(msg);
						}
						// Loads the next page one step before the end. When the selected position
						// equals getCount() - 2, for example 19 with a count of 21, a further page
						// is requested.
						if (onlineSubtileListView.hasFocus() && onlineSubtileListView.getSelectedItemPosition() == onlineSubtileListView.getCount() - 2) {
							laodMore();
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Pressing up from position 1, which the click listener maps to result
						// index 0, sends focus back to the search input in its edit state.
						if (online_subtitles_list.getVisibility() == View.VISIBLE && onlineSubtileListView.getSelectedItemPosition() - 1 == 0) {
							search_input.requestFocus();
							changeEditText(false);
						}
					}
				}
				return false;
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Only the width is set, from Global.dialogWidth; the height stays as the theme and layout
		// give it.
		lp.width = Global.dialogWidth;
		window.setAttributes(lp);
		dialog.show();
	}

	public void setOnlineSubtitleDialogListener(OnlineSubtitleDialogListener dialogListener) {
		this.mOnlineSubtitleDialogListener = dialogListener;
	}

	public void dismissDialog() {
		// The isShowing check means a call on a dialog that is already closed does nothing.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * failedType 0 selects the generic download-failure text.
	 */
	void changeViewVisible(int index, boolean loadingflag, boolean resultflag) {
		changeViewVisible(index, loadingflag, resultflag, 0);
	}

	/**
	 * index is the stage: 1 for search, 2 for download, 3 for select. loadingflag chooses the
	 * spinner layout and resultflag chooses results over the failure or empty tip. In stage 2 only
	 * loadingflag true changes anything, and stage 3 never reads loadingflag.
	 */
	void changeViewVisible(int index, boolean loadingflag, boolean resultflag, int failedType) {
		if (index == 1) {
			if (loadingflag) {
				top_title_layout.setVisibility(View.VISIBLE);
				search_input_layout.setVisibility(View.VISIBLE);
				changeEditText(true);
				// The input stays disabled while a search is running.
				search_input.setEnabled(false);
				top_line.setVisibility(View.VISIBLE);
				loading.setVisibility(View.VISIBLE);
				result_tip_layout.setVisibility(View.GONE);
				downloadSubtilelistView.setVisibility(View.GONE);
				online_subtitles_list.setVisibility(View.GONE);
				bottom_button_layout.setVisibility(View.GONE);
				bottom_tip_layout.setVisibility(View.GONE);
			} else {
				top_title_layout.setVisibility(View.VISIBLE);
				search_input_layout.setVisibility(View.VISIBLE);
				top_line.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				result_tip_layout.setVisibility(View.VISIBLE);
				bottom_button_layout.setVisibility(View.GONE);

				search_input.setEnabled(true);
				if (resultflag) {
					changeEditText(true);
					result_tip.setGravity(Gravity.LEFT);
					result_tip.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));
					result_tip.setPadding(0, 0, 0, 0);
					// For example, the first search on the video name shows the auto-search tip,
					// and any edited key shows the manual-search tip.
					if (originalSearchKey.equals(searchKey)) {
						result_tip.setText(R.string.online_subtitle_auto_search_msg);
					} else {
						result_tip.setText(R.string.online_subtitle_search_msg);
					}
					downloadSubtilelistView.setVisibility(View.GONE);
					online_subtitles_list.setVisibility(View.VISIBLE);
					onlineSubtileListView.setVisibility(View.VISIBLE);

					bottom_tip_layout.setVisibility(View.VISIBLE);
					bottom_icon.setVisibility(View.VISIBLE);
					bottom_back.setVisibility(View.GONE);
					bottom_tip.setText(R.string.online_subtitle_download_msg);
					bottom_tip.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));
				} else {
					changeEditText(false);

					// With no results, the keyboard is hidden and the input is put into its edit
					// state so a new key can be typed.
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(search_input.getApplicationWindowToken(), 0);
					}

					result_tip.setTextColor(mContext.getResources().getColor(R.color.text_focus));
					result_tip.setText(R.string.online_subtitle_search_result_msg);
					result_tip.setGravity(Gravity.CENTER);
					result_tip.setPadding(0, 0, 0, Global.dip2px(mContext, 24));
					downloadSubtilelistView.setVisibility(View.GONE);
					online_subtitles_list.setVisibility(View.GONE);

					bottom_tip_layout.setVisibility(View.GONE);
				}
			}
		} else if (index == 2) {
			if (loadingflag) {
				top_title_layout.setVisibility(View.VISIBLE);
				search_input_layout.setVisibility(View.GONE);
				top_line.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				result_tip_layout.setVisibility(View.GONE);
				downloadSubtilelistView.setVisibility(View.GONE);
				online_subtitles_list.setVisibility(View.GONE);
				bottom_tip_layout.setVisibility(View.VISIBLE);

				bottom_icon.setVisibility(View.GONE);
				bottom_button_layout.setVisibility(View.GONE);
				bottom_back.setVisibility(View.VISIBLE);
				bottom_tip.setText(R.string.online_subtitle_unzip_msg);
				bottom_tip.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));
			}
		} else if (index == 3) {
			top_title_layout.setVisibility(View.VISIBLE);
			search_input_layout.setVisibility(View.GONE);
			top_line.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			result_tip_layout.setVisibility(View.VISIBLE);

			if (resultflag) {
				result_tip.setGravity(Gravity.LEFT);
				result_tip.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));
				result_tip.setText(R.string.online_subtitle_select_msg);
				result_tip.setPadding(0, 0, 0, 0);
				downloadSubtilelistView.setVisibility(View.VISIBLE);
				online_subtitles_list.setVisibility(View.GONE);
			} else {

				result_tip.setTextColor(mContext.getResources().getColor(R.color.text_focus));
				int text = R.string.online_subtitle_download_fail_msg;
				// failedType 1 shows the unzip failure, 2 shows the unsupported-format message,
				// and any other value keeps the generic download failure.
				if (failedType == 1) {
					text = R.string.online_subtitle_unzip_fail_msg;
				} else if (failedType == 2) {
					text = R.string.online_subtitle_unsupport_msg;
				}

				result_tip.setText(text);
				result_tip.setGravity(Gravity.CENTER);
				result_tip.setPadding(0, 0, 0, 0);

				downloadSubtilelistView.setVisibility(View.GONE);
				online_subtitles_list.setVisibility(View.GONE);
				bottom_button_layout.setVisibility(View.VISIBLE);
			}

			// Runs for both outcomes: the bottom bar shows the back button, and OK stays hidden
			// until the click listener sees a checked file.
			bottom_button_layout.setVisibility(View.VISIBLE);
			dialog_ok.setVisibility(View.GONE);

			bottom_tip_layout.setVisibility(View.VISIBLE);
			bottom_icon.setVisibility(View.GONE);
			bottom_back.setVisibility(View.VISIBLE);
			bottom_tip.setTextColor(mContext.getResources().getColor(R.color.text_focus));

		}
	}

	/**
	 * true sets the idle state: the text is cleared, the key becomes the hint, the cursor is
	 * hidden and the search button is disabled. false sets the edit state: the key becomes the
	 * text and the button is enabled. search_input's click listener tells the two states apart by
	 * cursor visibility.
	 */
	void changeEditText(boolean flag) {
		if (flag) {
			search_input.setText("");
			search_input.setHint(searchKey);
			search_input.setCursorVisible(false);
			search_icon.setImageResource(R.drawable.subtitle_searchimg_unfocus);
			search_button.setBackgroundResource(R.drawable.online_sutitle_btn_unfocus);
			search_button.setEnabled(false);
		} else {
			search_input.setCursorVisible(true);
			search_icon.setImageResource(R.drawable.subtitle_searchimg_focus);
			search_button.setBackgroundResource(R.drawable.online_sutitle_btn_focus);
			search_button.setEnabled(true);
			search_input.setText(searchKey);
			CharSequence text = search_input.getText();
			// Selection.setSelection needs a Spannable. For "Big Movie" this places the cursor at
			// offset 9, after the last character.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

		}
	}

	/**
	 * Resets all three headings to the unfocused look, then highlights the one for index. Any
	 * value other than 1, 2 or 3 leaves them all unfocused.
	 */
	void changeTop(int index) {
		search_title.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));
		search_arrow.setBackgroundResource(R.drawable.subtitle_arrow_unfocus);
		download_title.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));
		download_arrow.setBackgroundResource(R.drawable.subtitle_arrow_unfocus);
		select_title.setTextColor(mContext.getResources().getColor(R.color.text_unfocus));

		if (index == 1) {
			search_title.setTextColor(mContext.getResources().getColor(R.color.text_focus));
			search_arrow.setBackgroundResource(R.drawable.subtitle_arrow_focus);
		} else if (index == 2) {
			download_title.setTextColor(mContext.getResources().getColor(R.color.text_focus));
			download_arrow.setBackgroundResource(R.drawable.subtitle_arrow_focus);
		} else if (index == 3) {
			select_title.setTextColor(mContext.getResources().getColor(R.color.text_focus));
		}
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position is shifted by one because of the pull-to-refresh header
			selectIndex = position - 1;
			Message msg = new Message();
			msg.what = MSGID_SUBTILTE_LOADING;
			// spath travels as msg.obj and becomes the download URL in the MSGID_SUBTILTE_LOADING
			// case.
			msg.obj = mOnlineSubtitleList.get(position - 1).spath;
			downloadHandler.sendMessage(msg);

			// Redraws the list so the clicked row takes the selectIndex colour.
			if (mOnlineSubtileAdapter != null) {
				mOnlineSubtileAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Moves to the next page unless the end has been seen, then loads with append set.
	 */
	private void laodMore() {
		if (!pageEnd) {
			pageNum += 1;
		}
		loadData(true);
	}

	/**
	 * The flag is stored before the task starts, because onPostExecute reads the field rather than
	 * a parameter.
	 */
	private void loadData(boolean addInListEnd) {
		this.addInListEnd = addInListEnd;
		SearchOnlineSubtitle(searchKey, pageNum);
	}

	String subtitleSavePath;
	Handler playerHandler;

	/**
	 * keyWords must not be null. Trimmed words are encoded for the URL and joined with '+'; for
	 * example, "  Big  Movie " on page 2 gives SubtitleSearchUrl + "Big+Movie?page=2", and
	 * "Été" gives "%C3%89t%C3%A9".
	 */
	public void SearchOnlineSubtitle(String keyWords, int pageNum) {
		String params = "";
		keyWords = keyWords.trim();
		// Splitting happens after trim, so the regex never yields an empty first token.
		if (keyWords.contains(" ")) {
			String[] splited = keyWords.split("\\s+");
			for (int i = 0; i < splited.length; i++) {
				if (i == 0) {
					params += Uri.encode(splited[0]);
				} else {
					params += ("+" + Uri.encode(splited[i]));
				}
			}
		} else {
			params = Uri.encode(keyWords);
		}
		String url = Global.SubtitleSearchUrl + params + "?page=" + pageNum;
		SearchTask mSearchTask = new SearchTask();
		mSearchTask.execute(url);
	}

	/**
	 * The adapter normally exists from showDialog; the else branch only creates it if it is
	 * missing.
	 */
	private void refreshVideosList() {
		if (mOnlineSubtileAdapter != null) {
			mOnlineSubtileAdapter.notifyDataSetChanged();
		} else {
			mOnlineSubtileAdapter = new OnlineSubtileAdapter();
			online_subtitles_list.setAdapter(mOnlineSubtileAdapter);
		}

	}

	class OnlineSubtileAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		int index = 0;

		public OnlineSubtileAdapter()
		{
			this.inflater = LayoutInflater.from(mContext);

		}

		public void setSelected(int index) {
			this.index = index;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Returns the size of whichever list the field points to at that moment.
			return mOnlineSubtitleList != null ? mOnlineSubtitleList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)// reuse the recycled item view when available
			{
				convertView = inflater.inflate(R.layout.dialog_search_online_subtitle_item, null);
			}

			ImageView cb = (ImageView) convertView.findViewById(R.id.check);
			cb.setVisibility(View.GONE);

			TextView sutitle_name = (TextView) convertView.findViewById(R.id.sutitle_name);
			sutitle_name.setText(mOnlineSubtitleList.get(position).name);

			// selectIndex is already zero-based, so it compares directly with the adapter
			// position.
			if (selectIndex == position) {
				sutitle_name.setTextColor(mContext.getResources().getColor(R.color.text_focus));
			} else {
				sutitle_name.setTextColor(mContext.getResources().getColor(R.color.white));
			}
			// Rows in this list carry their name view as the tag, while the download list uses the
			// path.
			convertView.setTag(sutitle_name);

			return convertView;
		}

	}

	class DownLoadSubtileAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		int index = 0;

		public DownLoadSubtileAdapter()
		{
			this.inflater = LayoutInflater.from(mContext);

		}

		public void setSelected(int index) {
			this.index = index;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDownSubtitleList != null ? mDownSubtitleList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)// reuse the recycled item view when available
			{
				convertView = inflater.inflate(R.layout.dialog_search_online_subtitle_item, null);

			}
			ImageView cb = (ImageView) convertView.findViewById(R.id.check);
			cb.setVisibility(View.VISIBLE);
			cb.setFocusable(false);
			TextView sutitle_name = (TextView) convertView.findViewById(R.id.sutitle_name);

			// For example, "a/b/movie.srt" is shown as "movie.srt", and a path without '/' is
			// shown whole.
			String subtiltePath = mDownSubtitleList.get(position).savePath;
			String name = subtiltePath;
			if (subtiltePath != null && subtiltePath.contains("/")) {
				name = subtiltePath.substring(subtiltePath.lastIndexOf("/") + 1);
			}
			sutitle_name.setText(name);

			// A row is checked when its full path is a key in selectedSubtitleList.
			if (selectedSubtitleList != null && selectedSubtitleList.size() > 0 && selectedSubtitleList.containsKey(subtiltePath)) {
				cb.setBackgroundResource(R.drawable.subtitle_check);
				sutitle_name.setTextColor(mContext.getResources().getColor(R.color.text_focus));
			} else {
				cb.setBackgroundResource(R.drawable.unchecked);
				sutitle_name.setTextColor(mContext.getResources().getColor(R.color.white));
			}
			// The item click listener reads this tag to toggle the selection.
			convertView.setTag(subtiltePath);

			return convertView;
		}

	}

	/**
	 * Its callback runs from the dialog's dismiss listener, however the dialog closes.
	 */
	public interface OnlineSubtitleDialogListener {
		void onDismiss();
	}

	/**
	 * One task is created per request. doInBackground fetches and parses a page, and onPostExecute
	 * merges it on the UI thread. list stays null when the fetch fails or returns nothing usable.
	 */
	public class SearchTask extends AsyncTask<String, Integer, String> {
		Gson jsonPraser;
		ArrayList<OnlineSubtitleData> list;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... url) {
			String result = null;
			try {
				HttpPost httPost = new HttpPost();

				// url[0] is the search URL built by SearchOnlineSubtitle.
				String httpResult = httPost.httpGet(url[0]);
				result = httpResult;

				if (jsonPraser == null) {
					jsonPraser = new Gson();
				}

				// A null response, an empty one or one starting with "null" is not parsed, so list
				// stays null.
				if (result != null && !result.equals("") && !result.startsWith("null")) {
					JsonReader reader = new JsonReader(new StringReader(result));
					// Lenient mode lets Gson accept input that strict JSON parsing would reject.
					reader.setLenient(true);
					// The list the adapter shows changes in onPostExecute, on the UI thread.
					list = jsonPraser.fromJson(reader, new TypeToken<List<OnlineSubtitleData>>() {
					}.getType());
					// An empty page marks the end of the results for laodMore.
					if (list.size() == 0) {
						pageEnd = true;
					}
				}

			} catch (Exception e) {
				// Any network or parse error is only printed. The raw result, possibly null, is
				// still returned and list may remain null.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null list keeps the previous results. A replacing search still posts
				// SEARCH_OVER, which then reflects the old list.
				if (list != null) {
					if (addInListEnd)// append the next page of results
					{
						mOnlineSubtitleList.addAll(list);
					} else {
						if (mOnlineSubtitleList != null && mOnlineSubtitleList.size() > 0) {
							mOnlineSubtitleList.clear();
						}
						mOnlineSubtitleList = list;
					}
				}
				// Appending keeps the current view and focus, so only a replacing search updates
				// the stage 1 layout.
				if (!addInListEnd) {
					Message msg = new Message();
					msg.what = MSGID_SUBTILTE_SEARCH_OVER;
					downloadHandler.sendMessage(msg);
				}
				// Runs for both kinds of load so the result list redraws from the current field.
				refreshVideosList();
			} catch (Exception e) {
			}

		}
	}

}
