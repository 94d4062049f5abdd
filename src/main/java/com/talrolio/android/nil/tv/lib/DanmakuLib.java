/*
 * Builds one scrolling comment item for the DanmakuFlameMaster library from a text and a time. Its
 * sizes come from dimension resources, and its text and border colours are picked at random from a
 * fixed palette.
 */
package com.talrolio.android.nil.tv.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.talrolio.android.nil.tv.R;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuLib
{
	/**
	 * Palette used for both the text and border colour picks; its length sets the range of the
	 * random index.
	 */
	private static int[] TEXTCOLOR = { Color.WHITE, Color.BLUE,
		Color.GREEN, Color.RED, Color.YELLOW, -2565953, -2387088,
		-1644294, -33024, -37177, -1804237
	};
	
	public static BaseDanmaku getBaseDanmuku(Context context,String msg,long time) 
	{
		Log.i("sendDanmaku", msg+"  "+time);
		BaseDanmaku danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
		danmaku.text = msg;
		danmaku.padding = (context.getResources().getDimensionPixelOffset(R.dimen.danmaku_padding));
		danmaku.margin = (context.getResources().getDimensionPixelOffset(R.dimen.danmaku_margin));
		danmaku.cornerRadian = (context.getResources().getDimensionPixelOffset(R.dimen.danmaku_corner_radian));
		danmaku.backgroundColor = 1711276032;
		danmaku.priority = 1;
		danmaku.isLive = true;
		danmaku.time = time;
		danmaku.textSize = context.getResources().getDimension(R.dimen.danmaku_text_size);
		// Math.random() is in [0, 1), so the index runs from 0 to length − 1; with 11 colours,
		// 0.95 gives 10.45, which is cast to 10. Text and border are drawn separately, so they may
		// differ.
		danmaku.textColor = TEXTCOLOR[(int) (Math.random() * TEXTCOLOR.length)];
		danmaku.textShadowColor = 0;
		danmaku.borderColor = TEXTCOLOR[(int) (Math.random() * TEXTCOLOR.length)];
		return danmaku;
	}

}
