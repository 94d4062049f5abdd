/*
 * A static initializer parses /proc/cpuinfo once, on first use, into the x86 flag, the first ARM
 * architecture number and a space-padded feature list. The has* checks then only search that list.
 */
package com.talrolio.android.nil.tv.library;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The processor facts that pick the native library's build, read from /proc/cpuinfo.
 */
public class CPUInfo {

	public static boolean isX86;
	public static int armVersion;
	public static int cpuCount = Runtime.getRuntime().availableProcessors();
	static String features = "";

	static {
		String info = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				info += line + "\n";
				// Splitting at the first colon only keeps a value that holds colons whole. Lines
				// with no colon, such as blank ones, are skipped.
				String[] pair = line.split(":", 2);
				if (pair.length < 2)
					continue;
				String key = pair[0].trim();
				// The armVersion == 0 test keeps the first value when the listing repeats its
				// block for each core.
				if (key.equals("CPU architecture") && armVersion == 0) {
					try {
						// Everything from the first non-digit on is dropped, so "7" gives 7.
						// "AArch64" leaves "", which throws, so armVersion stays 0.
						armVersion = Integer.parseInt(pair[1].trim().replaceAll("[^0-9].*$", ""));
					} catch (NumberFormatException e) {
					}
				} else if (key.equals("Features") || key.equals("flags")) {
					// Padding lets the checks match whole words, so " vfp " does not match inside
					// "vfpv3". A later line overwrites this, so the last listed block wins.
					features = " " + pair[1].trim() + " ";
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When reading fails, info is empty and isX86 stays false.
		isX86 = info.contains("GenuineIntel") || info.contains("AuthenticAMD");
	}

	// ARMv8's Advanced SIMD ("asimd") is its NEON.
	public static boolean hasNeon() {
		return features.contains(" neon ") || features.contains(" asimd ");
	}

	public static boolean hasVfpv3() {
		return features.contains(" vfpv3 ");
	}

	public static boolean hasVfp() {
		return features.contains(" vfp ") || features.contains(" fp ");
	}
}
