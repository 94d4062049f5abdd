/*
 * Holds timed subtitle lines.
 */
package com.talrolio.android.nil.tv;

/**
 * A parsed subtitle text, as items (LrcParseLib makes them from LRC lyrics).
 */
public class Subtitle {

	/** One line of a subtitle: its text, shown from beginTime to endTime (ms). */
	public static class SubtitleItem {
		/** The item's place in its list. */
		public int titleIndex;
		/**
		 * Milliseconds from the start of the video.
		 */
		public long beginTime;
		public long endTime;
		public String content;
	}
}
