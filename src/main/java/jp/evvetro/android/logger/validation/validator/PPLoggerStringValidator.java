/*
 * Validates that a value is a String meeting optional rules and returns the first failure as a
 * SdkException, or null when all pass. validation applies the steps in order: the inherited null
 * rule, the cast, the empty check, an exact length, then a full-string regular expression match,
 * and a String reaches a later step only if every earlier one passed. Each rule is configured
 * through its setter and read at call time; an unset length or pattern skips that step.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

public class PPLoggerStringValidator extends PPLoggerAbstDataValidator {
    private boolean isEnableEmpty = false;

    /**
     * Checked only while isCheckStringLength is true; the length must match exactly, it is not a
     * maximum.
     */
    private int stringLength;
    private boolean isCheckStringLength = false;

    private String regularPattern;

    public PPLoggerStringValidator (String errorName) {
        super (errorName);
    }

    public void setEnableEmpty (boolean isEnableEmpty) {
        this.isEnableEmpty = isEnableEmpty;
    }

    public void setStringLength (int stringLength) {
        // A negative value turns the length check off instead of being stored, so
        // setStringLength(-1) after setStringLength(5) removes the earlier limit.
        if (0 > stringLength) {
            isCheckStringLength = false;
            return;
        }
        this.stringLength = stringLength;
        isCheckStringLength = true;
    }

    public void setStringPattern (String rPattern) {
        regularPattern = rPattern;
    }

    @Override
    public SdkException validation (Object obj) {
        try {
            // NULLチェック・Null型チェック.
            checkNonNullAndNullObject(obj);

            // Nullを許容する場合、これで処理自体が終了.
            if (obj == null) { return null; }

            // キャスト.
            String str = castStringFromObject(obj);

            // 空文字バリデーション.
            checkNonEmptyAndStringEmpty (str);

            // 文字列長バリデーション.
            checkStringLength (str);

            // 正規表現バリデーション.
            checkRegularExpression (str);
        } catch (SdkException e) {
            return e;
        } catch (Throwable ths) {
            // Anything else thrown, such as a PatternSyntaxException from compiling an invalid
            // pattern in checkRegularExpression, is wrapped with this validator's error name.
            return ExceptionConverter.wrapNamed (ths, errorName);
        }

        return null;
    }

    /**
     * ユーザーの提供したオブジェクトからStringへのキャストを行う.
     * (字句解析ではない).
     * @param obj ユーザーの提供したオブジェクト (NULL型チェック済み).
     * @return 文字列.
     * @throws SdkException
     */
    private String castStringFromObject (Object obj) throws SdkException {
        try {
            // A non-String value fails here with a ClassCastException wrapped as a
            // SdkException.
            return (String)obj;
        } catch (ClassCastException ths) {
            throw ExceptionConverter.wrapNamed (ths, errorName);
        }
    }

    /**
     * NULLチェック・Null型チェック.
     * @param obj ユーザーから提供された値 (Null型チェック済み).
     * @throws SdkException
     */
    private void checkNonNullAndNullObject (Object obj) throws SdkException {
        if (isNullable) { return; }  // Nullを許容する場合、ここで戻す.
        if (obj == null) { throw createNullPointerException (); }
    }

    /**
     * 文字列の空文字許容チェック.
     * @param str ユーザーの提供した文字列 (NULL条件チェック済み).
     * @throws SdkException
     */
    private void checkNonEmptyAndStringEmpty (String str) throws SdkException {
        // When empty strings are allowed, an empty value still reaches checkStringLength, so with
        // a length of 3 set the empty string fails there instead.
        if (isEnableEmpty) { return; }
        int length = str.length ();
        if (length == 0) {
            StringBuilder eMessage = new StringBuilder ("").append (str.getClass ().getName ());
            eMessage.append (" is Empty.");

            throw ExceptionConverter.wrapNamed (
                new IndexOutOfBoundsException (eMessage.toString ()),
                errorName
            );
        }
    }

    /**
     * 文字列長のバリデーション.
     * @param str ユーザーの提供した文字列 (NULLableバリデーション済み).
     * @throws SdkException
     */
    private void checkStringLength (String str) throws SdkException {
        StringBuilder eMessage = new StringBuilder ("");
        if (isCheckStringLength) {
            // Example: after setStringLength(5), "abcd" fails with the message "java.lang.String
            // (Length:4) is not the length of the assumed."
            if (str.length () != stringLength) {
                eMessage.append (str.getClass ().getName ()).append (" (Length:")
                        .append (str.length ()).append (") is not the length of the assumed.");

                throw ExceptionConverter.wrapNamed (
                        new IndexOutOfBoundsException (eMessage.toString ()),
                        errorName
                );
            }
        }
    }

    /**
     * 正規表現チェック.
     * @param str ユーザーの提供した文字列 (NULLableバリデーション済み).
     * @throws SdkException
     */
    private void checkRegularExpression (String str) throws SdkException {
        StringBuilder eMessage;

        // 正規表現が設定されていない場合はここで戻す.
        if (null == regularPattern) { return; }

        // 渡されたオブジェクトがnullの場合は例外.
        if (null == str) {
            throw createNullPointerException();
        }
        // 正規表現バリデーション.
        Pattern p = Pattern.compile (regularPattern);
        Matcher m = p.matcher (str);
        if (m.matches ()) { return; }

        eMessage = new StringBuilder ("");
        eMessage.append (str).append (" (Class:")
                .append (str.getClass ().getName ()).append (") pattern mismatch.");
        // A mismatch is reported as a PatternSyntaxException at index 0 that carries the pattern,
        // with the rejected value in its message.
        throw ExceptionConverter.wrapNamed (
                new PatternSyntaxException (eMessage.toString (), regularPattern, 0),
                errorName);
    }
}
