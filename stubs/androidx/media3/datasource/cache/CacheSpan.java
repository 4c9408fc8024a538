// Stand-in for androidx.media3.datasource.cache.CacheSpan (Media3 datasource.cache): a contiguous region of a cached resource, held in one file or a hole.
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import java.io.File;

public class CacheSpan implements Comparable<CacheSpan> {

  public final String key;
  public final long position;
  /** The length of the span, or LENGTH_UNSET if this is an open-ended hole. */
  public final long length;
  public final boolean isCached;
  /** The file of the span, or null if it is not cached. */
  public final File file;
  public final long lastTouchTimestamp;

  /** Creates a hole CacheSpan which isn't cached. */
  public CacheSpan(String key, long position, long length) {
    this(key, position, length, C.TIME_UNSET, null);
  }

  public CacheSpan(String key, long position, long length, long lastTouchTimestamp, File file) {
    this.key = key;
    this.position = position;
    this.length = length;
    this.isCached = file != null;
    this.file = file;
    this.lastTouchTimestamp = lastTouchTimestamp;
  }

  public boolean isOpenEnded() {
    return length == C.LENGTH_UNSET;
  }

  public boolean isHoleSpan() {
    return !isCached;
  }

  @Override
  public int compareTo(CacheSpan another) {
    if (!key.equals(another.key)) return key.compareTo(another.key);
    return Long.compare(position, another.position);
  }

  @Override
  public String toString() {
    return "[" + position + ", " + length + "]";
  }
}
