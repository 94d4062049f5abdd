/*
 * Groups named int key-code constants in one place for comparison with key event codes; the class
 * has only static final values and no behaviour.
 */
package com.talrolio.android.nil.tv.hisense;

public class KeyCodeLib
{
	public static final int KEYCODE_HISENSE_SAVEMODE = 4201;
	public static final int KEYCODE_SUBTITLE = 222; //Subtitle
	public static final int KEYCODE_ASPECT_RATIO= 213; //视频比例
	public static final int KEYCODE_MEDIA_REWIND = 89; //Rewind
	public static final int KEYCODE_MEDIA_FAST_FORWARD = 90; //Forward
	public static final int KEYCODE_MEDIA_NEXT=87;
	public static final int KEYCODE_MEDIA_PREVIOUS=88;
	public static final int KEYCODE_DPAD_CENTER=23;//中间

	public static final int KEYCODE_VOLUME_MUTE=164;
	public static final int KEYCODE_CHANNEL_UP=166;
	public static final int KEYCODE_CHANNEL_DOWN=167;
}
