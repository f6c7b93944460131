/*
 * Checks an object that should be a HashMap: null handling first, then a cast, then optional lower
 * and upper bounds on the key count, then each entry's key and value through optional nested
 * validators. Each step throws an SdkException, and validation turns the first one into its return
 * value, so checking stops at the first failure and a null result means success. The setters
 * configure the bounds and nested validators before validation, which reads them on each call.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

/**
 * HashMapに対してのバリデーション処理を行うバリデータ
 * 　このクラスでのチェックは以下の通りです。
 *    - データがHashMap型かどうか
 *    - 登録できる最大要素数のチェック（登録されているKeyの数）
 *    - 登録できる最小要素数のチェック（登録されているKeyの数）
 * 　- 設定されたチェックメソッドで、HashMapに含まれる要素のValueごとのチェック
 * 　　（Nullチェック、各要素のチェック）
 * 　- 設定されたチェックメソッドで、HashMapに含まれる要素のKeyごとのチェック
 * 　　（Nullチェック、各要素のチェック）
 *
 */
public class PPLoggerHashMapValidator extends PPLoggerAbstDataValidator{

    /**
     * HashMapの要素数の最大値
     */
    private int maxElementCount;
    /**
     * HashMapの要素数の最小値
     */
    private int minimumElementCount;

    /**
     * HashMapの要素数上限値を考慮するかどうかのフラグ
     */
    private boolean isCheckMaxRange = false;
    /**
     * HashMapの要素数下限値を考慮するかどうかのフラグ
     */
    private boolean isCheckMinimumRange = false;

    /**
     * Keyの要素のチェックのvalidator
     */
    private PPLoggerAbstDataValidator keyValidator;
    /**
     * Valueの要素のチェックのvalidator
     */
    private PPLoggerAbstDataValidator valueValidator;

    /**
     * コンストラクタ
     *
     * @param errorName 例外クラス作成に必要なErrorName
     */
    public PPLoggerHashMapValidator(String errorName) {
        super(errorName);
    }

    /**
     * HashMapの要素数の最大値を設定するメソッド
     * 設定されない場合は上限を考慮しない
     * 0未満の数値を入れた場合は、上限を考慮しない
     *
     * @param maxElementCount HashMap要素数の最大値
     */
    public void setHashMapElementMaxRange(int maxElementCount) {
        // A negative limit switches the upper check off but leaves the old maxElementCount stored;
        // a later non-negative call stores the value and switches the check back on. Zero is a
        // real limit: setHashMapElementMaxRange(0) admits only an empty map.
        if (maxElementCount < 0) {
            isCheckMaxRange = false;
        } else {
            this.maxElementCount = maxElementCount;
            isCheckMaxRange = true;
        }
    }

    /**
     * HashMapの要素数の最小値を設定するメソッド
     * 設定されない場合は最小を考慮しない
     * 0未満の数値を入れた場合は、下限を考慮しない
     *
     * @param minimumElementCount HashMapの要素数の最小値
     */
    public void setHashMapElementMinimumRange(int minimumElementCount) {
        // Uses the same scheme for the lower bound. With setHashMapElementMinimumRange(2), a
        // one-entry map fails and a two-entry map passes, while -1 turns the check off.
        if (minimumElementCount < 0) {
            isCheckMinimumRange = false;
        } else {
            this.minimumElementCount = minimumElementCount;
            isCheckMinimumRange = true;
        }
    }

    /**
     * Keyの要素のValidatorを設定するメソッド
     *
     * @param keyValidator 要素ごとのKeyのチェックに用いるvalidator
     */
    public void setKeyValidator(PPLoggerAbstDataValidator keyValidator) {
        // Null means keys are not checked. When set, the nested validator's own nullable flag
        // decides whether a null key, which HashMap allows, passes.
        this.keyValidator = keyValidator;
    }

    /**
     * Valueの要素ごとのValidatorを設定するメソッド
     *
     * @param valueValidator 要素ごとのValueのチェックに用いるvalidator
     */
    public void setValueValidator(PPLoggerAbstDataValidator valueValidator) {
        this.valueValidator = valueValidator;
    }

    /**
     * バリデーションをかけるための抽象メソッド
     * 各validatorごとのバリデーションを実行します
     *
     * @param data 対象のデータ
     * @return バリデーション失敗時：上位で放出しなければいけない例外が戻ります
     * 　　　　　　バリデーション成功時：NULL
     */
    @Override
    public SdkException validation(Object data) {
        // The null check must come first: casting null succeeds, but the size checks call size()
        // and would then fail with a NullPointerException.
        try {
            // 対象がNullの場合、且つ、許可されていない場合
            checkNonNullAndNullObject(data);
            // Nullの場合はここで処理終了
            if (data == null) {
                // Reached only when isNullable is true, since a disallowed null has already
                // thrown; a null map counts as a pass.
                return null;
            }
            // 受け取されたデータがHashMapだとキャスト
            HashMap<?,?> genericsHashMap = castHashMapFromObject(data);
            // HashMapの最小要素数のチェック
            checkHashMapMinimumElementCount(genericsHashMap);
            // HashMapの最大要素数のチェック
            checkHashMapMaxElementCount(genericsHashMap);
            // HashMapの要素数内のデータチェック
            checkElementType(genericsHashMap);
        } catch (final SdkException e) {
            // Failures built by the helpers, including a nested validator's own exception, are
            // returned unchanged.
            return e;
        } catch (final Throwable e) {
            // Anything else thrown, such as a runtime error from a nested validator, is wrapped
            // with this validator's errorName, so callers still receive an SdkException.
            return ExceptionConverter.wrapNamed(e, errorName);
        }
        return null;
    }

    /**
     * Nullかどうかの判定メソッド
     * Null : null
     * NotNull : SdkException
     *
     * @param data 対象のデータ
     * @throws SdkException Nullである場合ここで例外を放出する
     */
    private void checkNonNullAndNullObject(Object data) throws SdkException {
        // Nullの場合で、かつNull非許可の場合には例外をだす
        if (isNullable == false && data == null) {
            throw createNullPointerException();
        }
    }

    /**
     * 受け取されたデータがHashMapだとキャスト
     *
     * @param data 受け取されたデータ
     * @return HashMap<?,?>型に変換されたHashMap
     * @throws SdkException 変換失敗時にこの例外が変換される
     */
    private HashMap<?,?> castHashMapFromObject(Object data) throws SdkException {
        HashMap<?,?> genericsHashMap;
        try {
            // Only the raw HashMap type is checked; key and value types are not, and a
            // LinkedHashMap passes because it extends HashMap. A TreeMap, for example, raises
            // ClassCastException here.
            genericsHashMap = (HashMap<?,?>)data;
        } catch (final ClassCastException e) {
            throw ExceptionConverter.wrapNamed(e, errorName);
        }
        return genericsHashMap;
    }

    /**
     * HashMapの最小要素数のチェック
     *
     * @param genericsHashMap HashMap型のデータ
     * @throws SdkException 要素数不正
     */
    private void checkHashMapMinimumElementCount(HashMap<?,?> genericsHashMap) throws SdkException {
        StringBuilder stringBuilder = new StringBuilder("");
        // Minimum runs before maximum. Example: with minimum 3, a one-entry map fails with
        // "java.util.HashMap(Size:1) is less than the Minimum(3) Element Count.". If the minimum
        // is set above the maximum, every map fails one of the two checks.
        if (isCheckMinimumRange == true && genericsHashMap.size() < minimumElementCount) {
            stringBuilder.append(genericsHashMap.getClass().getName());
            stringBuilder.append("(Size:");
            stringBuilder.append(genericsHashMap.size());
            stringBuilder.append(") is less than the Minimum(");
            stringBuilder.append(minimumElementCount);
            stringBuilder.append(") Element Count.");
            throw ExceptionConverter.wrapNamed(
                    new IndexOutOfBoundsException(stringBuilder.toString()), errorName);
        }
    }

    /**
     * HashMapの最大要素数のチェック
     *
     * @param genericsHashMap HashMap型のデータ
     * @throws SdkException 要素数不正
     */
    private void checkHashMapMaxElementCount(HashMap<?,?> genericsHashMap) throws SdkException {
        StringBuilder stringBuilder = new StringBuilder("");
        // A size equal to the maximum passes; only a strictly larger map fails, e.g. three entries
        // against a maximum of 2.
        if (isCheckMaxRange == true && genericsHashMap.size() > maxElementCount) {
            stringBuilder.append(genericsHashMap.getClass().getName());
            stringBuilder.append("(Size:");
            stringBuilder.append(genericsHashMap.size());
            stringBuilder.append(") is greater than the Maximum(");
            stringBuilder.append(maxElementCount);
            stringBuilder.append(") Element Count.");
            throw ExceptionConverter.wrapNamed(
                    new IndexOutOfBoundsException(stringBuilder.toString()), errorName);
        }
    }

    /**
     * HashMap内の各要素のKeyとValueのチェックメソッド
     *
     * @param genericsHashMap HashMap型のデータ
     * @throws SdkException バリデーションエラー
     */
    private void checkElementType(HashMap<?, ?> genericsHashMap) throws SdkException {
        Set<?> entrySet = genericsHashMap.entrySet();

        Iterator<?> iterator = entrySet.iterator();
        while(iterator.hasNext()) {
            Map.Entry<?, ?> mapEntry;

            Object obj = iterator.next();
            if (obj == null) {
                throw createNullPointerException();
            } else {
                mapEntry = (Map.Entry<?, ?>)obj;
            }
            // The key is checked before the value, so when both are invalid the key's exception is
            // the one reported.
            checkKeyElementType(mapEntry.getKey());
            checkValueElementType(mapEntry.getValue());
        }
    }

    /**
     * Keyの要素のチェックメソッド
     *
     * @param data バリデーションするData
     * @throws SdkException バリデーションエラー
     */
    private void checkKeyElementType(Object data) throws SdkException {
        // With no key validator set, every key passes, including null.
        if (keyValidator == null) {
            return;
        }
        SdkException e = keyValidator.validation(data);
        if (e == null) {
            return;
        }
        // A nested failure is rethrown as is, so the reported exception carries the nested
        // validator's errorName rather than this one's.
        throw e;
    }

    /**
     * Valueの要素のチェックメソッド
     *
     * @param data バリデーションするData
     * @throws SdkException バリデーションエラー
     */
    private void checkValueElementType(Object data) throws SdkException {
        // Same rule as for keys: with no value validator set, every value passes, including null.
        if (valueValidator == null) {
            return;
        }
        SdkException e = valueValidator.validation(data);
        if (e == null) {
            return;
        }
        throw e;
    }
}
