/*
 * Gives the app one identifier and keeps it in a static field after the first successful
 * computation. It takes the encrypted value stored in preferences, or makes a random UUID when
 * none is stored or it decrypts to empty. On API 17 and above, with external-storage read and
 * write permissions, a shared file named after the package replaces that value if the file has
 * one. If the file has none, the value is written to the file after validation passes. The final
 * value is encrypted and saved back to preferences. Separately, getOldUUID decrypts an identifier
 * kept under an older preferences entry.
 */
package jp.evvetro.android.logger.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

import jp.evvetro.android.logger.util.PPLoggerEncryption;
import jp.evvetro.android.logger.util.PPLoggerFileUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;
import jp.evvetro.android.logger.util.preferences.PPLoggerUUIDPrefsPreferences;
import jp.evvetro.android.logger.validation.PPLoggerValidationOperator;
import jp.evvetro.android.logger.validation.factory.PPLoggerPPUUIDValidatorFactory;

public class PPLoggerPPUUID {
	private static final String PP_EXTERNAL_STRAGE_DIR_NAME = "/EvveTro/";
	private static final String PP_UUID_FILE_NAME = "_ppsdk.txt";

	/**
	 * This is null until ppUUIDControl succeeds, and afterwards it returns straight from
	 * getPPUUID.
	 */
	private static String sPPUUID = null;

	/**
	 * The method is synchronized so that callers racing on first use can't each create and save a
	 * different UUID.
	 */
	public static synchronized String getPPUUID(Context context) throws Exception {
		if(sPPUUID != null) {
			return sPPUUID;
		}

		//PPUUID取得
		ppUUIDControl(context);

		return sPPUUID;
	}

	/**
	 * 旧SDKのdeviceid(uuid)を取得する<br>
	 *
	 * @return 旧SDKのdeviceid(uuid)<br>
	 */
	public static String getOldUUID(Context context) throws Exception {
		PPLoggerUUIDPrefsPreferences prefsPPLoggerUUID = new PPLoggerUUIDPrefsPreferences(context);

		String ppUUID = null;

		// A read failure is turned into null instead of being passed on. An empty stored value
		// also gives null.
		try {
			ppUUID = prefsPPLoggerUUID.getOldPPUUID();
		} catch(Exception e) {
			return null;
		}

		if(TextUtils.isEmpty(ppUUID)) {
			return null;
		}

		return PPLoggerEncryption.decryptionStr(ppUUID);
	}

	/**
	 * PPUUIDを制御する<br>
	 *
	 */
	private static void ppUUIDControl(Context context) throws Exception {
		// The external-file step must run before encrypting and committing. It can swap sPPUUID
		// for the file's value, and that swapped value is what gets stored in preferences.
		PPLoggerTCCMPreferences prefsTCCM = new PPLoggerTCCMPreferences(context);

		String ppUUID = prefsTCCM.getPPUUID();

		// A stored value that decrypts to empty is treated like a missing one and replaced with a
		// new UUID.
		if(ppUUID == null) {
			//uuidを生成
			sPPUUID = createUUID();
		} else {
			//uuid解析
			sPPUUID = PPLoggerEncryption.decryptionStr(ppUUID);

			// nullチェック
			if(TextUtils.isEmpty(sPPUUID)) {

				//uuidを生成
				sPPUUID = createUUID();
			}
		}

		//uuidを外部ストレージの専用ファイルに保存
		savePPUUIDToExternalFile(context);

		//uuidを暗号化
		String encryptPPUUID = PPLoggerEncryption.encryptionStr(sPPUUID);

		//uuidを保存
		prefsTCCM.commitPutPPUUID(encryptPPUUID);
	}

	/**
	 * UUIDを生成<br>
	 *
	 * @return UUID<br>
	 */
	private static String createUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * PPUUIDを外部ストレージの専用ファイルに保存<br>
	 *
	 */
	private static void savePPUUIDToExternalFile(Context context) throws Exception {
		//Android4.2より小さければ、または外部ストレージの権限がなければ処理を通さない
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
				PPLoggerAppConfig.isPermissionGranted(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == true &&
				PPLoggerAppConfig.isPermissionGranted(context,android.Manifest.permission.READ_EXTERNAL_STORAGE ) == true
				) {
		} else {
			return;
		}

		// An empty path means no usable external directory, so nothing is read or written.
		String path = PPLoggerFileUtil.getExternalStorageFileDir(PP_EXTERNAL_STRAGE_DIR_NAME);

		if(TextUtils.isEmpty(path)) {
			return;
		}

		//ppuuidの取得
		List<String> duplicationPPUUID = getPPUUIDFromFile(context,path);

		// When the file is missing, empty, or its first entry is blank, the current value is
		// written only if validation passes. Otherwise the file's first entry replaces sPPUUID
		// whenever the two differ.
		if(duplicationPPUUID == null || 0 == duplicationPPUUID.size() || TextUtils.isEmpty(duplicationPPUUID.get(0))) {
			//不正判定を通過した場合のみ保存
			if(validatePPUUID(context)) {
				savePPUUIDToFile(context, path);
			}
			return;
		}

		//ファイルの値とPPLoggerが持つ情報が等しくなければ上書きする
		if(!sPPUUID.equals(duplicationPPUUID.get(0))) {
			//uuidをセット
			sPPUUID = duplicationPPUUID.get(0);
		}
	}

	/**
	 * PPUUIDを外部ストレージファイルから読み込む<br>
	 *
	 * @param filePath
	 *            ファイルの格納パス<br>
	 * @return List<String> ppuuid(複数の値が存在しうる可能性を考慮)<br>
	 */
	private static List<String> getPPUUIDFromFile(Context context,String filePath) throws Exception {
		// The file name is the effective package name plus the suffix, for example
		// "com.example.app_ppsdk.txt". Sandbox builds therefore read and write a separate file.
		return PPLoggerFileUtil.loadAllDataInFile(filePath, PPLoggerAppConfig.getPackageName(context) + PP_UUID_FILE_NAME);
	}

	/**
	 * 不正判定を行う<br>
	 *
	 * @return true:正常処理継続　false:処理終了(uuidファイルを保存しない)<br>
	 */
	private static boolean validatePPUUID(Context context) {

		PPLoggerPPUUIDValidatorFactory validationFactory = new PPLoggerPPUUIDValidatorFactory();

		PPLoggerValidationOperator operator = new PPLoggerValidationOperator();

		// Validation runs on the current sPPUUID. A false result only stops the file write, and
		// preferences still receive the value.
		return operator.execute(context, validationFactory, sPPUUID);
	}

	/**
	 * PPUUIDを外部ストレージにファイルとして保存<br>
	 *
	 * @param filePath
	 *            ファイルの格納パス<br>
	 */
	private static void savePPUUIDToFile(Context context, String filePath) throws Exception {
		// It uses the same name that getPPUUIDFromFile reads, so a later run finds this value.
		PPLoggerFileUtil.saveStringToFile(filePath, PPLoggerAppConfig.getPackageName(context) + PP_UUID_FILE_NAME, sPPUUID);
	}
}
