// Stand-in for the native player library's register of streams decoded in software, subtitles
// (kind 3) among them (the com.talrolio.moboplayer classes are not served anywhere). Each
// registered stream is a SoftDecodeSAData with its own bean index, the handle the subtitle
// bridge (SubtitleJni) knows it by.
package com.talrolio.moboplayer.android.nil.library;

import java.util.ArrayList;

public class SoftDecodeSAManager {

	private static SoftDecodeSAManager instance;

	private final ArrayList<SoftDecodeSAData> beans = new ArrayList<SoftDecodeSAData>();
	private int nextBeanIndex = 0;

	public static synchronized SoftDecodeSAManager getInstanceOf() {
		if (instance == null)
			instance = new SoftDecodeSAManager();
		return instance;
	}

	/** True while any stream is registered. */
	public synchronized boolean isDecodingBySoft() {
		return !beans.isEmpty();
	}

	/** Registers a stream and gives its bean index. */
	public synchronized int addBeanOf(String filePath, int kind, int index, int streamIndex) {
		SoftDecodeSAData bean = new SoftDecodeSAData();
		bean.beanIndex = nextBeanIndex++;
		bean.filePath = filePath;
		bean.kind = kind;
		bean.index = index;
		bean.streamIndex = streamIndex;
		beans.add(bean);
		return bean.beanIndex;
	}

	/** The bean index of a registered stream, or -1. */
	public synchronized int getBeanIndexOf(String filePath, int kind, int index, int streamIndex) {
		for (SoftDecodeSAData bean : beans) {
			if (bean.filePath.equals(filePath) && bean.kind == kind && bean.index == index
					&& bean.streamIndex == streamIndex)
				return bean.beanIndex;
		}
		return -1;
	}

	public synchronized SoftDecodeSAData getBeanOf(int beanIndex) {
		for (SoftDecodeSAData bean : beans) {
			if (bean.beanIndex == beanIndex)
				return bean;
		}
		return null;
	}

	public synchronized void removeBeanOf(int beanIndex) {
		SoftDecodeSAData bean = getBeanOf(beanIndex);
		if (bean != null)
			beans.remove(bean);
	}

	public synchronized void removeAll() {
		beans.clear();
	}

	public synchronized ArrayList<Integer> getAllBeanIndexList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (SoftDecodeSAData bean : beans) {
			list.add(bean.beanIndex);
		}
		return list;
	}

	/** The registered text subtitles (kind 3, subtitleType 2). */
	public synchronized ArrayList<SoftDecodeSAData> getAllTextSubtitleData() {
		ArrayList<SoftDecodeSAData> list = new ArrayList<SoftDecodeSAData>();
		for (SoftDecodeSAData bean : beans) {
			if (bean.kind == SoftDecodeSAData.KIND_SUBTITLE && bean.subtitleType == SoftDecodeSAData.SUBTITLE_TYPE_TEXT)
				list.add(bean);
		}
		return list;
	}
}
