/*
 * Asks StorageManager for every storage volume and keeps the root path of each volume that is
 * mounted and has a directory.
 */
package com.talrolio.android.nil.tv.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes (internal storage, SD cards, USB drives).
 */
public class StorageList {

	StorageManager mStorageManager;

	public StorageList(Activity activity) {
		// The manager is fetched once here, but getVolumePaths queries it again on every call, so
		// a volume mounted later shows up.
		mStorageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
	}

	/**
	 * The root folders of the mounted volumes; empty when none is known.
	 */
	public String[] getVolumePaths() {
		ArrayList<String> paths = new ArrayList<String>();
		List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
		for (int i = 0; i < volumes.size(); i++) {
			StorageVolume volume = volumes.get(i);
			File dir = volume.getDirectory();
			// getDirectory can give null, and such volumes are skipped. Only MEDIA_MOUNTED passes,
			// so read-only volumes are skipped too, since MEDIA_MOUNTED_READ_ONLY is a different
			// string.
			if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
				paths.add(dir.getPath());
			}
		}
		return paths.toArray(new String[paths.size()]);
	}
}
