/*
 * Compares library items by name, modification time or size, with a press count choosing which.
 */
package com.talrolio.android.nil.tv;

import com.talrolio.android.nil.tv.library.MediaLibrary;

import java.util.Comparator;

/**
 * Orders media items. A screen counts the presses of its sort button (sort_count for the main
 * screen, list_sort_count for a play list; Setting stores both under these names) and sorts with
 * new MyComparator(count): the count picks the order in turn, 0 by name, 1 newest first, 2 largest
 * first.
 */
public class MyComparator implements Comparator<MediaLibrary.MediaItem> {

	public static int sort_count = 0;
	public static int list_sort_count = 1;

	/** How many orders the count goes round. */
	public static final int ORDER_COUNT = 3;

	int order;

	public MyComparator(int count) {
		// e.g. count 5 gives order 2, largest first; a negative count gives a negative order,
		// which falls to the name order.
		order = count % ORDER_COUNT;
	}

	@Override
	public int compare(MediaLibrary.MediaItem a, MediaLibrary.MediaItem b) {
		switch (order) {
		case 1:
			return Long.compare(b.lastModifyTime, a.lastModifyTime);
		case 2:
			return Long.compare(b.fileSize, a.fileSize);
		default:
			// String.valueOf turns a null name into "null", so a missing name can't throw.
			return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
		}
	}
}
