/*
 * zip writes a single-entry archive of one file, and unZip writes every file entry into one
 * folder. Both use copy, which streams in 8 KiB chunks.
 */
package com.talrolio.android.nil.tv.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the operation log file into a zip and unpacks it again (LogFileLib).
 */
public class LogZipUtil {

	/**
	 * Writes destZip holding the one file srcFile, under its own name, replacing any older zip.
	 */
	public void zip(String srcFile, String destZip) throws IOException {
		File src = new File(srcFile);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destZip));
		try {
			// Only the file name is stored, without its folders.
			out.putNextEntry(new ZipEntry(src.getName()));
			InputStream in = new FileInputStream(src);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.closeEntry();
		} finally {
			out.close();
		}
	}

	/**
	 * Extracts every file of zipPath into destDir, each under the last part of its entry name,
	 * replacing files of the same name.
	 */
	public void unZip(String zipPath, String destDir) throws IOException {
		File dir = new File(destDir);
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				String name = entry.getName();
				// "a/b/log.txt" becomes "log.txt". With no '/', lastIndexOf gives -1 and the whole
				// name is kept.
				name = name.substring(name.lastIndexOf('/') + 1);
				OutputStream out = new FileOutputStream(new File(dir, name));
				try {
					// Reading the ZipInputStream stops at the end of the current entry, so each
					// copy takes exactly one file.
					copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
