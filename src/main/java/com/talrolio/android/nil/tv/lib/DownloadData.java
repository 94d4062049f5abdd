/*
 * A serializable record of one download, passed between the screens and the service and kept in
 * the saved list.
 */
package com.talrolio.android.nil.tv.lib;

import java.io.Serializable;

/**
 * One download of the download manager. The players fill fileName, format and downloadUrl and
 * pass it to DownloadService as the Intent extra "msg_download_data"; the service fills the rest
 * as it goes and keeps the list saved. size is the whole length in bytes (0 or less while
 * unknown), finished_size the bytes received so far.
 */
public class DownloadData implements Serializable {
	/**
	 * Used by Java serialization when the object travels as an Intent extra or is stored.
	 */
	private static final long serialVersionUID = 1L;

	public String fileName;
	public String format;
	public String downloadUrl;
	/** Where the service writes the file. */
	public String savePath;
	/**
	 * For example, size 1000 with finished_size 1000 counts as finished in DownloadService; size 0
	 * never does.
	 */
	public long size;
	public long finished_size;
}
