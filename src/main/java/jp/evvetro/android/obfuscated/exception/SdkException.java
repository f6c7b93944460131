/*
 * Base of the SDK's exceptions. It extends Throwable directly, so catch (Exception) does not catch
 * it, and it carries an int code plus a class name that toString prints in place of the real
 * class. Constructors without a cause use this object's class name, while the cause constructor
 * uses the cause's, so a wrapped error reads as the original type. The no-argument form leaves
 * code at 0.
 */
package jp.evvetro.android.obfuscated.exception;

public class SdkException extends Throwable {

    private int code;
    private String className;

    public SdkException() {
        super();
        this.className = this.getClass().getName();
    }

    public SdkException(final String message, final int code) {
        super(message);
        this.code = code;
        this.className = this.getClass().getName();
    }

    public SdkException(final String message, final Throwable cause, final int code) {
        super(message, cause);
        this.code = code;
        // The cause must not be null, since calling getClass() on it would throw
        // NullPointerException.
        this.className = cause.getClass().getName();
    }

    public final int getCode() {
        return this.code;
    }

    public final String getClassName() {
        return this.className;
    }

    public final void setClassName(final String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        final String name = this.className;
        final String s = (name == null) ? this.getClass().getName() : name;
        final String localizedMessage = this.getLocalizedMessage();
        return (localizedMessage == null) ? s : (s + ": " + localizedMessage);
    }
}
