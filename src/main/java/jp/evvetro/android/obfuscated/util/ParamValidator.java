/*
 * Checks arguments for null or empty values and reports any found by throwing
 * IllegalArgumentException. checkParams runs a null pass first and an empty pass second; each pass
 * gathers every offending entry into one comma-separated message, and throwIfErrors throws only if
 * that message is non-empty. checkNotEmptyStrings instead throws at the first empty string in a
 * collection.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

/**
 * メソッドに渡されたパラメータをチェックする機能を提供します。<br>
 */
public final class ParamValidator {

    /**
     * 指定のObjectArrayに格納されている値を検証します。<br>
     * いずれかの要素の値がnullあるいは空の場合、IllegalArgumentException が発生します。<br>
     * @param values 要素値一覧
     * @throws IllegalArgumentException nullあるいは空の値を検出した場合に発生
     */
    public static void checkParams(Object[] values) throws IllegalArgumentException {
        // Null entries are reported before empty ones, so an array holding both kinds of fault
        // shows only the null problem. A null array itself throws NullPointerException when its
        // length is read.
        checkNullValues(values);
        checkEmptyValues(values);
    }

    private static void checkNullValues(Object[] values) throws IllegalArgumentException {
        StringBuilder errMessage = new StringBuilder();
        
        for (int i = 0; i < values.length; i++) {
            if (null == values[i]) {
                // Positions are 1-based: {x, null, null} gives "No.2, No.3 Parameter is Null."
                appendMessage("No." + (i + 1), errMessage);
            }
        }
        throwIfErrors(errMessage, " Parameter is Null.");
    }
    
    private static void checkEmptyValues(Object[] values) throws IllegalArgumentException {
        StringBuilder errMessage = new StringBuilder();

        for (Object value : values) {
            if (value == null) {
                continue;
            }
            // Nulls were already rejected by the earlier pass; the skip above only keeps getClass
            // from failing.
            checkEmptyObject(value, value.getClass(), errMessage);
        }
        
        throwIfErrors(errMessage, " Parameter is Empty.");
    }
    
    /**
     * Walks up the class chain until it reaches AbstractCollection, AbstractMap, String or Object.
     * Only values whose class extends one of the first three are checked, so a collection that
     * implements Collection without extending AbstractCollection passes even when it is empty. An
     * empty ArrayList gives "java.util.ArrayList Parameter is Empty."
     */
    private static void checkEmptyObject(Object value, Class<?> clazz, StringBuilder errMessage) {
        for(;;) {
            if (clazz.equals(Object.class)) {
                break;
            }
            if (clazz.equals(AbstractCollection.class)) {
                if (0 == ((Collection) value).size()) {
                    appendMessage(value.getClass().getName(), errMessage);
                }
                break;
            }
            if (clazz.equals(AbstractMap.class)) {
                if (0 == ((Map) value).size()) {
                    appendMessage(value.getClass().getName(), errMessage);
                }
                break;
            }
            if (clazz.equals(String.class)) {
                if (0 == ((String) value).length()) {
                    appendMessage(value.getClass().getName(), errMessage);
                }
                break;
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                break;
            }
        }
    }

    /**
     * 指定されたListの値を検証します。<br>
     * 空文字の場合は IllegalArgumentException が発生します。<br>
     * @param values 要素値一覧
     * @throws IllegalArgumentException nullあるいは空文字の要素を検出した場合に発生
     */
    public static void checkNotEmptyStrings(Collection<String> values) throws IllegalArgumentException {
        if (values == null) {
            return;
        }

        // The message starts out non-empty because it holds the class name, so throwIfErrors
        // throws at the first null or empty element.
        StringBuilder errMessage = new StringBuilder(values.getClass().getName());
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                throwIfErrors(errMessage, " Parameter is Empty.");
            }
        }
    }
    
    /**
     * Adds ", " only between entries, so the first entry has no leading separator.
     */
    private static void appendMessage(String message, StringBuilder errMessage) {
        if (errMessage.length() > 0) {
            errMessage.append(", ");
        }
        errMessage.append(message);
    }

    /**
     * The suffix is added only when there is an error, so an empty builder returns without
     * throwing.
     */
    private static void throwIfErrors(StringBuilder errMessage, String message) {
        if (errMessage.length() > 0) {
            errMessage.append(message);
            throw new IllegalArgumentException(errMessage.toString());
        }
    }
}
