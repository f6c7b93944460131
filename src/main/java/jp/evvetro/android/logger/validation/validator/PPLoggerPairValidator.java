/*
 * Validates a value that must be an android.util.Pair and returns the problem as a SdkException
 * instead of throwing it, with null meaning the value passed. validation runs a fixed chain: the
 * inherited isNullable decides whether a null pair is accepted, the value is cast to Pair, then
 * each element gets its own null rule and, if set, its own nested validator. The setters are
 * expected to be called before validation, since every check reads those fields at call time.
 */
package jp.evvetro.android.logger.validation.validator;

import android.util.Pair;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;

public class PPLoggerPairValidator extends PPLoggerAbstDataValidator {
    /**
     * Optional nested validators; when one is null, that element is checked only for nullness.
     */
    private PPLoggerAbstDataValidator firstElementValidator;
    private PPLoggerAbstDataValidator secondElementValidator;

    /**
     * Both default to false, so a null element fails unless the matching setter allows it.
     */
    private boolean isFirstElementNullable = false;
    private boolean isSecondElementNullable = false;

    public PPLoggerPairValidator (String errorName) {
        super (errorName);
    }

    public void setFirstElementNullable (boolean isNullable) {
        isFirstElementNullable = isNullable;
    }

    public void setSecondElementNullable (boolean isNullable) {
        isSecondElementNullable = isNullable;
    }

    public void setFirstElementValidator (PPLoggerAbstDataValidator validator) {
        firstElementValidator = validator;
    }

    public void setSecondElementValidator (PPLoggerAbstDataValidator validator) {
        secondElementValidator = validator;
    }

    @Override
    public SdkException validation (Object obj) {
        // Every helper below signals failure by throwing SdkException, which the first catch hands
        // back as the return value; the first failing step ends the chain, so a bad first element
        // hides any problem in the second.
        try {
            // NULLチェック・Null型チェック.
            checkNonNullAndNullObject (obj);

            // Nullを許容する場合、これで処理自体が終了.
            if (obj == null) { return null; }

            // キャスト.
            Pair<?, ?> pair = castPairFromObject (obj);

            // 第1要素のバリデーション.
            checkFirstElementType (pair.first);

            // 第2要素のバリデーション.
            checkSecondElementType (pair.second);
        } catch (SdkException e) {
            return e;
        } catch (Throwable ths) {
            // Any unexpected throwable is wrapped with this validator's error name, so callers
            // only ever receive a SdkException or null.
            return ExceptionConverter.wrapNamed (ths, errorName);
        }

        return null;
    }

    /**
     * NULLチェック・Null型チェック.
     * @param obj ユーザーから提供されたPair (Null型チェック済み).
     * @throws SdkException
     */
    private void checkNonNullAndNullObject (Object obj) throws SdkException {
        // isNullable is inherited from PPLoggerAbstDataValidator; when it is true, validation
        // itself returns early on a null pair.
        if (isNullable) { return; }  // Nullを許容する場合、ここで戻す.
        if (obj == null) { throw createNullPointerException (); }
    }

    /**
     * Pairへのキャスト.
     * @param pair ユーザーから提供されたpair (Null型チェック済み).
     * @return 型チェック・キャスト済みのpair.
     * @throws SdkException
     */
    private Pair<?, ?> castPairFromObject (Object pair) throws SdkException {
        try {
            // Any non-Pair object fails here; the element types are not checked at this point
            // because of the wildcards.
            return (Pair<?, ?>)pair;
        } catch (ClassCastException ths) {
            throw ExceptionConverter.wrapNamed (ths, errorName);
        }
    }

    /**
     * 第1要素のバリデーション.
     * @param firstPair ユーザーから提供された第1要素 (Nullableチェック済み).
     * @throws SdkException
     */
    private void checkFirstElementType (Object firstPair) throws SdkException {
        // 第1要素のOBJECTが存在しない場合.
        if (! isFirstElementNullable) {
            if (firstPair == null) {
                // 第1要素ObjectがNullの場合は例外.
                throw ExceptionConverter.wrapNamed (
                        new NullPointerException ("First element is Null object."),
                        errorName);
            }
        }
        // 以下Nullでない場合のチェック
        if (firstPair == null) { return; }

        // Validatorが存在しない場合.
        if (firstElementValidator == null) { return; }

        // 第1要素個別のバリデーション.
        SdkException e = firstElementValidator.validation (firstPair);
        if (e == null) { return; }

        // The nested validator's exception is rethrown unchanged, so it carries that validator's
        // error name rather than this one's.
        throw e;
    }

    /**
     * 第2要素のバリデーション.
     * @param secondPair ユーザーから提供された第2要素(Nullableチェック済み).
     * @throws SdkException
     */
    private void checkSecondElementType (Object secondPair) throws SdkException {
        // 第2要素のOBJECTが存在しない場合.
        if (! isSecondElementNullable) {
            if (secondPair == null) {
                // 第2要素ObjectがNullの場合は例外.
                throw ExceptionConverter.wrapNamed (
                        new NullPointerException ("Second element is Null object."),
                        errorName);
            }
        }
        // 以下Nullでない場合のチェック
        if (secondPair == null) { return; }

        // Validatorが存在しない場合.
        if (secondElementValidator == null) { return; }

        // 第2要素個別のバリデーション.
        SdkException e = secondElementValidator.validation (secondPair);
        if (e == null) { return; }

        // Handled the same way as the first element, so a failure here also keeps the nested
        // validator's own error name.
        throw e;
    }
}
