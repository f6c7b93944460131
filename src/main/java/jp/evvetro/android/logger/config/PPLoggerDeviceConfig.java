/*
 * Turns the OS release string into an integer so versions can be compared numerically. It also
 * reports free and total space of the internal data partition, through StatFs, in whole KiB.
 */
package jp.evvetro.android.logger.config;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class PPLoggerDeviceConfig {
	/**
	 * Compared with getOsVersionInteger values, where release "4.1" gives 410.
	 */
	private static final int PP_ANDROID_JELLY_BEAN = 410;
	private static final int PP_KILO_BYTE = 1024;

	public static boolean isJellyBeanOrHigher() throws Exception {
		// For example, "4.0.4" gives 404, which is below 410 and returns false, while "4.1.2"
		// gives 412 and returns true.
		if(getOsVersionInteger() >= PP_ANDROID_JELLY_BEAN) {
			return true;
		}

		return false;
	}

	/**
	 * Joins the release's dotted parts into digits: "4.4.3" gives 443, "4.4" gives 440, "5.0"
	 * gives 500, "10" gives 1000. Four parts give 0; a non-numeric part throws NumberFormatException.
	 */
	public static int getOsVersionInteger() throws Exception {
		String[] versionName = Build.VERSION.RELEASE.split("\\.");

		if(0 == versionName.length) {
			return 0;
		}

		String version = "0";

		if(1 == versionName.length) {
			version = versionName[0] + "00";
		} else if(2 == versionName.length) {
			StringBuilder sb = new StringBuilder();

			sb.append(versionName[0]);
			sb.append(versionName[1]);
			sb.append("0");

			version = sb.toString();
		} else if(3 == versionName.length) {
			StringBuilder sb = new StringBuilder();

			sb.append(versionName[0]);
			sb.append(versionName[1]);
			sb.append(versionName[2]);

			version = sb.toString();
		}

		return Integer.valueOf(version);

	}
	/**
	 * ストレージ容量(空き容量)を取得<br>
	 *
	 * @return ストレージ容量(空き容量)<br>
	 */
	public static long getFreeStorageCapacity() throws Exception {
		StatFs statFs = getStatFs();

		// The cast to long happens before the multiply so that two ints can't overflow. For
		// example, 1,000,000 blocks × 4096 bytes is beyond int range. Dividing by 1024 truncates
		// to whole KiB.
		long byteValue = (long)statFs.getAvailableBlocks() * statFs.getBlockSize();

		//returnの値を変換する
		return byteValue / PP_KILO_BYTE;
	}

	/**
	 * ストレージ容量(全体容量)を取得<br>
	 *
	 * @return ストレージ容量(全体容量)<br>
	 */
	public static long getTotalStorageCapacity() throws Exception {
		StatFs statFs = getStatFs();

		// The same long multiply and KiB truncation as the free-space figure, but using every
		// block instead of only the available ones.
		long byteValue = (long)statFs.getBlockSize() * statFs.getBlockCount();

		//returnの値を変換する
		return byteValue /  PP_KILO_BYTE;
	}

	private static StatFs getStatFs() throws Exception {
		// This is the internal data partition, not external storage.
		String path = Environment.getDataDirectory().getAbsolutePath();

		return new StatFs(path);
	}

}
