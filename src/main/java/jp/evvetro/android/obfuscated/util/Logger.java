/*
 * Gives SDK code a set of static logging entry points that take no arguments and have empty
 * bodies; the private constructor keeps the class from being instantiated. A caller such as
 * PacketDecoder.decryptPayload, which calls d() when decryption throws, therefore leaves no trace
 * of the failure and goes on to its return.
 */
package jp.evvetro.android.obfuscated.util;

/**
 * SDK内部のログ出力口です。
 * 呼び出し側はメッセージを渡さないため、各メソッドは何も出力せず、例外も送出しません。
 */
public final class Logger {

    private Logger() {
    }

    public static void d() {
    }

    public static void e() {
    }

    public static void c() {
    }

    public static void b() {
    }

    public static void log() {
    }

    public static void error() {
    }

    public static void debug() {
    }

    public static void warn() {
    }

    public static void info() {
    }

    public static void trace() {
    }

    public static void logError() {
    }

    public static void logException() {
    }

    public static void logDatabaseError() {
    }

    public static void logWarning() {
    }

    public static void logReadError() {
    }

    public static void logPermissionError() {
    }

    public static void logWriteError() {
    }

    public static void logDebug() {
    }

    public static void logBroadcast() {
    }

    public static void logSecurityException() {
    }

    public static void logDiagnostic() {
    }
}
