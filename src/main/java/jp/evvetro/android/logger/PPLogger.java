/*
 * Provides one shared logger object per process that an app uses to switch background logging on
 * and off and to read and write its settings. getLogger creates the instance once, checks the
 * manifest's receiver declarations, and starts all tasks if the stored "logger_enable" flag is
 * true. The instance methods delegate storage to PPLoggerCfgManager, and every change that affects
 * collection (start, data sources, intervals) then calls PPLoggerReceiverControl.startAllTask so
 * the timers pick up the new values. start and stop keep the "logger_enable" flag, the task timers
 * and the screen receiver service in step. All of these methods, including the static
 * getDataSourceCfg, lock the static syncObj, so calls from different threads run one after
 * another.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationManager;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;
import jp.evvetro.android.logger.validation.PPLoggerValidationOperator;
import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourceValidatorFactory;
import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourcesValidatorFactory;

/**
 * <p>
 * <strong>Profile Passport ロガー API</strong>
 * <p>
 * Profile Passportロガー 制御用クラスです。
 * <p><strong>注意事項</strong><br>
 * 1.インスタンス化は、getLoggerメソッドを使用してください。<br>
 * 2.ログの取得を開始するには、startメソッドを使用してください。<br>
 *
 */
public final class PPLogger {

	/**
	 * ロックオブジェクト
	 */
	private static final Object syncObj = new Object();
	
	/**
	 * コンテキスト
	 */
	private Context context;
	
	/**
	 * ロガーインスタンス
	 */
	private static PPLogger logger = null;
	
	//インスタンス化不可としコンストラクタをprivate宣言
	/**
	 * pp ロガー constructor
	 * 
	 * @param context コンテキスト
	 */
	private PPLogger(Context context) {
		// The context is stored before the check, and any IllegalStateException from checkManifest
		// is caught below, so a manifest problem never stops getLogger from returning an instance.
		this.context = context;
		try {
			//マニフェストの設定を確認
			PPLogger.checkManifest(context);
		} catch(Exception e) {
			//マニフェストに問題があっても継続
			;
		}
		
	}
	
	/**
	 * PPManifest設定チェック
	 * 
	 * @param context
	 */
	private static void checkManifest(Context context) {
		
		//パッケージ情報を取得
		PackageManager pm = context.getPackageManager();
		// Checks run in order and stop at the first failure with an IllegalStateException: the
		// receiver class is declared, then it resolves PACKAGE_REPLACED, then it resolves each of
		// four more actions.
		String packageName = context.getPackageName();
		PackageInfo packageInfo;
		// GET_RECEIVERS makes the package manager fill packageInfo.receivers with this app's
		// declared receivers; if the package cannot be found, the checked exception becomes an
		// IllegalStateException.
		try {
			//1.Receiverタグのチェック
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		ActivityInfo[] receivers = packageInfo.receivers;
		// receivers is null when the app declares no receiver at all, so both null and empty count
		// as "none declared".
		if ((receivers == null) || (receivers.length == 0)) {
			throw new IllegalStateException("No receiver for package " + packageName);
		}
		//name 属性のチェック
		Set<String> recieverSet = new HashSet<String>();
		// Collecting the declared names in a set lets the required receiver be found with one
		// contains call, whatever order the manifest lists them in.
		for (ActivityInfo receiver : receivers) {
			recieverSet.add(receiver.name);
		}
		if (!recieverSet.contains("jp.evvetro.android.logger.PPLoggerReceiver")) {
			throw new IllegalStateException("Receiver " +"jp.evvetro.android.logger.PPLoggerReceiver" + " is not defined in manifest ");
		}
		/*
		 *  2.ブロードキャストレシーバーのパッケージ置換アクションのチェック
		 */
		final Intent packageReplaceIntent = new Intent(Intent.ACTION_PACKAGE_REPLACED);
		// Restricting the probe intent to this package means only the app's own receivers are
		// returned, so another installed app's receiver cannot satisfy the check.
		packageReplaceIntent.setPackage(packageName);
		// The "package" scheme on the data Uri lets the probe match a filter that declares that
		// scheme, as PACKAGE_REPLACED filters normally do; a filter with a scheme does not match
		// an intent without data.
		packageReplaceIntent.setData(Uri.parse("package://test/" + packageName));
		final List<ResolveInfo> packageReplaceReceivers = pm.queryBroadcastReceivers(packageReplaceIntent,
				PackageManager.GET_INTENT_FILTERS);
		// An empty result means no receiver in the app handles the action; the loop below then
		// checks that the logger receiver is among the receivers that do.
		if (packageReplaceReceivers.isEmpty()) {
			throw new IllegalStateException(" Action "+ Intent.ACTION_PACKAGE_REPLACED + " defined in "
					+ "jp.evvetro.android.logger.PPLoggerReceiver" + " of Manifest is not correct.");
		}
		boolean isFindReceiver = false;
		for (ResolveInfo resolveInfo : packageReplaceReceivers) {
			final ComponentInfo componentInfo = resolveInfo.activityInfo;
			if ("jp.evvetro.android.logger.PPLoggerReceiver".equals(componentInfo.name)) {
				isFindReceiver = true;
			}
		}
		if (!isFindReceiver) {
			throw new IllegalStateException(" Action "+ Intent.ACTION_PACKAGE_REPLACED + " defined in "
					+ "jp.evvetro.android.logger.PPLoggerReceiver" + " of Manifest is not correct.");
		}
		/*
		 *  3.ブロードキャストレシーバーのその他アクションのチェック
		 */
		for (final String action : new String[] { Intent.ACTION_BOOT_COMPLETED,
				PPLoggerReceiverControl.PP_LOGGER_ACTION,
				Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			// Same two-step check as above for boot, logger, time and time-zone actions, but with
			// no data Uri; the first action that fails throws, so later actions are not checked.
			final Intent intent = new Intent(action);
			intent.setPackage(packageName);
			final List<ResolveInfo> receiversInfo = pm.queryBroadcastReceivers(intent,
					PackageManager.GET_INTENT_FILTERS);
			if (receiversInfo.isEmpty()) {
				throw new IllegalStateException(" Action "+ action + " in "
						+ "jp.evvetro.android.logger.PPLoggerReceiver" + " of Manifest is not correct.");
			}
			boolean isFind = false;
			for (ResolveInfo resolveInfo : receiversInfo) {
				final ComponentInfo componentInfo = resolveInfo.activityInfo;
				if ("jp.evvetro.android.logger.PPLoggerReceiver".equals(componentInfo.name)) {
					isFind = true;
				}
			}
			if (!isFind) {
				throw new IllegalStateException(" Action "+ action + " in "
						+ "jp.evvetro.android.logger.PPLoggerReceiver" + " of Manifest is not correct.");
			}
		}
	}

	//Staticメソッドで初回のみ生成されるように制御
	/**
	 * getLogger
	 * 
	 * @param context コンテキスト
	 * @return logger ロガー
	 */
	public static PPLogger getLogger(Context context) {
		// NULLチェック
		if (context == null) {
			// A null context is rejected before the lock is taken, so no instance is created from
			// it.
			throw new IllegalArgumentException("context" + " is null.");
		}
		// The logger outlives any screen, so it keeps the application context, not an Activity.
		Context appContext = context.getApplicationContext();
		// Falls back to the caller's own context when no application context is available.
		if (appContext == null) {
			appContext = context;
		}

		// Creation and the first task start happen inside the lock, so two threads calling at once
		// cannot build two instances or start the tasks twice.
		synchronized (syncObj) {
			if (logger == null) {
				logger = new PPLogger(appContext);
				//loggerを動かすか否かの設定値をチェック
				if  (PPLoggerCfgManager.getManager(context).getSysValue("logger_enable")) {
					//設定値がtrueの場合タスク開始
					PPLoggerReceiverControl.startAllTask(context);
				}	
				
			} else {
				// A later call with a different Context only swaps the stored context;
				// construction, the manifest check and the task start above run once per
				// process.
				logger.context = appContext;
			}
		}
		return logger;
	}
	
	//-----------
	//ログ開始停止制御系メソッド群
	//-----------


	/**
	 * 利用者同意フラグ管理<br>
	 * 利用者の利用規約同意状態を保存します。
	 * 
	 * @param isOptin オプトイン状態 true:同意済み／false:未同意
	 */
	public final void setOptin(boolean isOptin) {
		// Stored as the string "true" or "false"; start compares the value with "true", so only a
		// true here can lead to the consent screen.
		setUserData("optin", String.valueOf(isOptin));
	}

	/**
	 * ログの取得を開始するメソッドです。<br>
	 * 同意済みかつ同意画面表示済みフラグが未設定の場合は同意画面を起動します。
	 * 
	 * @throws IllegalStateException
	 */
	public final void start() throws IllegalStateException {
		// Two outcomes: with optin "true" and optin_flag false, only the consent activity is
		// launched and logger_enable is left unchanged; in every other case, including optin never
		// set (null), logging is enabled and the tasks and screen service are started.
		synchronized (syncObj) {
			//利用者の利用規約同意状態を取得
			String optin_mode = getUserData("optin");
			// Reads the flag that tells whether the consent screen has already been shown.
			boolean optinDisplayFlag = PPLoggerCfgManager.getManager(context).getOptinDisplayFlag("optin_flag");
			//利用者の同意状態を確認、同意済みかつ同意画面表示済みフラグが未設定
			if  (optin_mode != null && "true".equals(optin_mode) && !optinDisplayFlag) {
				//Activityクラスを指定
				Class<?> cls = null;
				// The activity class is looked up by name through the app's class loader at run
				// time; a lookup failure is sent to the error log task.
				try {
					//同意画面Activityのクラスを取得
					cls = context.getClassLoader().loadClass("jp.evvetro.android.logger.activity.PPLoggerOptinActivity");
				} catch (ClassNotFoundException e) {
					//エラー発生通知
					PPLoggerErrorLogTask.generateErrorLog(context, 
							ExceptionConverter.wrap(e));
				} catch (Exception e) {
					//エラー発生通知
					PPLoggerErrorLogTask.generateErrorLog(context, 
							ExceptionConverter.wrap(e));
				}
				//Intent生成
				Intent intent = new Intent(context,cls);
				// NEW_TASK is required because the stored context is normally the application
				// context, not an Activity, and starting an activity from a non-Activity context
				// needs this flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				//起動
				context.startActivity(intent);
			} else {
			//利用者の同意状態を確認、未同意、または同意画面表示済みフラグが設定されている場合
				//ロガーオプション設定値を変更
				//例外が発生しても処理を継続させる
				try {
					// A failure to save the flag is ignored so that the tasks still restart.
					PPLoggerCfgManager.getManager(context).setSysValue("logger_enable", true);
				} catch (Exception e) {
					;
				}
				//タスク再開
				PPLoggerReceiverControl.startAllTask(context);
				//スクリーンレシーバーサービス開始
				PPLoggerCooperationManager.getInstance(context).startScreenReceiverService();
			}
		}
	}

	/**
	 * 
	 * startメソッド（使用非推奨） <br>
	 * AppAuthKeyとデータソースを設定した上でstartを呼び出します。
	 * 
	 * @param appAuthKeyData
	 *            ：AppAuthKey
	 * @param dataSources
	 *            ：起動するデータソース文字列
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	@Deprecated
	public final void start(String appAuthKeyData, String dataSources)
			throws IllegalStateException, IllegalArgumentException {
		//AppAuthKey設定
		this.setAppAuthKey(appAuthKeyData);
		//起動対象センサー
		this.setDataSources(dataSources);
		//測位開始
		this.start();
	}

	/**
	 * 動作停止メソッド<br>
	 * ロガーを停止する。
	 * 
	 * @throws IllegalStateException
	 */
	public final void stop() throws IllegalStateException {
		// Tasks are stopped first, so they stop even if saving the flag fails below.
		synchronized (syncObj) {
			//タスク停止
			PPLoggerReceiverControl.stopAllTask(context);
			//ロガーオプション設定値を変更（ロガーを動かすか否かの設定値をfalseに）
			//例外が発生しても処理を継続させる
			try {
				// The flag write and the service stop share one try block, so an exception here
				// also skips stopScreenReceiverService.
				PPLoggerCfgManager.getManager(context).setSysValue("logger_enable", false);
				//スクリーンレシーバーサービス停止
				PPLoggerCooperationManager.getInstance(context).stopScreenReceiverService();
			} catch (Exception e) {
				;
			}
		}
	}
	
	/**
	 * ロガーの起動状態を取得
	 * 
	 * @return flag
	 */
	public final boolean getStartFlag() {
		synchronized (syncObj) {
			// Reports the stored flag written by start and stop.
			return PPLoggerCfgManager.getManager(context).getSysValue("logger_enable");
		}
	}
	
	
	/**
	 * 設定画面Activityを起動する。
	 */
	public final void showSetting() {
		synchronized (syncObj) {
			Class<?> cls = null;
			// Class lookup and error reporting follow the same pattern as the consent screen
			// launch in start.
			try {
				cls = context.getClassLoader().loadClass(
						"jp.evvetro.android.logger.activity.PPLoggerSettingActivity");
			} catch (ClassNotFoundException e) {
				//エラー発生通知
				PPLoggerErrorLogTask.generateErrorLog(context, 
						ExceptionConverter.wrap(e));
			} catch (Exception e) {
				//エラー発生通知
				PPLoggerErrorLogTask.generateErrorLog(context, 
						ExceptionConverter.wrap(e));
			}
			Intent intent = new Intent(context, cls);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 取得するセンサーの複数指定用のバリデーターを通し<br>
	 * 設定値を更新してタスクを再起動する。<br>
	 * 
	 * @param values
	 *            センサー起動情報値
	 * @throws IllegalStateException
	 */
	public final void setDataSources(String values) {
		synchronized (syncObj) {
			// データ系センサーをまとめてチェック
			PPLoggerDataSourcesValidatorFactory factory = new PPLoggerDataSourcesValidatorFactory();
			PPLoggerValidationOperator operator = new PPLoggerValidationOperator();
			// チェック結果を返す
			boolean ret = operator.execute(context, factory, values);
			// An invalid value string leaves both the stored sources and the running tasks as they
			// were; only a passing check saves the value and restarts the tasks.
			if  ( ret ) {
				// trueの場合のみ設定値の変更、及び変更に伴うタスク再起動処理を行う
				
				// データ系センサーの利用状態更新
				PPLoggerCfgManager.getManager(context).setDataSource(values);
	
				//動作タイマー再起動
				PPLoggerReceiverControl.startAllTask(context);
			}
		}
	}

    /**
     * データ系センサーの単数指定用のバリデーターを通し<br>
     * 設定値を更新してタスクを再起動する。<br>
     * 
     * @param key センサーキー
     * @param value 取得可否フラグ(true:取得する/false:取得しない)
     * @throws IllegalStateException
     */
    public final void setDataSource(String key, boolean value) throws IllegalStateException {
        synchronized (syncObj) {
            // データ系センサーをチェック
            PPLoggerDataSourceValidatorFactory factory = new PPLoggerDataSourceValidatorFactory();
            PPLoggerValidationOperator operator = new PPLoggerValidationOperator();
            // チェック結果を返す
            boolean ret = operator.execute(context, factory, key);
            // Only the key is validated; value is stored as given, and the tasks restart even when
            // saving it threw.
            if  ( ret ) {
                // trueの場合のみ設定値の変更、及び変更に伴うタスク再起動処理を行う
                
                // 例外が発生しても処理を継続させる
                try {
                    PPLoggerCfgManager.getManager(context).setSysValue(key, value);
                } catch (Exception e) {
                    ;
                }
    
                //動作タイマー再起動
                PPLoggerReceiverControl.startAllTask(context);
            }
        }
    }

    /**
     * データセンサーの各取得値取得<br>
     * 
     * @param key センサーキー
     * @return 取得可否フラグ(true:取得する/false:取得しない)
     */
    public final boolean getDataSource(String key) {
        synchronized (syncObj) {
            // データ系センサーをまとめてチェック
            PPLoggerDataSourcesValidatorFactory factory = new PPLoggerDataSourcesValidatorFactory();
            PPLoggerValidationOperator operator = new PPLoggerValidationOperator();
            // チェック結果を返す
            boolean ret = operator.execute(context, factory, key);
            // Validates the key with the multi-source factory, the same one setDataSources uses;
            // an invalid key returns false without reading the store.
            if  (!ret ) {
                // データソース不正の場合はfalseを返す
                return false;
            }
            
            return PPLoggerCfgManager.getManager(context).getSysValue(key);
        }
    }

    /**
     * データセンサーのコンフィグ取得値取得<br>
     * 
     * @param context コンテキスト
     * @param key センサーキー
     * @return センサーキーがコンフィグに記載されていれば true/記載なければfalse
     */
    public static boolean getDataSourceCfg(Context context, String key) {
        // Reads the "data_source" property of the default config file, splits it on '|' and tests
        // exact membership: for "a|b", key "b" gives true, while " b" or "c" gives false.
        synchronized (syncObj) {
        //コンフィグ取得
            Properties config = PPLoggerCfgManager.getCfgFileContents(context, PPLoggerCfgManager.DEFAULT_CFG_FILE);
            String str_acquisition = config.getProperty("data_source");
            //文字列を区切り
            String split_str[] = str_acquisition.split("\\|");
            //セットへ変換
            HashSet<String> set = new HashSet<String>(Arrays.asList(split_str));
            return set.contains(key);
        }
    }
	
	/**
	 * 
	 * AppAuthKey再設定<br>
	 * AppAuthKeyを変更する。<br>
	 * 
	 * @param appAuthKeyData AppAuthKey
	 */
	@Deprecated
	public final void setAppAuthKey(String appAuthKeyData) {
		synchronized (syncObj) {
			// Changes only the stored key; running tasks are not restarted here.
			PPLoggerCfgManager.getManager(context).setAppAuthKey(appAuthKeyData);
		}
	}

	/**
	 * 
	 * AppAuthKey取得メソッド<br>
	 * AppAuthKeyを取得する。<br>
	 * 
	 * @return AppAuthKey
	 */
	public final String getAppAuthKey() {
		synchronized (syncObj) {
			return PPLoggerCfgManager.getManager(context).getAppAuthKey();
		}
	}
	
    
	
    /**
     * 各データの取得間隔変更<br>
     * キーが"_interval"で終わらない場合は付加する。
     * 
     * @param key 変更対象キー
     * @param value 変更後インターバル(分)
     */
	public final void setCfgInterval(String key, int value) {
		// A null key is ignored and nothing is stored or restarted.
		if (key == null) {
			return;
		}
		synchronized (syncObj) {
			// Normalises the key so callers may pass either form: "x" becomes "x_interval", and
			// "x_interval" stays as it is; only the local parameter changes.
			if (!key.endsWith("_interval")) {
				// 補正.
				key += "_interval";
			}
			
			//取得インターバル設定値更新
			PPLoggerCfgManager.getManager(context).setCfgInterval(key, value);
			
			//動作タイマー再起動
			PPLoggerReceiverControl.startAllTask(context);
		}
	}
	
    /**
     * 各データの取得間隔取得<br>
     * キーが"_interval"で終わらない場合は付加する。
     *  
     * @param key 取得対象キー
     * @return 取得インターバル(分)、キーがnullの場合は0
     */
	public final int getCfgInterval(String key) {
		// A null key returns 0 without reading the store.
		if (key == null) {
			return 0;
		}
		synchronized (syncObj) {
			// Uses the same suffix rule as setCfgInterval, so a key written as "x" is read back by
			// either "x" or "x_interval".
			if (!key.endsWith("_interval")) {
				// 補正.
				key += "_interval";
			}
			//取得インターバル設定値取得
			return PPLoggerCfgManager.getManager(context).getCfgInterval(key);
		}
	}
	
	//-----------
	//各種Getter/Setterメソッド群
	//-----------

	/**
	 * ユーザーデータの設定<br>
	 * 
	 * @param key 要求データキー
	 * @param value 要求データ
	 */
	public final void setUserData(String key, String value) {
		synchronized (syncObj) {
			// User data is the free key/value store that also holds the "optin" entry written by
			// setOptin.
			PPLoggerCfgManager.getManager(context).setUserData(key, value);
		}
	}

	/**
	 * ユーザーデータ取得 <br>
	 * 
	 * @param key 要求データキー
	 * @return data 要求データ
	 */
	public final String getUserData(String key) {
		synchronized (syncObj) {
			return PPLoggerCfgManager.getManager(context).getUserData(key);
		}
	}

	/**
     * ユーザーデータマップ取得<br>
     * @return data ユーザーデータ
     */
	public final HashMap<String, String> getUserDataHash() {
		synchronized (syncObj) {
			// Returns the map produced by the config manager.
			return PPLoggerCfgManager.getManager(context).getUserDataHash();
		}
	}
	
	/**
	 * 陣取り関連で利用する設定値を変更するメソッド<br>
	 * 
	 * @param isAddDetailLocParamToAreaLog 陣取り詳細パラメータを追加可能状態とするか否か
	 */
	public final void setFlagForAddDetailLocParamToAreaLog(boolean isAddDetailLocParamToAreaLog) {
		synchronized (syncObj) {
			// Saves the config manager's point-mode setting; no tasks are restarted.
			PPLoggerCfgManager.getManager(context).setCfgPointMode(isAddDetailLocParamToAreaLog);
		}
	}
	
	/**
	 * 陣取り関連で利用する自動更新の設定値を変更するメソッド
	 * @param isAreaUpdate 陣取り自動更新を行うか否か
	 */
	public final void setAreaUpdate(boolean isAreaUpdate) {
		synchronized (syncObj) {
			// Saves the area auto-update setting; no tasks are restarted.
			PPLoggerCfgManager.getManager(context).setCfgAreaUpdate(isAreaUpdate);
		}
	}
	
	/**
	 * エラー送信停止のflagを設定します。
	 * 
	 * @param stopFlag
	 */
	public final void setStopFlagOfErrorLog(boolean stopFlag) {
		synchronized (syncObj) {
			
			try {
				// This flag is kept in its own preferences store rather than the config manager;
				// any failure to save it is ignored.
				PPLoggerTCCMPreferences errorPref = new PPLoggerTCCMPreferences(context);
				errorPref.commitPutStopErrorLog(stopFlag);
			} catch (Exception e) {
				;
			}
		}
	}
	
	/**
	 * 連携先への位置情報送信
	 * 
	 * @param location 位置情報
	 * @param mode 位置情報種別
	 * @return true(送信成功)/false(送信失敗)
	 */
	public final boolean sendCooperationLocation(Location location, int mode) {
		synchronized (syncObj) {
			//連携モードがfalseの場合は処理を返す
			if (PPLoggerCfgManager.getManager(context).getCfgCooperationMode() == false) {
				return false;
			}
			boolean result = false;
			try {
				PPLoggerCooperationManager cooperationManager = PPLoggerCooperationManager.getInstance(context);
				// 連携マネージャにロケーションデータを送信、結果を受け取る
				result = cooperationManager.sendLocationInfo(location, mode);
			} catch (Exception e) {
				//エラー発生通知
				PPLoggerErrorLogTask.generateErrorLog(context, 
						ExceptionConverter.wrap(e));
				// A false result therefore covers three cases: cooperation disabled, an exception
				// (which is also sent to the error log), or a failed send reported by the manager.
				return false;
			}
			return result;
		}
	}
}
