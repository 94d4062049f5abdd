/*
 * Puts the plug-in's shared libraries where the app loads them from. DownloadThread runs unzip off
 * the caller's thread and then posts a message, so the handler's thread learns the job is over.
 * unzip keeps only ".so" entries and flattens them into one folder.
 */
package com.talrolio.android.nil.tv.entrance;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs the decoder plug-in: a zip (or an apk, which is a zip) holding the FFmpeg libraries
 * for this CPU.
 */
public class PluginManager {

	/** Where the plug-in's libraries go: the app's lib folder beside its files folder. */
	public static File getLibDir(Context context) {
		// The files folder's parent is the app's data folder, so for a files folder X/files this
		// gives X/lib.
		return new File(context.getFilesDir().getParentFile(), "lib");
	}

	/**
	 * Unzips the plug-in's libraries into the app's lib folder, then sends {@code what} to the
	 * handler. It starts itself.
	 */
	public static class DownloadThread extends Thread {
		Context context;
		File pluginFile;
		int what;
		Handler handler;

		public DownloadThread(Context context, File pluginFile, int what, Handler handler) {
			this.context = context;
			this.pluginFile = pluginFile;
			this.what = what;
			this.handler = handler;
			// The fields are set before start(), so run() sees them; constructing the object is
			// all it takes to begin.
			start();
		}

		@Override
		public void run() {
			if (pluginFile.exists()) {
				try {
					unzip(pluginFile, getLibDir(context));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The message is sent in every case: when the file is missing, when unzip fails and
			// when it succeeds. The handler cannot tell these cases apart.
			handler.sendEmptyMessage(what);
		}
	}

	/** Writes each ".so" of the archive, without its folders, into dir. */
	static void unzip(File archive, File dir) throws Exception {
		dir.mkdirs();
		ZipFile zip = new ZipFile(archive);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Folder parts are dropped, so "lib/abi/libx.so" is written as "libx.so". Entries
				// of the same name from different folders overwrite one another, and the last one
				// wins.
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || !name.endsWith(".so"))
					continue;
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(new File(dir, name));
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the entry, which ends the loop.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
				out.close();
				in.close();
			}
		} finally {
			zip.close();
		}
	}
}
