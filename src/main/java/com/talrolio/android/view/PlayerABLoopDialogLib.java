/*
 * Shows a two-step dialog for choosing an A-B loop range on a TV player: the first step picks the
 * start time and the second the end time, on hour, minute and second wheels whose ranges come from
 * the media duration. showDialog builds the views and wheel lists, fills the start fields from the
 * current position and wires the listeners. The wheel callbacks write into the start or end fields
 * depending on isNext, and the shared click listener moves between the steps. On the second OK the
 * six string fields are turned into seconds and passed to DialogClickListener.onOk. D-pad focus is
 * steered by hand between the wheels and the two buttons, both in the dialog's key listener and in
 * the public onKeyDown.
 */
package com.talrolio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance can show the dialog again and again; each showDialog call builds a fresh Dialog and
 * view tree, and the fields below are state shared by all the listeners of the current showing.
 */
public class PlayerABLoopDialogLib {
    Context mContext = null;
    LayoutInflater inflater = null;
    /**
     * Only endSecond gets "00" here; the other five start as null. showDialog sets the three start
     * fields, and the end fields are set when the second step opens or when a wheel reports a
     * selection.
     */
    String startHour, endHour, startMinute, endMinute, startSecond, endSecond = "00";// 默认点B是结束点
    // 设置下一步之后给一个初始值
    boolean isNext = false;
    TextView dialog_title_1, dialog_title_2, dialog_title_3;
    Button dialog_ok, dialog_cancel;
    LinearLayout hour_layout, minute_layout, second_layout;
    PickerView hour_pickerview, minute_pickerview, second_pickerview;// 时分秒三个控件
    /**
     * Wheel entries are two-digit strings counting up from "00", so an entry's index equals its
     * numeric value.
     */
    List<String> hours = new ArrayList<String>();
    List<String> minutes = new ArrayList<String>();
    List<String> seconds = new ArrayList<String>();
    int hourSelectedIndex = 0, minuteSelectedIndex = 0, secondSelectedIndex = 0;

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }

    };

    Dialog dialog = null;
    LinearLayout layout = null;
    /**
     * This may stay null, in which case the buttons only switch steps and close the dialog.
     */
    DialogClickListener mDialogClickListener = null;

    public PlayerABLoopDialogLib(Context con) {
        mContext = con;
        inflater = LayoutInflater.from(con);
    }

    /**
     * curTime and durTime are in milliseconds, and both are cut to whole seconds. This must run
     * before onKeyDown or the click listener, because it creates the views they use.
     */
    public void showDialog(long curTime, long durTime) {
        // A showing starts afresh: on the start-time step, with the lists built for this duration.
        isNext = false;
        hours.clear();
        minutes.clear();
        seconds.clear();
        dialog = new Dialog(mContext, R.style.NoShadowDialogTheme);
        layout = (LinearLayout) inflater.inflate(R.layout.dialog_ab_loop_partly_setting, null);
        dialog_title_1 = (TextView) layout.findViewById(R.id.dialog_title_1);
        dialog_title_2 = (TextView) layout.findViewById(R.id.dialog_title_2);
        dialog_title_3 = (TextView) layout.findViewById(R.id.dialog_title_3);
        dialog_title_2.setVisibility(View.GONE);
        dialog_title_3.setVisibility(View.GONE);
        hour_layout = (LinearLayout) layout.findViewById(R.id.hour_layout);
        minute_layout = (LinearLayout) layout.findViewById(R.id.minute_layout);
        second_layout = (LinearLayout) layout.findViewById(R.id.second_layout);
        hour_pickerview = (PickerView) layout.findViewById(R.id.hour_pickerview);
        minute_pickerview = (PickerView) layout.findViewById(R.id.minute_pickerview);
        second_pickerview = (PickerView) layout.findViewById(R.id.second_pickerview);
        // Splits the position into start parts. For example, 3,723,000 ms gives 3723 s, hour 1,
        // remainder 123, minute 2 and second 3, so the start fields become "1", "2" and "3" with
        // no zero padding.
        int cursecond = (int) (curTime / 1000);
        int curhour = cursecond / 3600;
        cursecond = cursecond % 3600;

        int curminute = cursecond / 60;
        cursecond = cursecond % 60;
        startHour = "" + curhour;
        startMinute = "" + curminute;
        startSecond = "" + cursecond;
        // The duration is split the same way to size the wheels; for example, 125,000 ms gives
        // hour 0, minute 2 and second 5.
        int s = (int) (durTime / 1000);
        int hour = s / 3600;
        s = s % 3600;

        int minute = s / 60;
        s = s % 60;
        int second = s;
        // With at least one hour, the hour wheel shows 00 up to hour, and the minute and second
        // wheels are forced to 00..59 so that every minute of an earlier hour can be reached. For
        // example, 5,400,000 ms gives the hours 00 and 01.
        if (hour != 0) {
            hour_layout.setVisibility(View.VISIBLE);
            for (int i = 0; i < hour + 1; i++) {
                hours.add(i < 10 ? ("0" + i) : ("" + i));
            }
            hourSelectedIndex = curhour;
            hour_pickerview.setData(hours);
            hour_pickerview.setSelected(hourSelectedIndex);
            hour_pickerview.setFocusable(true);
            minute = 59;
            second = 59;
        } else {
            hour_layout.setVisibility(View.GONE);
            // Without an hour wheel, the minute wheel is made focusable so the D-pad has a first
            // column to start from.
            minute_pickerview.setFocusable(true);
        }
        // A nonzero minute count gives minutes 00..minute and full 00..59 seconds; in the 125 s
        // example that is minutes 00..02 and seconds 00..59. Zero minutes leaves a single 00
        // entry.
        if (minute != 0) {
            for (int i = 0; i < minute + 1; i++) {
                minutes.add(i < 10 ? ("0" + i) : ("" + i));
            }
            second = 59;
        } else {
            minutes.add("00");
        }
        // Seconds span 00..second only when the duration is under a minute, for example 00..45 for
        // 45 s. A zero-length duration leaves one 00 entry.
        if (second == 0) {
            seconds.add("00");
        } else {
            for (int i = 0; i < second + 1; i++) {
                seconds.add(i < 10 ? ("0" + i) : ("" + i));
            }

        }

        // Because each list starts at 00, the current minute and second also serve as indices into
        // their lists.
        minuteSelectedIndex = curminute;
        minute_pickerview.setData(minutes);
        minute_pickerview.setSelected(minuteSelectedIndex);
        secondSelectedIndex = cursecond;
        second_pickerview.setData(seconds);
        second_pickerview.setSelected(secondSelectedIndex);
        // Each wheel callback writes the text it reports, such as "05", into the end field on step
        // two and into the start field otherwise, so each field holds whatever its wheel last
        // reported.
        hour_pickerview.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                if (isNext) {
                    endHour = text;
                } else {
                    startHour = text;
                }
            }
        });
        minute_pickerview.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                if (isNext) {
                    endMinute = text;
                } else {
                    startMinute = text;
                }
            }
        });
        second_pickerview.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(String text) {
                if (isNext) {
                    endSecond = text;
                } else {
                    startSecond = text;
                }
            }
        });
        dialog_ok = (Button) layout.findViewById(R.id.dialog_ok);
        dialog_cancel = (Button) layout.findViewById(R.id.dialog_cancel);
        // isNext was cleared at the top of this method, so a fresh dialog always opens with the
        // start-time title and the next-step and cancel labels; the step-two texts are set later
        // by the click listener.
        if (isNext) {
            dialog_ok.setText(R.string.ok);
            dialog_cancel.setText(R.string.preverous_step);
            dialog_title_1.setText(R.string.tv_player_loop_end_time);
        } else {
            dialog_ok.setText(R.string.next_step);
            dialog_cancel.setText(R.string.cancel);
            dialog_title_1.setText(R.string.tv_player_loop_start_time);
        }
        // Both buttons share mOnClickListener, which tells them apart by reference.
        dialog_ok.setOnClickListener(mOnClickListener);
        dialog_cancel.setOnClickListener(mOnClickListener);
        dialog.setContentView(layout);
        // This runs on any cancel of this dialog, including the dialog.cancel() call in
        // cancelDialog, so the listener's onCancel also follows onOk.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mDialogClickListener != null) {
                    mDialogClickListener.onCancel();
                }

            }
        });
        // Focus moves by making only the target view focusable and then requesting focus on it.
        // The D-pad thus walks a fixed order: hour, minute, second, cancel, OK going right, and
        // back going left; UP from either button goes to the second wheel. The listener returns
        // false so the dialog still handles each key after the focus change.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                    if (!hour_pickerview.hasFocus() && !minute_pickerview.hasFocus() && second_pickerview.hasFocus()) {
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                    if (dialog_cancel.hasFocus() || dialog_ok.hasFocus()) {
                        dialog_cancel.setFocusable(false);
                        dialog_ok.setFocusable(false);
                        hour_pickerview.setFocusable(false);
                        minute_pickerview.setFocusable(false);
                        second_pickerview.setFocusable(true);
                        second_pickerview.requestFocus();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                    // Right and left act only on ACTION_DOWN, so one press moves focus one step
                    // instead of once on press and again on release.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (hour_pickerview.hasFocus()) {

                            dialog_cancel.setFocusable(false);
                            dialog_ok.setFocusable(false);
                            hour_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(true);
                            minute_pickerview.requestFocus();
                        } else if (minute_pickerview.hasFocus()) {
                            dialog_cancel.setFocusable(false);
                            dialog_ok.setFocusable(false);
                            hour_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(true);
                            second_pickerview.requestFocus();
                        } else if (second_pickerview.hasFocus()) {
                            dialog_cancel.setFocusable(true);
                            dialog_ok.setFocusable(false);
                            hour_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(false);
                            dialog_cancel.requestFocus();
                        } else if (dialog_cancel.hasFocus()) {
                            dialog_cancel.setFocusable(false);
                            dialog_ok.setFocusable(true);
                            hour_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(false);
                            dialog_ok.requestFocus();
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (dialog_ok.hasFocus()) {
                            dialog_cancel.setFocusable(true);
                            dialog_ok.setFocusable(false);
                            hour_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(false);
                            hour_pickerview.setFocusable(true);
                            dialog_cancel.requestFocus();
                        } else if (dialog_cancel.hasFocus()) {
                            dialog_cancel.setFocusable(false);
                            dialog_ok.setFocusable(false);
                            hour_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(true);
                            second_pickerview.requestFocus();
                        } else if (second_pickerview.hasFocus()) {
                            dialog_cancel.setFocusable(false);
                            dialog_ok.setFocusable(false);
                            hour_pickerview.setFocusable(false);
                            second_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(true);
                            minute_pickerview.requestFocus();
                        } else if (minute_pickerview.hasFocus() && hour_pickerview.getVisibility() == View.VISIBLE) {
                            dialog_cancel.setFocusable(false);
                            dialog_ok.setFocusable(false);
                            second_pickerview.setFocusable(false);
                            minute_pickerview.setFocusable(false);
                            hour_pickerview.setFocusable(true);
                            hour_pickerview.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is 50 wider when the hour column is shown.
        if (hour != 0) {
            lp.width = Global.dialogWidth + 50;
        } else {
            lp.width = Global.dialogWidth;
        }
        window.setAttributes(lp);
        dialog.show();
        // Touching outside cancels the dialog, and that cancel reaches the OnCancelListener set
        // above.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Cancel goes back from step two to step one, or closes the dialog on step one. OK moves from
     * step one to step two, or on step two reports the range and closes the dialog.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == dialog_cancel) {
                // Going back keeps the start fields and the wheel lists; only the labels and the
                // end-time header change, and dialog_title_2 stays visible.
                if (isNext) {
                    isNext = false;
                    dialog_ok.setText(R.string.next_step);
                    dialog_cancel.setText(R.string.cancel);
                    dialog_title_1.setText(R.string.tv_player_loop_start_time);
                    dialog_title_3.setVisibility(View.GONE);
                } else {
                    cancelDialog();
                }
            } else if (v == dialog_ok) {
                if (isNext) {
                    isNext = false;
                    // Each part string is parsed and combined into seconds; for example, start
                    // parts 1, 2, 3 give 1*3600 + 2*60 + 3 = 3723. Both times go to onOk in
                    // seconds, start first and end second.
                    int l_startHour = Global.parseInt(startHour);
                    int l_statrtMinute = Global.parseInt(startMinute);
                    int l_startSecond = Global.parseInt(startSecond);
                    int s_startTime = l_startHour * 3600 + l_statrtMinute * 60 + l_startSecond;
                    int l_endHour = Global.parseInt(endHour);
                    int l_endMinute = Global.parseInt(endMinute);
                    int l_endSecond = Global.parseInt(endSecond);
                    int s_endTime = l_endHour * 3600 + l_endMinute * 60 + l_endSecond;

                    if (mDialogClickListener != null) {
                        mDialogClickListener.onOk(s_startTime, s_endTime);
                    }
                    // cancelDialog also clears isNext and drops the Dialog, so the next showDialog
                    // starts from step one.
                    cancelDialog();
                } else {// 第二步：终点默认取各滚轮的中间值
                    isNext = true;
                    dialog_ok.setText(R.string.ok);
                    dialog_cancel.setText(R.string.preverous_step);
                    dialog_title_2.setVisibility(View.VISIBLE);
                    dialog_title_3.setVisibility(View.VISIBLE);
                    // The wheels jump to their middle entry, e.g. index 30 of a 60-entry list, and
                    // the end fields take those entries until a wheel reports a selection.
                    minuteSelectedIndex = minutes.size() / 2;
                    secondSelectedIndex = seconds.size() / 2;
                    // Hours exist only when the duration reached an hour. Otherwise endHour is not
                    // set here.
                    if (hours != null && hours.size() > 0) {
                        hourSelectedIndex = hours.size() / 2;
                        endHour = hours.get(hourSelectedIndex);
                        hour_pickerview.setData(hours);
                        hour_pickerview.setSelected(hourSelectedIndex);
                    }
                    endMinute = minutes.get(minuteSelectedIndex);
                    minute_pickerview.setData(minutes);
                    minute_pickerview.setSelected(minuteSelectedIndex);
                    endSecond = seconds.get(secondSelectedIndex);
                    second_pickerview.setSelected(secondSelectedIndex);
                    // Start fields set in showDialog carry no padding while wheel text does, so
                    // single-digit parts get a leading 0 here, e.g. "7" becomes "07". The chosen
                    // start is then shown as hh:mm:ss, or as mm:ss when the start hour is empty or
                    // zero.
                    String str_min = startMinute;
                    if (startMinute.length() == 1) {
                        if (Global.parseInt(startMinute) < 10) {
                            str_min = "0" + startMinute;
                        }
                    }
                    String str_second = startSecond;
                    if (startSecond.length() == 1) {
                        if (Global.parseInt(startSecond) < 10) {
                            str_second = "0" + startSecond;
                        }
                    }
                    if (startHour != null && !startHour.equals("") && Global.parseInt(startHour) != 0) {
                        String str_hour = startHour;

                        if (startHour.length() == 1) {
                            if (Global.parseInt(startHour) < 10) {
                                str_hour = "0" + startHour;
                            }
                        }
                        dialog_title_2.setText(str_hour + ":" + str_min + ":" + str_second);
                    } else {
                        dialog_title_2.setText(str_min + ":" + str_second);
                    }
                    dialog_title_3.setText(R.string.tv_player_loop_end_time);
                }
            }
        }

    };

    /**
     * Setting null stops the callbacks, but the buttons still switch steps and close the dialog.
     */
    public void setDialogClickListener(DialogClickListener listener) {
        mDialogClickListener = listener;
    }

    /**
     * This does nothing unless a dialog is showing; afterwards dialog is null, so a second call
     * has no effect.
     */
    public void cancelDialog() {
        if (dialog != null && dialog.isShowing()) {
            isNext = false;
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * This is key handling apart from the dialog's own listener. DOWN while any wheel has focus
     * returns false, and every other case returns true. RIGHT moves focus from hour to minute to
     * second to cancel using requestFocus alone, without the focusability changes the dialog's key
     * listener makes. It relies on views that showDialog creates.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isNeedChild = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (hour_pickerview.hasFocus() || minute_pickerview.hasFocus() || second_pickerview.hasFocus()) {

                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (hour_pickerview.hasFocus() ) {
                minute_pickerview.requestFocus();
            } else if (minute_pickerview.hasFocus()) {
                second_pickerview.requestFocus();
            } else if (second_pickerview.hasFocus()) {
                dialog_cancel.requestFocus();
            }
        }
        return isNeedChild;
    }

}
