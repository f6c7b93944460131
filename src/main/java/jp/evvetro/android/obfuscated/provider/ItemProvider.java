package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.NotificationRecord;

/**
 * Interface for notification item persistence operations.
 */
public interface ItemProvider {
    /**
     * Looks up a single stored item by its string id.
     */
    NotificationRecord getItem(Context context, String itemId);
    boolean saveItems(Context context, List<NotificationRecord> items);
    /**
     * Updates the stored rows of the given items, matched by notification id.
     */
    boolean updateItems(Context context, List<NotificationRecord> items);
    boolean updateOpenedCount(Context context, NotificationRecord item);
}
