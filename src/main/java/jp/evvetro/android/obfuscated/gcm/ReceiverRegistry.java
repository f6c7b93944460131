/*
 * Stores a map of keys to BroadcastReceiver classes in preferences "tccm.cfg" under "multi_gcm",
 * as comma-joined "key:className" text. It rebuilds the map by loading each class through the
 * context's class loader.
 */
package jp.evvetro.android.obfuscated.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;

/**
 * Class with jobs about storing/Restoring ReceiverClassName
 */
public final class ReceiverRegistry {

    /**
     * 通知送信処理に使うブロードキャストレシーバのマップを保存
     *
     * @param context アプリケーションコンテキスト
     * @param receiverMap レシーバーのマップ（キー:レシーバークラス）
     */
    public static void saveReceiverMap(Context context, HashMap<String, Class<? extends BroadcastReceiver>> receiverMap) {
        // A null map stores null, which loadReceiverMap turns back into null.
        String mapString = null;
        if (receiverMap != null){
            Set<String> mapList = new HashSet<String>();
            for (Map.Entry<String, Class<? extends BroadcastReceiver>> entry : receiverMap.entrySet()) {
                // Neither keys nor class names are escaped, so a key holding ":" or "," will not
                // survive loading.
                mapList.add(String.format("%s:%s", entry.getKey(), entry.getValue().getName()));
            }
            // An empty map joins to "", which loads back as an empty map because the single empty
            // item fails the two-part check.
            mapString = TextUtils.join(",", mapList);
        }
        PrefsHelper.putString(context,"tccm.cfg", "multi_gcm", mapString);
    }

    /**
     * 通知送信処理に使うブロードキャストレシーバのマップを取得
     *
     * @param context アプリケーションコンテキスト
     */
    public static HashMap<String, Class<? extends BroadcastReceiver>> loadReceiverMap(Context context) {
        String mapString = PrefsHelper.getString(context,"tccm.cfg", "multi_gcm");
        return parseReceiverMap(context, mapString);
    }

    private static HashMap<String, Class<? extends BroadcastReceiver>> parseReceiverMap(Context context, @Nullable String mapString) {
        if (mapString == null) return null;
        HashMap<String, Class<? extends BroadcastReceiver>> receiverMap = new HashMap<String, Class<? extends BroadcastReceiver>>();
        String[] list = mapString.split(",");
        ClassLoader loader = context.getClassLoader();
        for (String map : list) {
            String[] entry = map.split(":");
            // Items without exactly one colon are skipped silently, and for a repeated key the
            // later item wins.
            if (entry != null && entry.length == 2) {
                try {
                    // A class that can't be found is reported and left out, while the other
                    // entries still load.
                    Class<? extends BroadcastReceiver> klass = (Class<? extends BroadcastReceiver>) loader.loadClass(entry[1]);
                    receiverMap.put(entry[0], klass);
                } catch (ClassNotFoundException e) {
                    ErrorReporter.report(context, ExceptionConverter.wrap(e));
                }
            }
        }
        return receiverMap;
    }

}
