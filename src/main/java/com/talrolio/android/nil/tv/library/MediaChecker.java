/*
 * Compares two type lists, and looks up an extension's state in Global's type and state lists,
 * which are paired by index.
 */
package com.talrolio.android.nil.tv.library;

import com.talrolio.android.nil.tv.Global;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Answers questions about the scan file types (Global.typeArray with their states in
 * Global.typeSelectArray: 0 = scanned, 1 = not scanned, 2 = scanned, the rmvb default).
 */
public class MediaChecker {

	/**
	 * True when the two type lists don't hold the same types (letter case aside, order aside).
	 */
	public static boolean checkSelectTypeChanged(String[] newTypes, String[] oldTypes) {
		// Sets ignore order and duplicates, so {"MP4","avi"} and {"avi","mp4","mp4"} count as
		// unchanged.
		return !lowerCaseSet(newTypes).equals(lowerCaseSet(oldTypes));
	}

	static HashSet<String> lowerCaseSet(String[] types) {
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < types.length; i++) {
			set.add(types[i].toLowerCase());
		}
		return set;
	}

	/**
	 * The state the type list gives the extension (1 = not scanned); 0 for an extension that
	 * isn't in the list.
	 */
	public static int getMediaProcess(String ext) {
		List<String> types = Global.typeArray;
		if (types == null || types.size() == 0) {
			// With no configured types, MediaLibrary.fileEndings give the names instead, still
			// paired with typeSelectArray by index.
			types = Arrays.asList(MediaLibrary.fileEndings);
		}
		// The loop stops at the shorter list, so a type with no state entry falls through to 0.
		for (int i = 0; i < types.size() && i < Global.typeSelectArray.size(); i++) {
			if (types.get(i).equalsIgnoreCase(ext)) {
				return Global.typeSelectArray.get(i).intValue();
			}
		}
		return 0;
	}
}
