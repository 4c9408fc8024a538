// Stand-in for androidx.media3.datasource.cache.CacheKeyFactory (Media3 datasource.cache): builds the cache key of a DataSpec.
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSpec;

public interface CacheKeyFactory {

  /** Uses the DataSpec's key if set, else its URI. */
  CacheKeyFactory DEFAULT = dataSpec -> dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();

  String buildCacheKey(DataSpec dataSpec);
}
