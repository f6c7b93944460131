/*
 * Declares how GeoAreaTag entries are read by id, saved from rows of strings, and cleared, with
 * each call taking a Context.
 */
package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaTag;

public interface TagProvider
{
  List<GeoAreaTag> getTags(Context context, int id);
  
  boolean saveTags(Context context, List<List<String>> rows);
  
  /**
   * Deletes every stored tag.
   */
  boolean clearTags(Context context);
}
