/*
 * Pairs an error kind with a cause to describe an error or a control event, and can be serialized
 * whole. The kind and cause are set once by the constructor and only read back through getters.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * エラーまたは制御を通知する情報を格納します。
 *
 */
@Deprecated
public class PPErrorCause implements Serializable {

    public enum ErrorKind {
        BEACON,
        GEO_AREA,
        WIFI,
        NOTIFICATION,
        UNKNOWN
    }

    public enum ErrorCause {
        FREQUENCY,
        FREQUENCY_LOCAL_PER_DAY,
        FREQUENCY_LOCAL_NG_TIME,
        FREQUENCY_PER_DAY,
        FREQUENCY_PER_NOTIFICATION,
        FREQUENCY_NG_TIME,
        FREQUENCY_OPENED_COUNT,
        NETWORK,
        NOTIFICATION_INFO,
        UNKNOWN
    }

    /**
     * These public action and key strings are fixed values for other code to use with an instance;
     * this class never reads them.
     */
    public static final String PPSDK_ACTION_ERROR_CAUSE = "jp.evvetro.android.ERROR_CAUSE";
    public static final String PPSDK_ACTION_KEY_ERROR_CAUSE = "ppsdk_action_key_error_cause";

    /**
     * These fields are not final, but nothing in this class changes them after construction.
     */
    private ErrorKind mKind;
    private ErrorCause mCause;

    public PPErrorCause(ErrorKind errorKind, ErrorCause errorCause) {
        this.mKind = errorKind;
        this.mCause = errorCause;
    }

    /**
     * エラーの種類を取得します。
     *
     * @return ErrorKind エラーの種別
     */
    public ErrorKind getKind() {
        return mKind;
    }

    /**
     * エラーまたは制御の理由を取得します。
     *
     * @return ErrorCause エラーの理由
     */
    public ErrorCause getCause() {
        return mCause;
    }
}
