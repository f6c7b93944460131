package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.Notification2;

/**
 * Interface for notification item persistence operations.
 */
public interface ItemProvider {
    /**
     * Looks up a single stored item by its string id.
     */
    Notification2 getItem(Context context, String itemId);
    boolean saveItems(Context context, List<Notification2> items);
    /**
     * Updates the stored rows of the given items, matched by notification id.
     */
    boolean updateItems(Context context, List<Notification2> items);
    boolean updateOpenedCount(Context context, Notification2 item);
}
