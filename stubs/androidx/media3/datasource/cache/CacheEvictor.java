// Stand-in for androidx.media3.datasource.cache.CacheEvictor (Media3 datasource.cache): decides which spans a cache removes.
package androidx.media3.datasource.cache;

public interface CacheEvictor extends Cache.Listener {

  /** Whether the evictor needs spans touched (their timestamps updated) when they are read. */
  boolean requiresCacheSpanTouches();

  /** Called when the cache has been initialized. */
  void onCacheInitialized();

  /** Called when a writer starts writing to the cache. */
  void onStartFile(Cache cache, String key, long position, long length);
}
