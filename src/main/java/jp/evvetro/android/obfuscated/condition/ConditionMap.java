/*
 * A HashMap from String keys to String arrays that also carries an operator string; isAnd reports
 * whether that operator equals "AND".
 */
package jp.evvetro.android.obfuscated.condition;

import java.util.HashMap;

/**
 * 条件ハッシュマップ
 *
 */
public final class ConditionMap extends HashMap<String, String[]> {
    private static final long serialVersionUID = -4063542677961169413L;

    private String operator;

    public void setOperator(final String operator) {
        this.operator = operator;
    }

    public boolean isAnd() {
        // The comparison is case-sensitive, and setOperator must be called first, because calling
        // equals on a null operator throws.
        return this.operator.equals("AND");
    }
}
