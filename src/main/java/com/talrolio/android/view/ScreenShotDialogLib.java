/*
 * Shows a captured video frame in a full-window dialog where the user can share it, save it, or
 * long-press to exchange it for another user's screenshot, which can then be voted up or down. The
 * constructor sizes the image from the bean's pixel dimensions. showDialog inflates the views,
 * wires the listeners and three one-time tip overlays whose shown state is kept in default
 * SharedPreferences, then starts MainColorThread to write the bitmap's dominant colour onto the
 * bean. An exchange runs the load task and the hide animation in parallel. The flags
 * isHideAnimationEnd and isStartShowExchange, plus mExchangeBitmap, decide which of the two
 * finishers posts the image swap to mHandler. On dismiss, files not kept by share or save are
 * deleted, and bitmaps are released once the colour work is done.
 */
package com.talrolio.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.net.bean.ServerReturnInfoBean;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.entrance.MarqueeText;
import com.talrolio.android.nil.tv.lib.MMCQ;
import com.talrolio.android.nil.tv.lib.screenshot.ScreenShotLoadThreadLib;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScreenShotDialogLib {



    /**
     * Number of colours requested from MMCQ.compute; only the first returned entry is used, for
     * the bean's red, green and blue.
     */
    static int DOMINANT_COLOR_COUNT = 10;

    Context mContext;
    FrameLayout shot_image_layout;
    Animation hideAnimation;
    Animation showAnimation;
    ImageView shot_imageView;
    Bitmap mBitmap;
    /**
     * Decoded from the exchanged file; stays null until an exchange succeeds and decoding returns
     * a bitmap. The hide-animation end checks whether it is non-null before posting the swap.
     */
    Bitmap mExchangeBitmap = null;
    /**
     * Path of the original screenshot file; the dismiss listener deletes it unless share or save
     * has set isSave.
     */
    String savedPath;
    ScreenShotBean mScreenShotData = null;
    /**
     * Bean returned by a successful exchange; initSize, the vote handlers, share and save read it
     * once isExchange is true.
     */
    ScreenShotBean mExChangeScreenShotData = null;
    FrameLayout screen_operate_layout;
    FrameLayout shot_layout;
    LinearLayout screen_shot_operate_layout;
    Button screen_shot_share;
    Button screen_shot_save;
    LinearLayout screen_shot_save_layout;
    LinearLayout screen_shot_comment_layout;
    ImageView screen_shot_comment_up;
    ImageView screen_shot_comment_down;
    TextView screen_shot_comment_down_count;
    TextView screen_shot_comment_up_count;
    TextView screen_shot_save_path;
    FrameLayout shot_tip;
    ImageView shot_save_tip_image;
    String videoName = null;



    /**
     * Cleared while the show or hide animation runs; single tap, long press and the change-tip tap
     * do nothing with the operate bar while it is false.
     */
    public boolean isCanClick = true;
    /**
     * Read by the touch listener and by both exchange completion paths; while true, the
     * hide-animation end shows the loading view instead of posting the swap.
     */
    public boolean isCancelSend = false;
    public boolean isShare = false;
    /**
     * Set by share or save so the dismiss listener keeps the screenshot files instead of deleting
     * them.
     */
    public boolean isSave = false;
    /**
     * Set once message 1 has been posted, so the second of the two exchange finishers does not
     * post it again.
     */
    public boolean isStartShowExchange = false;
    /**
     * True only after the exchanged image's show animation ends; it selects the bean that
     * initSize, share and save use, and makes changeOperateLayout show the vote bar.
     */
    public boolean isExchange = false;


    /**
     * Base delay in milliseconds; each tip timer sleeps ten times this, which is 10000 ms.
     */
    static int DELAY_TIME = 1000;


    ScreenShotLoadThreadLib mScreenShotLoadThreadLib = null;
    /**
     * Set when the hide animation ends; onExChangeSuccess posts the swap at once only if this is
     * already true.
     */
    boolean isHideAnimationEnd = false;
    /**
     * Set only after the server answers OK to a vote, so the same vote is not posted again from
     * this instance.
     */
    boolean hasSupported = false;
    boolean hasOpposeed = false;
    // 屏幕快照功能：点击交换按钮导致的耗时，在交换请求时，显示的跳转提示框
    RelativeLayout exchange_loading;
    // 屏幕快照功能：屏幕交换后的名字
    MarqueeText exchange_image_name;
    /**
     * Default preferences holding the three tip flags; every read defaults to true, meaning that
     * tip has not been recorded as shown yet.
     */
    SharedPreferences sp = null;
    SharedPreferences.Editor edit = null;
    boolean is_show_shot_save_tip = false;
    boolean is_show_shot_longpress_tip = false;
    boolean is_show_shot_change_tip = false;
    /**
     * Set by MainColorThread when it finishes; releaseBitmap will not recycle mBitmap before that,
     * because the thread reads the bitmap.
     */
    boolean hasBitmapComputed = false;

    /**
     * Created with the no-argument constructor, so it handles messages on the constructing
     * thread's looper. The tip timers and the exchange listener post numbered messages here
     * instead of touching views themselves.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both exchange finishers have arrived: hide the loading view, size for the
                // exchanged bean, and play the show animation on the new bitmap. The show listener
                // then sets isExchange.
                case 1:
                    // 显示隐藏动画后的下一个图像动画
                    exchange_loading.setVisibility(View.GONE);
                    shot_image_layout.setVisibility(View.VISIBLE);

                    initSize(true);
                    shot_image_layout.startAnimation(showAnimation);
                    shot_imageView.setImageBitmap(mExchangeBitmap);
                    break;
                // The hide animation ended before an exchanged bitmap could be posted, so the
                // loading view stands in for the image.
                case 2:
                    // 显示转载中的跳转提示
                    exchange_loading.setVisibility(View.VISIBLE);
                    shot_image_layout.setVisibility(View.GONE);
                    break;
                // The save tip was closed by a tap, the back key or its timer. Record it as shown,
                // then chain to the long-press tip if that one is still pending, keeping the
                // dialog non-cancelable until it closes too.
                case 3:
                    // 屏幕快照功能：截屏到保存，给用户提示
                    shot_tip.setVisibility(View.GONE);
                    edit.putBoolean("show_shot_save_tip", false);
                    edit.commit();
                    is_show_shot_longpress_tip = sp.getBoolean("show_shot_longpress_tip", true);
                    // shot_tip was just set to GONE above, so this check reduces to the stored
                    // long-press flag.
                    if (is_show_shot_longpress_tip
                            && shot_tip != null
                            && shot_tip.getVisibility() == View.GONE) {
                        HideScreenShotLongpressTipThread mHideScreenShotLongpressTipThread = new HideScreenShotLongpressTipThread();
                        mHideScreenShotLongpressTipThread.start();
                        if (dialog != null) {
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                        }
                        // 长按提示
                        if (Locale.getDefault().getLanguage().contains("zh")) {
                            shot_save_tip_image.setBackgroundResource(R.drawable.screen_shot_longpress_tip);
                        } else {
                            shot_save_tip_image.setBackgroundResource(R.drawable.screen_shot_longpress_tip_en);
                        }
                        shot_tip.setVisibility(View.VISIBLE);
                    } else {
                        if (dialog != null) {
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                        }
                    }
                    break;
                // The long-press tip was closed: record it as shown and make the dialog
                // cancelable.
                case 4:
                    // 屏幕快照功能：长按截屏框，给用户提示
                    shot_tip.setVisibility(View.GONE);
                    edit.putBoolean("show_shot_longpress_tip", false);
                    edit.commit();
                    if (dialog != null) {
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                    }
                    break;
                // The change tip shown after the first exchange was closed: record it and make the
                // dialog cancelable.
                case 5:
                    // 屏幕快照功能：点击截屏框交换，给给用多提示
                    shot_tip.setVisibility(View.GONE);
                    edit.putBoolean("show_shot_change_tip", false);
                    edit.commit();
                    if (dialog != null) {
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                    }
                    break;
                // The exchange failed. Restore the original bitmap sized by initSize(isExchange),
                // which is still false during a first exchange, and show a toast.
                case 6:
                    // 截屏显示的图片交换失败
                    exchange_loading.setVisibility(View.GONE);
                    shot_image_layout.setVisibility(View.VISIBLE);
                    initSize(isExchange);
                    shot_imageView.setImageBitmap(mBitmap);
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.exchange_fail), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    };
    Dialog dialog = null;
    ScreenShotDialogListener mScreenShotDialogListener = null;

    /**
     * Must be set before the dialog is dismissed, because the dismiss listener calls onDismiss
     * without a null check.
     */
    public void setScreenShotDialogListener(ScreenShotDialogListener listener) {
        mScreenShotDialogListener = listener;
    }

    /**
     * Sizes the image with integer arithmetic: width starts at Global.dialogWidth and height
     * follows the aspect ratio, capped at three quarters of Global.screenHeight with the width
     * scaled back to match. Example: dialogWidth 600, screenHeight 1280 and a 1080x1920 image give
     * height 600*1920/1080 = 1066, over the 960 cap, so height 960 and width 960*1080/1920 = 540.
     * The bean's imageW and imageH must be non-zero. If bitmap or data is null, only the context
     * is set, including no gesture detector, so showDialog needs both.
     */
    public ScreenShotDialogLib(Context con, Bitmap bitmap,
                               ScreenShotBean data,
                               String videoName) {
        mContext = con;
        if (bitmap != null && data != null) {
            mBitmap = bitmap;
            mScreenShotData = data;
            savedPath = mScreenShotData.savePath;
            this.videoName = videoName;
            // 如果宽度大于对话框宽度，缩小按原比例适配
            imageWidth = Global.dialogWidth;
            imageHeight = imageWidth * mScreenShotData.imageH
                    / mScreenShotData.imageW;
            if (imageHeight > ((Global.screenHeight) * 3 / 4)) {
                imageHeight = ((Global.screenHeight) * 3 / 4);
                imageWidth = imageHeight * mScreenShotData.imageW
                        / mScreenShotData.imageH;
            }
            // The layout size adds a margin of Global.dip2px(mContext, 6) on each side of the
            // image.
            layoutWidth = imageWidth + Global.dip2px(mContext, 6) * 2;
            layoutHeight = imageHeight + Global.dip2px(mContext, 6) * 2;
            // mOnTouchListener feeds it every touch on the image; MyGestureListener turns taps and
            // long presses into the operate bar and the exchange.
            mGestureDetector = new GestureDetector(mContext,
                    new MyGestureListener());
        }
    }

    /**
     * 自定义对话框显示
     */
    public void showDialog() {
        // Reads the three tip flags fresh and resets the exchange state, so a repeated showDialog
        // on the same instance starts unexchanged. mExchangeBitmap is set to null here, not
        // recycled.
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        edit = sp.edit();
        is_show_shot_save_tip = sp.getBoolean("show_shot_save_tip", true);
        is_show_shot_longpress_tip = sp.getBoolean("show_shot_longpress_tip", true);
        is_show_shot_change_tip = sp.getBoolean("show_shot_change_tip", true);

        isCanClick = true;
        isSave = false;
        isExchange = false;
        isShare = false;
        isStartShowExchange = false;
        mExchangeBitmap = null;
        // A new Dialog is built on each call, and every view field below is rebound to its layout.
        dialog = new Dialog(mContext, R.style.NoShadowDialogTheme);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_screen_shot, null);
        layout.setOrientation(LinearLayout.VERTICAL);

        // 转载的跳转提示
        exchange_loading = (RelativeLayout) layout.findViewById(R.id.exchange_loading);
        exchange_loading.setVisibility(View.GONE);
        exchange_image_name = (MarqueeText) layout.findViewById(R.id.exchange_image_name);
        exchange_image_name.setVisibility(View.GONE);

        shot_layout = (FrameLayout) layout.findViewById(R.id.shot_layout);
        // 用来点击后消失对话框
        shot_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 更新sp相关信息
                //保证此时的数值是正确的
                is_show_shot_longpress_tip = sp.getBoolean("show_shot_longpress_tip", true);
                is_show_shot_change_tip = sp.getBoolean("show_shot_change_tip", true);
                // Before any exchange, a tap on the surrounding layout closes the dialog. After
                // one, it closes only once the change tip has been recorded as shown, so that
                // tip's pending state holds the dialog open.
                if (!isExchange) {
                    // 还没交换的时候，可以点击消失
                    dismiss();
                } else {
                    if (!is_show_shot_change_tip) {
                        // 用户不是第一次点击该按钮
                        dismiss();
                    }
                }

            }
        });

        shot_image_layout = (FrameLayout) layout.findViewById(R.id.shot_image_layout);
        shot_imageView = (ImageView) layout.findViewById(R.id.screen_shot_image);
        // Both animations are cast to AnimationSet, so each anim resource must have a set as its
        // root.
        hideAnimation = (AnimationSet) AnimationUtils.loadAnimation(mContext, R.anim.screen_shot_anim_out);
        showAnimation = (AnimationSet) AnimationUtils.loadAnimation(mContext, R.anim.screen_shot_anim_in);
        // These listeners drive the exchange: the hide end chooses between the loading view and
        // the swap, and the show end marks the exchange complete.
        showAnimation.setAnimationListener(mAnmShowListener);
        hideAnimation.setAnimationListener(mAnmHideListener);
        shot_imageView.setImageBitmap(mBitmap);
        // The touch listener consumes every event and forwards it to mGestureDetector, so taps on
        // the image reach the gesture listener rather than a click listener.
        shot_imageView.setOnTouchListener(mOnTouchListener);

        screen_operate_layout = (FrameLayout) layout.findViewById(R.id.screen_operate_layout);
        screen_operate_layout.setVisibility(View.GONE); // 默认不显示
        // Tapping the overlay closes it and the save-path box together.
        screen_operate_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screen_operate_layout.setVisibility(View.GONE);
                screen_shot_save_layout.setVisibility(View.GONE);
            }
        });

        screen_shot_comment_layout = (LinearLayout) layout.findViewById(R.id.screen_shot_comment_layout);
        screen_shot_comment_up = (ImageView) layout.findViewById(R.id.screen_shot_comment_up);
        screen_shot_comment_down = (ImageView) layout.findViewById(R.id.screen_shot_comment_down);
        screen_shot_comment_up_count = (TextView) layout.findViewById(R.id.screen_shot_comment_up_count);
        screen_shot_comment_down_count = (TextView) layout.findViewById(R.id.screen_shot_comment_down_count);
        // Both vote icons share mOnClickListener, which tells them apart by view id.
        screen_shot_comment_up.setOnClickListener(mOnClickListener);
        screen_shot_comment_down.setOnClickListener(mOnClickListener);

        screen_shot_operate_layout = (LinearLayout) layout.findViewById(R.id.screen_shot_operate_layout);
        screen_shot_share = (Button) layout.findViewById(R.id.screen_shot_share);
        screen_shot_save = (Button) layout.findViewById(R.id.screen_shot_save);
        screen_shot_share.setOnClickListener(mOnClickListener);
        screen_shot_save.setOnClickListener(mOnClickListener);

        screen_shot_save_layout = (LinearLayout) layout.findViewById(R.id.screen_shot_save_layout);
        screen_shot_save_layout.setVisibility(View.GONE); // 默认不显示
        screen_shot_save_path = (TextView) layout.findViewById(R.id.screen_shot_save_path);


        //屏幕截屏的提示框
        shot_tip = (FrameLayout) layout.findViewById(R.id.shot_tip);
        // 用户点击提示框提醒框消失
        shot_tip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                is_show_shot_save_tip = sp.getBoolean("show_shot_save_tip", true);
                is_show_shot_longpress_tip = sp.getBoolean("show_shot_longpress_tip", true);
                is_show_shot_change_tip = sp.getBoolean("show_shot_change_tip", true);

                // Tips are checked in save, long-press, change order, so the first pending flag
                // with the tip visible decides which message closes it and which preference it
                // clears.
                if (is_show_shot_save_tip
                        && shot_tip != null && shot_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    //截屏后的保存路径提示
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                } else if (is_show_shot_longpress_tip
                        && shot_tip != null && shot_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    // 长按交换的提示
                    msg.what = 4;
                    mHandler.sendMessage(msg);
                } else if (is_show_shot_change_tip
                        && shot_tip != null && shot_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    // 点击功能按钮的提示
                    msg.what = 5;
                    mHandler.sendMessage(msg);
                    // Closing the change tip also opens the operate bar, as a single tap on the
                    // image would, unless an animation is running.
                    if (isCanClick) {
                        screen_operate_layout.setVisibility(View.VISIBLE);
                        // 操作显示栏
                        changeOperateLayout();
                    }
                }
            }
        });
        shot_save_tip_image = (ImageView) layout.findViewById(R.id.shot_save_tip_image);

        // 判断是否需要显示屏幕快照功能的提示信息，只显示第一次
        if (is_show_shot_save_tip
                && shot_tip != null
                && shot_tip.getVisibility() == View.GONE) {
            //截屏提示框
            if (Locale.getDefault().getLanguage().contains("zh")) {
                shot_save_tip_image.setBackgroundResource(R.drawable.screen_shot_save_tip);
            } else {
                shot_save_tip_image.setBackgroundResource(R.drawable.screen_shot_save_tip_en);
            }
            // First show ever: display the save tip, start its 10000 ms timer, and block cancel
            // until message 3 closes the tip.
            shot_tip.setVisibility(View.VISIBLE);
            // 提示框自动消失
            HideScreenShotTipThread mHideScreenShotTipThread = new HideScreenShotTipThread();
            mHideScreenShotTipThread.start();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } else {
            if (is_show_shot_longpress_tip
                    && shot_tip != null
                    && shot_tip.getVisibility() == View.GONE) {
                // The save tip is already recorded but the long-press tip is still pending, so the
                // dialog is made non-cancelable here as well.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            } else {
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
            }

        }

        dialog.setContentView(layout);
        // Cleanup runs on every way the dialog closes: an outside touch, the back key, share,
        // save, or dismiss().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialoginterface) {
                // 点击取消按钮，临时文件删除~
                if (!isSave) {
                    // Without share or save, both the exchanged file and the original are deleted;
                    // null or empty paths are skipped.
                    if (mExChangeScreenShotData != null
                            && mExChangeScreenShotData.savePath != null
                            && !mExChangeScreenShotData.savePath.equals("")) {
                        File file = new File(mExChangeScreenShotData.savePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }

                    if (savedPath != null && !savedPath.equals("")) {
                        File file = new File(savedPath);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                }

                // 释放资源
                releaseBitmap();
                mScreenShotDialogListener.onDismiss();
            }
        });

        // Back is handled on key down only. A visible tip is closed in the same save, long-press,
        // change order as a tap, and the key is consumed; with no tip showing, the dialog is
        // dismissed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) { // 监听返回按钮
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        is_show_shot_save_tip = sp.getBoolean("show_shot_save_tip", true);
                        is_show_shot_longpress_tip = sp.getBoolean("show_shot_longpress_tip", true);
                        is_show_shot_change_tip = sp.getBoolean("show_shot_change_tip", true);

                        if (is_show_shot_save_tip
                                && shot_tip != null
                                && shot_tip.getVisibility() == View.VISIBLE) {
                            Message msg = new Message();
                            msg.what = 3;
                            mHandler.sendMessage(msg);
                            return true;
                        } else if (is_show_shot_longpress_tip
                                && shot_tip != null
                                && shot_tip.getVisibility() == View.VISIBLE) {
                            Message msg = new Message();
                            msg.what = 4;
                            mHandler.sendMessage(msg);
                            return true;
                        } else if (is_show_shot_change_tip
                                && shot_tip != null
                                && shot_tip.getVisibility() == View.VISIBLE) {
                            Message msg = new Message();
                            msg.what = 5;
                            mHandler.sendMessage(msg);
                            return true;
                        } else {
                            dismiss();
                            return false;
                        }
                    }
                }
                return false;
            }
        });

        // 设置对话框的宽度
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog window fills the real screen size; the image and the bars are sized inside it
        // by initSize.
        lp.width = Global.realScreenWidth;
        lp.height = Global.realScreenHeight;
        window.setAttributes(lp);
        initSize(isExchange); // 初始化显示大小
        dialog.show();
        // Started once the bean is set and the dialog is showing, so the colour lands on the bean
        // and the thread's isShowing check has a dialog to ask.
        new MainColorThread().start();


    }

    /**
     * 消失
     */
    public void dismiss() {
        // Guarded by isShowing, but dialog must already exist, so this is only valid after
        // showDialog.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * 是否显示
     *
     * @return
     */
    public boolean isShow() {
        // False until showDialog has created the dialog.
        return dialog != null ? dialog.isShowing() : false;
    }


    public void onConfigurationChanged(int orientation) {
        // Recomputes the window size and image size from Global's current screen sizes, using
        // whichever bean isExchange selects.
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = Global.realScreenWidth;
            lp.height = Global.realScreenHeight;
            window.setAttributes(lp);
            initSize(isExchange); // 初始化显示大小
        }

    }

    /**
     * 初始化时的大小设置
     */
    void initSize(boolean isExchange) {
        // Caps image height at half of Global.realScreenHeight, a tighter cap than the
        // constructor's. Example: dialogWidth 600, realScreenHeight 1280 and a 1080x1920 bean give
        // 600*1920/1080 = 1066, over 640, so the image is 640 tall and 640*1080/1920 = 360 wide.
        // imageWidth is reset first, so repeated calls do not shrink it further.
        imageWidth = Global.dialogWidth;
        // UNSPECIFIED specs measure each bar at its natural width, for comparison with the scaled
        // image width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        LinearLayout.LayoutParams lp = null;
        int tmpLayoutWidth = imageWidth;
        int tmpLayoutheight;
        // The argument, not the field, chooses the bean; message 1 passes true before the show
        // animation has set isExchange.
        if (isExchange) {
            imageHeight = imageWidth * mExChangeScreenShotData.imageH
                    / mExChangeScreenShotData.imageW;
            if (imageHeight > ((Global.realScreenHeight) * 1 / 2)) {
                imageHeight = ((Global.realScreenHeight) * 1 / 2);
                imageWidth = imageHeight * mExChangeScreenShotData.imageW
                        / mExChangeScreenShotData.imageH;
            }
            tmpLayoutWidth = imageWidth;
            tmpLayoutheight = imageHeight + Global.dip2px(mContext, 6) * 2;
            layoutHeight = tmpLayoutheight;
            screen_shot_comment_layout.measure(widthSpec, heightSpec);
            screen_shot_operate_layout.measure(widthSpec, heightSpec);
            // A bar wider than the image wraps its content; otherwise it is made exactly as wide
            // as the image plus both margins. In the example above, a bar measuring 400 px exceeds
            // 360, so it wraps.
            if (imageWidth < screen_shot_comment_layout.getMeasuredWidth()) {
                // 宽度适配文字宽度和按钮宽度,再设置了按钮布局宽度为含内部控件自适应的,所以文字区域的宽度可以不设置
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tmpLayoutheight);
            } else {
                layoutWidth = Global.dip2px(mContext, 6) * 2 + tmpLayoutWidth;
                lp = new LinearLayout.LayoutParams(layoutWidth, tmpLayoutheight);
            }

            // The operate bar below the vote bar is re-laid out only while the vote bar is
            // visible, as it is after changeOperateLayout with isExchange true.
            if (screen_shot_comment_layout.getVisibility() == View.VISIBLE) {
                screen_shot_comment_layout.setLayoutParams(lp);
                if (imageWidth < screen_shot_operate_layout.getMeasuredWidth()) {
                    // 宽度适配文字宽度和按钮宽度,再设置了按钮布局宽度为含内部控件自适应的,所以文字区域的宽度可以不设置
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                screen_shot_operate_layout.setLayoutParams(lp);

            }
        } else {
            imageHeight = imageWidth * mScreenShotData.imageH
                    / mScreenShotData.imageW;
            if (imageHeight > ((Global.realScreenHeight) * 1 / 2)) {
                imageHeight = ((Global.realScreenHeight) * 1 / 2);
                imageWidth = imageHeight * mScreenShotData.imageW
                        / mScreenShotData.imageH;
            }
            tmpLayoutWidth = imageWidth;
            tmpLayoutheight = imageHeight + Global.dip2px(mContext, 6) * 2;
            layoutHeight = tmpLayoutheight;
            screen_shot_operate_layout.measure(widthSpec, heightSpec);
            if (imageWidth < screen_shot_operate_layout.getMeasuredWidth()) {
                // 宽度适配文字宽度和按钮宽度,再设置了按钮布局宽度为含内部控件自适应的,所以文字区域的宽度可以不设置
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tmpLayoutheight);
            } else {
                layoutWidth = Global.dip2px(mContext, 6) * 2 + tmpLayoutWidth;
                lp = new LinearLayout.LayoutParams(layoutWidth, tmpLayoutheight);
            }

            // A hidden operate bar keeps its previous params until a call made while it is
            // visible; layoutWidth and layoutHeight are still updated.
            if (screen_shot_operate_layout.getVisibility() == View.VISIBLE) {
                screen_shot_operate_layout.setLayoutParams(lp);
            }

        }

        // The image view always gets the final scaled size, whichever branch ran.
        lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        shot_imageView.setLayoutParams(lp);

    }

    /**
     * 释放Bitmap资源
     */
    public void releaseBitmap() {
        // mBitmap is not set to null after recycle, so this isRecycled check stops a second
        // recycle when both the dismiss listener and MainColorThread call here.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // 主色计算完成后才能回收
            if (hasBitmapComputed) {
                // If the colour work is unfinished at dismiss, MainColorThread calls this method
                // again when it completes, so whichever finishes last does the recycle.
                mBitmap.recycle();
            }
        }

        // The exchanged bitmap is not read by the colour thread, so it is recycled at once and set
        // to null so later calls skip it.
        if (mExchangeBitmap != null && !mExchangeBitmap.isRecycled()) {
            mExchangeBitmap.recycle();
            mExchangeBitmap = null;
        }
    }

    /**
     * 触摸事件
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // ACTION_MASK strips the pointer index, so multi-touch actions match these cases.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                    if (isCancelSend) {
                        // 取消交换~
                        shot_image_layout.clearAnimation();
                    }
                    break;

            }
            mGestureDetector.onTouchEvent(event);
            // Returning true claims the whole gesture, so GestureDetector receives the up events
            // it needs to report taps and long presses.
            return true;
        }
    };


    /**
     * Confirm dialog for exchanging over a mobile connection; createContinueChangeDialog rebuilds
     * it each time.
     */
    Dialog continueChangeDialog = null;
    /**
     * 截屏事件监听
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.screen_shot_share) {
                // 分享
                isSave = true;
                isShare = true;
                // 分享图片的路径
                String sharePath = savedPath;
                // After an exchange, the received file is shared instead of the original.
                if (isExchange) {
                    sharePath = mExChangeScreenShotData.savePath;
                }
                new MoboShareTo((Activity) mContext).sharedTo(sharePath, "MoboPlayer", String
                        .format(mContext.getString(R.string.share_content), videoName, "https://play.google.com/store/apps/details?id=com.talrolio.android.nil"));
                dialog.dismiss();
            } else if (v.getId() == R.id.screen_shot_save) {
                // 另存
                isSave = true;
                screen_shot_save_layout.setVisibility(View.VISIBLE);
                // When exchanged, the save box shows the folder of the received file and the
                // dialog stays open; for example /x/shots/a.jpg is shown as /x/shots. When not
                // exchanged, the original already sits at savedPath, so a toast names it and the
                // dialog closes.
                if (isExchange) {
                    // 显示自定义路径
                    String filepath = mExChangeScreenShotData.savePath;
                    if (filepath != null && filepath.contains("/")) {
                        filepath = filepath.substring(0, filepath.lastIndexOf("/"));
                    }
                    screen_shot_save_path.setText(filepath);
                } else {
                    // 显示默认路径
                    Toast.makeText(mContext, mContext.getResources()
                            .getString(R.string.save_path_tip) + ":" + savedPath, Toast.LENGTH_LONG).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

            } else if (v.getId() == R.id.screen_shot_comment_up) {
                // 支持
                if (!hasSupported) {
                    // Posts at most one successful up vote per dialog; the exchanged bean's
                    // exchange_id is appended to the vote URL, so this needs
                    // mExChangeScreenShotData to be set.
                    MoboNetUtil.postUpOrDownVote(mContext, Global.UpvoteScreenShotUrl + mExChangeScreenShotData.exchange_id, new SimpleNetAsyncTask.SimpleNetListener() {
                        @Override
                        public void onPre() {

                        }

                        @Override
                        public void onFinish(String s) {
                            Gson gs = new Gson();
                            try {
                                ServerReturnInfoBean data = gs.fromJson(s, ServerReturnInfoBean.class);
                                // An OK status marks the vote as done and bumps the local count
                                // instead of refetching it; any other status leaves the vote open
                                // to another try. A null reply or null status lands in the catch.
                                if (data.status.equals("OK")) {
                                    // 该用户支持过
                                    hasSupported = true;
                                    mExChangeScreenShotData.up_vote++;
                                    screen_shot_comment_up_count.setText(mExChangeScreenShotData.up_vote + "");
                                } else {
                                    hasSupported = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onProgressUpdate(float v) {

                        }
                    });
                }
                // The icons switch to up-focused straight away, whether or not a request was sent
                // or has succeeded.
                screen_shot_comment_up.setBackgroundResource(R.drawable.comment_up_focus);
                screen_shot_comment_down.setBackgroundResource(R.drawable.comment_down_unfocus);
            } else if (v.getId() == R.id.screen_shot_comment_down) {
                // 反对
                if (!hasOpposeed) {
                    // Same flow as the up vote, using the down URL, hasOpposeed and down_vote.
                    MoboNetUtil.postUpOrDownVote(mContext, Global.DownvoteScreenShotUrl + mExChangeScreenShotData.exchange_id, new SimpleNetAsyncTask.SimpleNetListener() {
                        @Override
                        public void onPre() {

                        }

                        @Override
                        public void onFinish(String s) {
                            Gson gs = new Gson();
                            try {
                                ServerReturnInfoBean data = gs.fromJson(s, ServerReturnInfoBean.class);
                                if (data.status.equals("OK")) {
                                    // 该用户反对过
                                    hasOpposeed = true;
                                    mExChangeScreenShotData.down_vote++;
                                    screen_shot_comment_down_count.setText(mExChangeScreenShotData.down_vote + "");
                                } else {
                                    hasOpposeed = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onProgressUpdate(float v) {

                        }
                    });
                }
                // Down-focused icons are set straight away, as for the up vote.
                screen_shot_comment_up.setBackgroundResource(R.drawable.comment_up_unfocus);
                screen_shot_comment_down.setBackgroundResource(R.drawable.comment_down_focus);
            }

        }
    };



    //展示的时候加载的动画结果
    Animation.AnimationListener mAnmShowListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Taps and long presses are ignored while the new image animates in.
            isCanClick = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isCanClick = true;
            // Only now is the exchange complete; share, save, the vote bar and initSize use the
            // exchanged bean from this point on.
            isExchange = true; // 交换完成
            //是中文环境的话才显示文字
            if (Locale.getDefault().getLanguage().contains("zh")) {
                // In Chinese locales only, the received name is shown without its last extension:
                // a.b.png shows as a.b.
                if (mExChangeScreenShotData.file_name != null && !mExChangeScreenShotData.file_name.equals("")) {
                    String name = mExChangeScreenShotData.file_name;
                    if (name != null && name.contains(".")) {
                        name = name.substring(0, name.lastIndexOf("."));
                    }
                    exchange_image_name.setText(name);
                    exchange_image_name.setVisibility(View.VISIBLE);
                }
            }
            //第一次交换成功的提示
            if (is_show_shot_change_tip
                    && shot_tip != null
                    && shot_tip.getVisibility() == View.GONE) {
                // First successful exchange: show the change tip with its 10000 ms timer and block
                // cancel until message 5 closes it.
                if (Locale.getDefault().getLanguage().contains("zh")) {
                    shot_save_tip_image.setBackgroundResource(R.drawable.screen_shot_change_tip);
                } else {
                    shot_save_tip_image.setBackgroundResource(R.drawable.screen_shot_change_tip_en);
                }
                shot_tip.setVisibility(View.VISIBLE);
                HideScreenShotChangeTipThread mHideScreenShotChangeTipThread = new HideScreenShotChangeTipThread();
                mHideScreenShotChangeTipThread.start();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
        }
    };
    //消失的时候加载的动画结果
    Animation.AnimationListener mAnmHideListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            isCanClick = false;
            // Marks the hide animation as running, so onExChangeSuccess leaves the swap to this
            // listener's end callback.
            isHideAnimationEnd = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isCanClick = true;
            isHideAnimationEnd = true;
            // Shows the loading view unless the exchanged bitmap is ready and no swap has been
            // posted; in that case this end is the second finisher and posts the swap itself.
            if (isCancelSend || mExchangeBitmap == null
                    || isStartShowExchange) {
                // 还没有完成返回 或者 已经取消了或者正在显示过程中
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);

            } else {
                // 交换已经完成，只是原来的图像消失动画还没有执行完成
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
                // Marks the swap as posted so onExChangeSuccess does not post it again.
                isStartShowExchange = true;
            }
        }
    };
    // 屏幕快照功能：截屏到保存，给用户提示框自动消失定时
    public class HideScreenShotTipThread extends Thread {
        @Override
        public void run() {
            try {
                // Waits 10000 ms, then posts message 3 only if the tip is still visible; the
                // visibility read happens on this background thread, and the view change happens
                // on mHandler.
                Thread.sleep(DELAY_TIME * 10);
                if (shot_tip != null
                        && shot_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 屏幕快照功能：长按截屏框，给用户提示框自动消失定时
    public class HideScreenShotLongpressTipThread extends Thread {
        @Override
        public void run() {
            try {
                // Same 10000 ms wait for the long-press tip, closed through message 4.
                Thread.sleep(DELAY_TIME * 10);
                if (shot_tip != null
                        && shot_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    msg.what = 4;
                    mHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 屏幕快照功能：点击截屏框，给用户提示框自动消失定时
    public class HideScreenShotChangeTipThread extends Thread {
        @Override
        public void run() {
            try {
                // Same 10000 ms wait for the change tip, closed through message 5.
                Thread.sleep(DELAY_TIME * 10);
                if (shot_tip != null
                        && shot_tip.getVisibility() == View.VISIBLE) {
                    Message msg = new Message();
                    msg.what = 5;
                    mHandler.sendMessage(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 操作显示栏
     */
    void changeOperateLayout() {
        // After an exchange, the vote bar is shown with the received bean's counts and both icons
        // reset to unfocused, above a transparent operate bar. Before one, only the operate bar is
        // shown, with its own background.
        if (isExchange) {
            //支持
            screen_shot_comment_layout.setVisibility(View.VISIBLE);
            screen_shot_comment_layout.setBackgroundColor(mContext.getResources().getColor(R.color.screen_shot_bg));
            screen_shot_comment_up_count.setText(mExChangeScreenShotData.up_vote + "");
            screen_shot_comment_down_count.setText(mExChangeScreenShotData.down_vote + "");
            //分享保存
            screen_shot_operate_layout.setVisibility(View.VISIBLE);
            screen_shot_operate_layout.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            screen_shot_comment_up.setBackgroundResource(R.drawable.comment_up_unfocus);
            screen_shot_comment_down.setBackgroundResource(R.drawable.comment_down_unfocus);
        } else {
            //分享保存
            // 支持的操作栏不显示
            screen_shot_comment_layout.setVisibility(View.GONE);
            screen_shot_operate_layout.setVisibility(View.VISIBLE);
            screen_shot_operate_layout.setBackgroundColor(mContext.getResources().getColor(R.color.screen_shot_bg));
        }
        // Resize after the visibility changes, because initSize only re-lays out bars that are
        // visible.
        initSize(isExchange);
        // 初始化另存为显示路径框
        screen_shot_save_layout.setVisibility(View.GONE);
    }

    /**
     * Builds a confirm dialog from the delete-dialog layout, hiding its title and file name and
     * relabelling the OK button. Continue closes it and starts the exchange; cancel just closes
     * it.
     */
    private void createContinueChangeDialog() {
        continueChangeDialog = new Dialog(mContext,
                R.style.NoShadowDialogTheme);
        LinearLayout continueChangeLayout = (LinearLayout) LayoutInflater.from(
                mContext).inflate(R.layout.dialog_delete, null);
        // 不显示title
        TextView dialog_title = (TextView) continueChangeLayout.findViewById(R.id.dialog_title);
        dialog_title.setVisibility(View.GONE);
        // 不显示要删除的文件名
        TextView delete_name = (TextView) continueChangeLayout.findViewById(R.id.delete_name);
        delete_name.setVisibility(View.GONE);
        // 提示信息
        TextView dialog_del_tip = (TextView) continueChangeLayout.findViewById(R.id.dialog_del_tip);
        dialog_del_tip.setText(R.string.screenshot_change_mobile_network_tip);
        // 继续
        Button continueOk = (Button) continueChangeLayout.findViewById(R.id.delete_ok);
        continueOk.setText(R.string.dialog_continue);
        // 取消
        Button continueCancel = (Button) continueChangeLayout.findViewById(R.id.delete_cancel);
        continueOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                continueChangeDialog.dismiss();
                startExchange();
            }
        });
        continueCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                continueChangeDialog.dismiss();
            }
        });
        continueChangeDialog.setContentView(continueChangeLayout);
        continueChangeDialog.setCanceledOnTouchOutside(true);
        // 设置对话框的宽度
        Window window = continueChangeDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width matches Global.dialogWidth; the height keeps the window's default.
        lp.width = Global.dialogWidth;
        window.setAttributes(lp);
        continueChangeDialog.show();
    }

    /**
     * Sends this screenshot for another user's and hides the shown one while the exchange runs.
     */
    void startExchange() {
        // 重新加载
        ScreenShotLoadThreadLib mScreenShotLoadThreadLib = new ScreenShotLoadThreadLib(
                mContext, true);
        // The task receives the original bean and reports through
        // mScreenShotLoadThreadLibListener. The hide animation starts at the same time, and the
        // flags let whichever of the two finishes second post the swap.
        mScreenShotLoadThreadLib.setData(mScreenShotData);
        mScreenShotLoadThreadLib.setScreenShotLoadThreadLibListener(mScreenShotLoadThreadLibListener);
        mScreenShotLoadThreadLib.execute("");
        // 显示隐藏动画
        shot_image_layout.startAnimation(hideAnimation);
    }

    ScreenShotLoadThreadLib.ScreenShotLoadThreadLibListener mScreenShotLoadThreadLibListener = new ScreenShotLoadThreadLib.ScreenShotLoadThreadLibListener() {

        @Override
        public void onFaile() {
            // Clears the posted-swap flag, then message 6 restores the original image.
            isStartShowExchange = false;
            Message msg = new Message();
            msg.what = 6;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onExChangeSuccess(ScreenShotBean data) {
            // Stored before decoding, so the initSize(true) call in message 1 can read the
            // received bean's size.
            mExChangeScreenShotData = data;
            // 显示加载后的交换图
            mExchangeBitmap = Global
                    .getLessThanScreenBitmap(mExChangeScreenShotData.savePath);

            // Posts the swap only if the hide animation has already ended. Otherwise it leaves the
            // post to the hide-animation end, which will find mExchangeBitmap set.
            if (!isCancelSend && mExchangeBitmap != null
                    && !isStartShowExchange) {
                // 第一次能够进来的条件：
                // 1.可以点击交换
                // 2.图片交换成功
                // 3.从没显示过图片
                if (isHideAnimationEnd) {
                    // 隐藏动画已经完成
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                    isStartShowExchange = true;
                } else {
                    // 隐藏动画正在进行时，交换完成，获取交换后的图片
                    // 切换显示
                    isStartShowExchange = false;
                }

            }
        }

    };

    // 缩放后的宽
    int imageWidth;
    // 缩放后的高
    int imageHeight;
    // 布局宽
    int layoutWidth;
    // 布局高
    int layoutHeight;
    GestureDetector mGestureDetector;

    // 自定义事件接口
    public interface ScreenShotDialogListener {
        /**
         * Called from the dismiss listener after files are deleted and bitmaps released.
         */
        public void onDismiss();

    }

    /**
     * Only single tap and long press add behaviour; the other overrides defer to
     * SimpleOnGestureListener.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only after the double-tap window passes; it opens the
            // operate bar unless an animation is running.
            if (isCanClick) {
                screen_operate_layout.setVisibility(View.VISIBLE);
                // 操作显示栏
                changeOperateLayout();
            }

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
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
            // A long press on the image exchanges this screenshot, once; over a mobile network
            // the user is asked first.
            if (isCanClick && !isExchange) {
                if (Global.checkMobile(mContext)) {
                    createContinueChangeDialog();
                } else {
                    startExchange();
                }
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

    }


    /**
     * Computes dominant colours from mBitmap with MMCQ.compute off the calling thread and writes
     * the first one onto mScreenShotData. An IOException or an empty result leaves the bean's
     * colour fields unchanged. The thread then sets hasBitmapComputed and, if the dialog has
     * already closed, releases the bitmaps itself.
     */
    class MainColorThread extends Thread {
        @Override
        public void run() {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                List<int[]> result = new ArrayList<>();
                try {
                    result = MMCQ.compute(mBitmap, DOMINANT_COLOR_COUNT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (result != null && result.size() > 0) {
                    if (mScreenShotData != null) {
                        // Entry 0 is taken as the dominant colour, with indices 0, 1 and 2 going
                        // to red, green and blue.
                        int[] domainColor = result.get(0);
                        mScreenShotData.red = domainColor[0];
                        mScreenShotData.green = domainColor[1];
                        mScreenShotData.blue = domainColor[2];
                    }
                }
            }
            // Set before the isShowing check. A dismiss after this line recycles in its own
            // releaseBitmap; a dismiss before it leaves the recycle to the call below.
            hasBitmapComputed = true;
            if (!dialog.isShowing()) {
                // 计算完后dialog已经dismiss了
                releaseBitmap();
            }
        }
    }
}
