/*
 * Reports free and total space on the data partition in kilobytes, computed from StatFs block
 * counts.
 */
package jp.evvetro.android.obfuscated.common;

import android.os.Environment;
import android.os.StatFs;

public final class StorageStats {

	public static long getAvailableKb() throws Exception {
		StatFs statFs = createDataStatFs();
		// Both factors are widened to long before multiplying to avoid int overflow; for example,
		// 1000 blocks of 4096 bytes gives 4096000 / 1024 = 4000 KB.
		return (((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize())) / 1024;
	}

	public static long getTotalKb() throws Exception {
		StatFs statFs = createDataStatFs();
		return (((long) statFs.getBlockSize()) * ((long) statFs.getBlockCount())) / 1024;
	}

	private static StatFs createDataStatFs() throws Exception {
		return new StatFs(Environment.getDataDirectory().getAbsolutePath());
	}
}
