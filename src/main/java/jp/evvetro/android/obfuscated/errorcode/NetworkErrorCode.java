/*
 * Holds 7400, which ExceptionConverter.wrap shares among exact SSLException, SocketException,
 * SocketTimeoutException and TimeoutException.
 */
package jp.evvetro.android.obfuscated.errorcode;

/***
 * ネットワーク関係のエラー番号を定義したEnumクラス<br>
 * <br>
 * 各エラー番号の説明<br>
 * NETWORK_EXCEPTION = 7400 ネットワーク関係の例外発生<br>
 */
public enum NetworkErrorCode {
    NETWORK_EXCEPTION(7400);

    private final int code;

    NetworkErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
