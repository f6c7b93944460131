/*
 * Compares two lists as sets and adds to caller-supplied lists the elements only in the new list
 * and those only in the old one. Duplicates collapse and result order follows HashSet iteration.
 */
package jp.evvetro.android.obfuscated.util;

import java.util.HashSet;
import java.util.List;

/**
 * リストに関する機能を提供します。
 */
public final class ListUtils {

    /**
     * 指定された2つのリスト(古いリスト、新しいリスト)の差分(追加・削除)を求めます。
     * @param oldList 古い(比較対象)リスト
     * @param newList 新しい(比較元)リスト
     * @param added 戻り値の(追加された)リストへ設定するリスト (インスタンス化されている必要がある)
     * @param removed 戻り値の(削除された)リストへ設定するリスト (インスタンス化されている必要がある)
     */
    public static <E> void diff(List<E> oldList, List<E> newList, 
            List<E> added, List<E> removed) {

        // A null list is treated as empty, so a null old list puts every new element into added.
        HashSet<E> oldSet;
        if (oldList != null) {
            oldSet = new HashSet<>(oldList);            
        } else {
            oldSet = new HashSet<>();            
        }
        HashSet<E> newSet;
        if (newList != null) {
            newSet = new HashSet<>(newList);            
        } else {
            newSet = new HashSet<>();
        }
        
        // For old [a, b] and new [b, c], b is removed from oldSet and c is added, leaving a to
        // become removed.
        for (E v : newSet) {
            if (oldSet.contains(v)) {
                oldSet.remove(v);
            } else {
                added.add(v);
            }
        }
        removed.addAll(oldSet);
    }
}
