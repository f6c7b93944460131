package jp.evvetro.android.logger.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetoothに関するユーティリティ群<br>
 */
public class PPLoggerBluetoothUtil {

    /**
     * 2.1 Bluetoothの状態を取得する。<br>
     *
     * @return Bluetoothの状態 true：Bluetooth　ONの場合 false：Bluetooth　OFFの場合<br>
     * @throws Exception その他例外
     * @category BLUETOOTH_STATE
     */
    public static boolean isEnableBluetoothState() throws Exception {

        /* Bluetoothの状態を取得して返す */
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
}
