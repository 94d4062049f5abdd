/*
 * Uses Java serialization: saveData writes the whole file over, and getData reads it back. Both
 * catch every error and report it only as null or false, so the object and everything it holds
 * must be Serializable.
 */
package com.talrolio.android.recommend.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object in the app's own storage, in the file &lt;filesDir&gt;/&lt;dir&gt;/&lt;name&gt;
 * (dir "" means filesDir itself).
 */
public class DataSaveLib {

	File file;

	public DataSaveLib(Context context, String dir, String name) {
		// Only the path is built here; the folder is created by saveData.
		file = new File(new File(context.getFilesDir(), dir), name);
	}

	/**
	 * The stored object, or null when nothing was saved or the file can't be read.
	 */
	public Object getData() {
		// A missing file gives null without printing a trace.
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// The caller must cast the result. A file written by an incompatible class fails here
			// and also gives null.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Replaces the stored object; returns false when it could not be written.
	 */
	public boolean saveData(Object data) {
		// Creates <dir> on the first save. A failure here surfaces as FileOutputStream throwing
		// below.
		file.getParentFile().mkdirs();
		ObjectOutputStream out = null;
		try {
			// Opening the file truncates the previous contents before the new object is written.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
