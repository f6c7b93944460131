/*
 * Common contract for elements that report an identifier and a kind.
 */
package jp.evvetro.android;

public interface PPElementInf {
    String getId();
    String getKind();
}
