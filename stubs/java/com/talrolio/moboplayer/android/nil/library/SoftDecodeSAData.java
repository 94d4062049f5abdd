// Stand-in for the native player library's record of one stream decoded in software (the
// com.talrolio.moboplayer classes are not served anywhere): which file, kind and stream it is.
package com.talrolio.moboplayer.android.nil.library;

public class SoftDecodeSAData {
	/** A subtitle stream or file. */
	public static final int KIND_SUBTITLE = 3;
	/** subtitleType of a text subtitle. */
	public static final int SUBTITLE_TYPE_TEXT = 2;

	public int beanIndex;
	public String filePath;
	public int kind;
	public int index;
	public int streamIndex;
	public int subtitleType;
}
