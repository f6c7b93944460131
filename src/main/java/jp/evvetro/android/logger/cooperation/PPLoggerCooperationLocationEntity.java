package jp.evvetro.android.logger.cooperation;

/**
 * 連携位置情報の定義
 */
public class PPLoggerCooperationLocationEntity {

    /**
     * 測位モード
     */
    public enum PositioningMode {
        /** ネットワーク測位 */
        Network("network"),
        /** 無線LAN測位 ("wifi" is also the networkLocationType value that selects it) */
        Wifi("wifi");

        private final String mode;

        /**
         * getMode gives the lowercase string, not the constant's name: Wifi gives "wifi".
         */
        PositioningMode(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }
}
