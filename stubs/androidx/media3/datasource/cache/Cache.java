// Stand-in for androidx.media3.datasource.cache.Cache (Media3 datasource.cache): a cache of resources, each held as spans keyed by a string.
package androidx.media3.datasource.cache;

import java.io.File;
import java.io.IOException;
import java.util.NavigableSet;
import java.util.Set;

public interface Cache {

  /** Listener of changes to the cache. */
  interface Listener {
    void onSpanAdded(Cache cache, CacheSpan span);

    void onSpanRemoved(Cache cache, CacheSpan span);

    void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
  }

  /** Thrown when an error is encountered when writing data. */
  class CacheException extends IOException {
    public CacheException(String message) {
      super(message);
    }

    public CacheException(Throwable cause) {
      super(cause);
    }

    public CacheException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  long UID_UNSET = -1;

  long getUid();

  /** Releases the cache; it must not be used afterwards. */
  void release();

  NavigableSet<CacheSpan> getCachedSpans(String key);

  Set<String> getKeys();

  long getCacheSpace();

  /** Blocks until a cached span or a hole span locked for writing can be returned. */
  CacheSpan startReadWrite(String key, long position, long length) throws InterruptedException, CacheException;

  /** Returns a cached span, a hole span locked for writing, or null if the hole is locked by another writer. */
  CacheSpan startReadWriteNonBlocking(String key, long position, long length) throws CacheException;

  File startFile(String key, long position, long length) throws CacheException;

  void commitFile(File file, long length) throws CacheException;

  void releaseHoleSpan(CacheSpan holeSpan);

  void removeResource(String key);

  void removeSpan(CacheSpan span);

  boolean isCached(String key, long position, long length);

  /** The length of the cached data block from {@code position}, or minus the length of the hole there. */
  long getCachedLength(String key, long position, long length);

  long getCachedBytes(String key, long position, long length);

  void applyContentMetadataMutations(String key, ContentMetadataMutations mutations) throws CacheException;

  ContentMetadata getContentMetadata(String key);
}
