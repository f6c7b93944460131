package jp.evvetro.android.obfuscated.provider;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaTag;

public abstract interface TagProvider
{
  /**
   * Returns the tags for the given id.
   */
  public abstract List<GeoAreaTag> getTags(Context context, int id);
  
  public abstract boolean saveTags(Context context, List<List<String>> rows);
  
  /**
   * Deletes every stored tag.
   */
  public abstract boolean clearTags(Context context);
}
