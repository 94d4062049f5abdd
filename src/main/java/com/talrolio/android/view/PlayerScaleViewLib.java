/*
 * Shows a drop-down popup listing the entries of the player_scale string array, with a check box
 * ticked on the row whose index the caller passes in. showDialog builds a ListView inside a
 * LinearLayout, sizes the popup by display height and anchors it under a given view. Row clicks
 * and scroll events go to the caller's OnPopwindowSelectedListener, which receives the popup so it
 * can close it; dismiss closes the latest popup.
 */
package com.talrolio.android.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;

public class PlayerScaleViewLib {
    Activity mActivity = null;
    int arrayId = 0;
    Drawable drawable = null;

    public PlayerScaleViewLib(Activity act, int arrayId) {
        mActivity = act;
        this.arrayId = arrayId;
        // The row divider drawable is loaded once here and reused for every popup.
        drawable = act.getResources().getDrawable(R.drawable.download_sep_h);
    }

    /**
     * This holds the popup from the latest showDialog; dismiss() and the item click listener both
     * act on the popup held here at the time they run.
     */
    PopupWindow popWindow = null;

    public void showDialog(View view, final int selectPosition, final OnPopwindowSelectedListener popListener) {
        // Nothing is shown when the activity is finishing or there is no anchor view.
        if (mActivity.isFinishing() || view == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(mActivity);
        ListView listView = new ListView(mActivity);
        // A zero cache color hint keeps the list from drawing a solid color behind its rows while
        // scrolling.
        listView.setCacheColorHint(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(listView, params);
        String[] arrays = mActivity.getResources().getStringArray(R.array.player_scale);
        ScaleAdapter adapter = new ScaleAdapter(arrays);
        listView.setAdapter(adapter);
        // The passed position only marks a check box; an index outside the array, such as -1,
        // ticks no row.
        adapter.setChecked(selectPosition);
        listView.setDivider(drawable);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is not closed here; the listener receives popWindow so it can close it
                // or leave it open.
                popListener.selectItem(position, popWindow);
            }
        });
        // Both scroll callbacks report the same onScrolling, so the listener cannot tell a state
        // change from a position change.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                popListener.onScrolling();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                popListener.onScrolling();
            }
        });
        int width = 240;
        int height = 300;
        if (width < Global.screenHeight / 2) {
            width = Global.screenHeight / 2;
        }
        if (height < Global.screenWidth / 3) {
            height = Global.screenWidth / 3;
        }

        // The final size follows the display height in pixels: below 720 it is 200x300, from 720
        // to 1079 it is 300x450, and from 1080 up it is 500x750.
        DisplayMetrics dm = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        width = 200;
        height = 300;
        if (screenHeight >= 720 && screenHeight < 1080) {
            width = 300;
            height = 450;
        }
        if (screenHeight >= 1080) {
            width = 500;
            height = 750;
        }
        popWindow = new PopupWindow(mActivity);
        // A focusable popup takes key input, so the D-pad drives the list while it is open.
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setWidth(width);
        popWindow.setHeight(height);
        popWindow.setContentView(layout);
        // The popup is anchored below the view with no offset.
        popWindow.showAsDropDown(view, 0, 0);
    }

    public void dismiss() {
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
        }
    }

    /**
     * Produces one row per array entry, and each getView call inflates a new row.
     */
    class ScaleAdapter extends BaseAdapter {
        String[] data = null;
        LayoutInflater inflater = null;
        /**
         * -1 means no row is checked.
         */
        int selectIndex = -1;

        public ScaleAdapter(String[] data) {
            this.data = data;
            inflater = LayoutInflater.from(mActivity);
        }

        public void setChecked(int index) {

            selectIndex = index;

        }

        @Override
        public int getCount() {
            return data != null ? data.length : 0;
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
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.player_scale_adapter, null);
            TextView tv = (TextView) layout.findViewById(R.id.scale_title);
            CheckBox checkBox = (CheckBox) layout.findViewById(R.id.scale_select);
            // The check box neither takes focus nor handles clicks, so a press on the row reaches
            // the ListView's item click listener.
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            tv.setText(data[position]);
            if (selectIndex == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            return layout;
        }

    }

    /**
     * selectItem gets the row position and the open popup, and onScrolling takes no arguments.
     */
    public interface OnPopwindowSelectedListener {
        public abstract void selectItem(int position, PopupWindow popWindow);

        public abstract void onScrolling();
    }
}
