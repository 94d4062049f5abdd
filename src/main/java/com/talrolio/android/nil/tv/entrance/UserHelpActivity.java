/*
 * Shows a three-page full-screen guide inside a ScrollLayout, with page-index dots, a skip button
 * and an enter button. The screen-change listener keeps currentIndex in step with the layout and
 * restyles the dots and buttons. The click handler, d-pad keys and swipe callback use that index
 * to move between pages or close the activity. On the last page the skip button gets the entrance
 * label and the enter button fades in.
 */
package com.talrolio.android.nil.tv.entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrolio.android.nil.tv.BaseActivity;
import com.talrolio.android.nil.tv.R;

import java.util.Locale;

public class UserHelpActivity extends BaseActivity {
  /**
   * Dots in page order; the array length (3) sets the last page index (2) that every last-page
   * check compares against.
   */
  ImageView[] pageIndexImg = null;
  ScrollLayout mScrollLayout = null;
  LinearLayout layoutAnzhuo = null;
  LinearLayout layout91 = null;
  /**
   * Drawable for the current page's dot, indexed the same way as pageIndexImg.
   */
  int[] pageIndexBg = null;
  Button butSkip = null;
  ImageView guidePageIndex1, guidePageIndex2, guidePageIndex3, guidePageIndex4, guideContentImg1,
      guideContentImg2, guideContentImg3, guideContentTip1, guideContentTip2;
  /**
   * Starts at 0, the first page; written by screenChanged and by the d-pad handler.
   */
  int currentIndex = 0;
  ImageButton guide_enter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // remove title bar
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.user_help);

    guideContentImg1 = (ImageView) findViewById(R.id.guide_content_1);
    guideContentImg2 = (ImageView) findViewById(R.id.guide_content_2);
    guideContentImg3 = (ImageView) findViewById(R.id.guide_content_3);
    guideContentTip1 = (ImageView) findViewById(R.id.guide_content_tip_1);
    guideContentTip2 = (ImageView) findViewById(R.id.guide_content_tip_2);

    guidePageIndex1 = (ImageView) findViewById(R.id.guide_page_bg_1);
    guidePageIndex2 = (ImageView) findViewById(R.id.guide_page_bg_2);
    guidePageIndex3 = (ImageView) findViewById(R.id.guide_page_bg_3);
    guidePageIndex4 = (ImageView) findViewById(R.id.guide_page_bg_4);
    // Only three pages are used, so the fourth dot is hidden.
    guidePageIndex4.setVisibility(View.GONE);

    mScrollLayout = (ScrollLayout) findViewById(R.id.slide_layout);
    // 实例化
    mScrollLayout.setOnScreenChangedListener(new MyOnScreenChangedListener());

    pageIndexImg = new ImageView[] {guidePageIndex1, guidePageIndex2, guidePageIndex3};
    pageIndexBg =
        new int[] {R.drawable.gude_pageindex_1, R.drawable.gude_pageindex_1,
            R.drawable.gude_pageindex_1};

    butSkip = (Button) findViewById(R.id.guide_skip);
    butSkip.setText(getString(R.string.skip));


    butSkip.setOnClickListener(mOnClickListener);

    guide_enter = (ImageButton) findViewById(R.id.guide_enter);
    guide_enter.setOnClickListener(mOnClickListener);

    String language = Locale.getDefault().getLanguage();
    // Any default language code containing "zh" keeps the layout's tip images; every other
    // language switches both tips to the English images.
    if (!language.contains("zh")) {// 不是中文
      guideContentTip1.setBackgroundResource(R.drawable.guide_content_tip_en_1);
      guideContentTip2.setBackgroundResource(R.drawable.guide_content_tip_en_2);
    }
  }

  View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Skip moves one page ahead; at index 2, which equals length - 1, it closes the guide
      // instead.
      if (butSkip == v) {
        if (currentIndex == pageIndexImg.length - 1) {// 最后一个
          finish();

        } else {
          mScrollLayout.setToScreen(currentIndex + 1);
        }

      } else if (guide_enter == v) {
        finish();
      }
    }
  };

  class MyOnScreenChangedListener implements OnScreenChangedListener {

    @Override
    public void screenChanged(int whichScreen) {
      currentIndex = whichScreen;

      if (currentIndex == pageIndexImg.length - 1) {
        butSkip.setText(getString(R.string.guide_entrance));

        // The fade from 0.1 to 1.0 alpha over 1000 ms runs only when the button was GONE, so
        // repeated calls for the last page don't restart it.
        if (guide_enter.getVisibility() == View.GONE) {
          guide_enter.setVisibility(View.VISIBLE);
          AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
          alphaAnimation.setDuration(1000);
          guide_enter.startAnimation(alphaAnimation);
        }
      } else {
        butSkip.setText(getString(R.string.skip));
        guide_enter.setVisibility(View.GONE);
      }

      // The current page's dot gets its pageIndexBg entry and the other dots get the plain dot
      // background.
      for (int i = 0; i < pageIndexImg.length; i++) {
        if (whichScreen == i) {
          pageIndexImg[i].setBackgroundResource(pageIndexBg[i]);
        } else {
          pageIndexImg[i].setBackgroundResource(R.drawable.gude_pageindex_bg);
        }

      }
    }

    @Override
    public void onDown() {

    }

    @Override
    public void onMove(int moveX, float percent) {
      // On the last page, any move with a positive percent closes the guide.
      if (currentIndex == pageIndexImg.length - 1 && percent > 0)
        finish();
    }

    @Override
    public void onUp(int whichScreen) {

    }

  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The result carries the action "show_tips"; WelcomeActivity starts the main screen on
      // requestCode_help whatever the result.
      setResult(Activity.RESULT_OK, new Intent().setAction("show_tips"));
      finish();
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      // Right from index 2 raises the index to 3, past the last page, so the guide finishes; left
      // stops at 0.
      if (currentIndex < pageIndexImg.length) {
        currentIndex++;
        if(currentIndex <= pageIndexImg.length - 1)
          mScrollLayout.setToScreen(currentIndex);
        else{
          finish();
        }
          
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      if (currentIndex > 0) {
        currentIndex--;
        mScrollLayout.setToScreen(currentIndex);
      }
    }
    return false;
  }

}
