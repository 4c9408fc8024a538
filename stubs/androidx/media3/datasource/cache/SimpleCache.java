// Stand-in for androidx.media3.datasource.cache.SimpleCache (Media3 datasource.cache): a cache folder of span files ("<id>.<position>.<touched>.v3.exo"), its resource index in the DatabaseProvider's database, an evictor and per-range write locks.
package androidx.media3.datasource.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import androidx.media3.common.C;
import androidx.media3.database.DatabaseProvider;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SimpleCache implements Cache {

  private static final String UID_FILE_SUFFIX = ".uid";
  private static final Pattern SPAN_FILE_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.v3\\.exo$", Pattern.DOTALL);
  private static final HashSet<File> lockedCacheDirs = new HashSet<>();

  /** Returns whether {@code cacheFolder} is locked by a SimpleCache instance. */
  public static synchronized boolean isCacheFolderLocked(File cacheFolder) {
    return lockedCacheDirs.contains(cacheFolder.getAbsoluteFile());
  }

  private static synchronized boolean lockFolder(File cacheDir) {
    return lockedCacheDirs.add(cacheDir.getAbsoluteFile());
  }

  private static synchronized void unlockFolder(File cacheDir) {
    lockedCacheDirs.remove(cacheDir.getAbsoluteFile());
  }

  /** One resource of the cache: its id, spans, metadata and locked write ranges. */
  private static final class CachedContent {
    final int id;
    final String key;
    final TreeSet<CacheSpan> spans = new TreeSet<>();
    final List<long[]> lockedRanges = new ArrayList<>();
    DefaultContentMetadata metadata = DefaultContentMetadata.EMPTY;

    CachedContent(int id, String key) {
      this.id = id;
      this.key = key;
    }

    boolean isFullyUnlocked() {
      return lockedRanges.isEmpty();
    }

    boolean lockRange(long position, long length) {
      for (long[] range : lockedRanges) {
        if (intersects(range[0], range[1], position, length)) return false;
      }
      lockedRanges.add(new long[] {position, length});
      return true;
    }

    void unlockRange(long position) {
      // Media3 throws IllegalStateException when no locked range starts at position; this stub
      // then leaves the list unchanged.
      for (Iterator<long[]> it = lockedRanges.iterator(); it.hasNext(); ) {
        if (it.next()[0] == position) {
          it.remove();
          return;
        }
      }
    }

    private static boolean intersects(long position, long length, long otherPosition, long otherLength) {
      long end = length == C.LENGTH_UNSET ? Long.MAX_VALUE : position + length;
      long otherEnd = otherLength == C.LENGTH_UNSET ? Long.MAX_VALUE : otherPosition + otherLength;
      return position < otherEnd && otherPosition < end;
    }
  }

  private final File cacheDir;
  private final CacheEvictor evictor;
  private final DatabaseProvider databaseProvider;
  private final HashMap<String, CachedContent> contents = new HashMap<>();
  private final HashMap<Integer, CachedContent> contentsById = new HashMap<>();
  private final boolean touchSpans;
  private String tableName;
  private long uid = UID_UNSET;
  private long totalSpace;
  private CacheException initializationException;
  private boolean released;

  public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
    if (!lockFolder(cacheDir)) throw new IllegalStateException("Another SimpleCache instance uses the folder: " + cacheDir);
    this.cacheDir = cacheDir;
    this.evictor = evictor;
    this.databaseProvider = databaseProvider;
    this.touchSpans = evictor.requiresCacheSpanTouches();
    synchronized (this) {
      try {
        initialize();
      } catch (CacheException e) {
        initializationException = e;
      }
      evictor.onCacheInitialized();
    }
  }

  /** Throws the exception that initialization of the cache ended with, if any. */
  public synchronized void checkInitialization() throws CacheException {
    if (initializationException != null) throw initializationException;
  }

  @Override
  public synchronized long getUid() {
    return uid;
  }

  @Override
  public synchronized void release() {
    if (released) return;
    contents.clear();
    contentsById.clear();
    unlockFolder(cacheDir);
    released = true;
  }

  @Override
  public synchronized NavigableSet<CacheSpan> getCachedSpans(String key) {
    CachedContent content = contents.get(key);
    return content == null ? new TreeSet<>() : new TreeSet<>(content.spans);
  }

  @Override
  public synchronized Set<String> getKeys() {
    return new HashSet<>(contents.keySet());
  }

  @Override
  public synchronized long getCacheSpace() {
    return totalSpace;
  }

  @Override
  public synchronized CacheSpan startReadWrite(String key, long position, long length) throws InterruptedException, CacheException {
    while (true) {
      CacheSpan span = startReadWriteNonBlocking(key, position, length);
      if (span != null) return span;
      // The hole is being written by another writer: wait for it to commit or release.
      wait();
    }
  }

  @Override
  public synchronized CacheSpan startReadWriteNonBlocking(String key, long position, long length) throws CacheException {
    if (released) throw new IllegalStateException("released");
    checkInitialization();
    CacheSpan span = getSpan(key, position, length);
    if (span.isCached) return touchSpan(key, span);
    CachedContent content = getOrAddContent(key);
    long lockLength = span.length;
    return content.lockRange(position, lockLength) ? span : null;
  }

  @Override
  public synchronized File startFile(String key, long position, long length) throws CacheException {
    if (released) throw new IllegalStateException("released");
    checkInitialization();
    CachedContent content = contents.get(key);
    // Media3 also checks that the range being started is locked in this resource and throws
    // IllegalStateException if not; this stub only needs the resource to exist.
    if (content == null) throw new IllegalStateException("no locked range for " + key);
    if (!cacheDir.exists()) {
      if (!cacheDir.mkdirs()) throw new CacheException("Failed to create cache directory: " + cacheDir);
      removeStaleSpans();
    }
    evictor.onStartFile(this, key, position, length);
    // Media3 puts each new span file in one of ten numbered subfolders picked at random and scans
    // those subfolders on start; this stub writes into the cache folder itself, and its scan in
    // initialize skips subfolders.
    return new File(cacheDir, content.id + "." + position + "." + System.currentTimeMillis() + ".v3.exo");
  }

  @Override
  public synchronized void commitFile(File file, long length) throws CacheException {
    if (released) throw new IllegalStateException("released");
    if (!file.exists()) return;
    if (length == 0) {
      file.delete();
      return;
    }
    long[] parsed = parseSpanFileName(file.getName());
    CachedContent content = parsed == null ? null : contentsById.get((int) parsed[0]);
    if (content == null) throw new CacheException("No cached content for span file " + file.getName());
    long contentLength = ContentMetadata.getContentLength(content.metadata);
    // Media3 fails an IllegalStateException check for a span past the content length and also
    // requires the span's range to be locked; this stub throws CacheException and skips the lock
    // check.
    if (contentLength != C.LENGTH_UNSET && parsed[1] + length > contentLength) {
      throw new CacheException("Span past the content length: " + (parsed[1] + length) + " > " + contentLength);
    }
    addSpan(content, new CacheSpan(content.key, parsed[1], length, parsed[2], file));
    storeContent(content);
    notifyAll();
  }

  @Override
  public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
    // Media3 throws IllegalStateException when a hole span is released after release(); this stub
    // returns without waking waiters.
    if (released) return;
    CachedContent content = contents.get(holeSpan.key);
    if (content != null) {
      content.unlockRange(holeSpan.position);
      maybeRemoveEmpty(content);
    }
    notifyAll();
  }

  @Override
  public synchronized void removeResource(String key) {
    for (CacheSpan span : getCachedSpans(key)) removeSpanInternal(span);
  }

  @Override
  public synchronized void removeSpan(CacheSpan span) {
    removeSpanInternal(span);
  }

  @Override
  public synchronized boolean isCached(String key, long position, long length) {
    long cachedLength = getCachedLength(key, position, length);
    return cachedLength >= length || (length == C.LENGTH_UNSET && cachedLength == Long.MAX_VALUE);
  }

  @Override
  public synchronized long getCachedLength(String key, long position, long length) {
    if (length == C.LENGTH_UNSET) length = Long.MAX_VALUE;
    CacheSpan span = getSpan(key, position, length);
    if (span.isHoleSpan()) return -(span.isOpenEnded() ? length : Math.min(span.length, length));
    long queryEndPosition = position + length;
    if (queryEndPosition < 0) queryEndPosition = Long.MAX_VALUE;
    long currentEndPosition = span.position + span.length;
    if (currentEndPosition < queryEndPosition) {
      for (CacheSpan next : contents.get(key).spans.tailSet(span, false)) {
        if (next.position > currentEndPosition) break;
        currentEndPosition = Math.max(currentEndPosition, next.position + next.length);
        if (currentEndPosition >= queryEndPosition) break;
      }
    }
    return Math.min(currentEndPosition - position, length);
  }

  @Override
  public synchronized long getCachedBytes(String key, long position, long length) {
    long endPosition = length == C.LENGTH_UNSET ? Long.MAX_VALUE : position + length;
    if (endPosition < 0) endPosition = Long.MAX_VALUE;
    long currentPosition = position;
    long cachedBytes = 0;
    while (currentPosition < endPosition) {
      long maxRemainingLength = endPosition - currentPosition;
      long blockLength = getCachedLength(key, currentPosition, maxRemainingLength);
      if (blockLength > 0) {
        cachedBytes += blockLength;
      } else {
        blockLength = -blockLength;
      }
      if (blockLength == 0 || blockLength >= Long.MAX_VALUE - currentPosition) break;
      currentPosition += blockLength;
    }
    return cachedBytes;
  }

  @Override
  public synchronized void applyContentMetadataMutations(String key, ContentMetadataMutations mutations) throws CacheException {
    checkInitialization();
    CachedContent content = getOrAddContent(key);
    DefaultContentMetadata updated = content.metadata.copyWithMutationsApplied(mutations);
    if (updated != content.metadata) {
      content.metadata = updated;
      storeContent(content);
    }
  }

  @Override
  public synchronized ContentMetadata getContentMetadata(String key) {
    CachedContent content = contents.get(key);
    return content != null ? content.metadata : DefaultContentMetadata.EMPTY;
  }

  // ---- internals ----

  private void initialize() throws CacheException {
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
      throw new CacheException("Failed to create cache directory: " + cacheDir);
    }
    File[] files = cacheDir.listFiles();
    if (files == null) throw new CacheException("Failed to list cache directory files: " + cacheDir);
    for (File file : files) {
      String name = file.getName();
      if (name.endsWith(UID_FILE_SUFFIX)) {
        try {
          uid = Long.parseLong(name.substring(0, name.length() - UID_FILE_SUFFIX.length()), 16);
          break;
        } catch (NumberFormatException e) {
          file.delete();
        }
      }
    }
    if (uid == UID_UNSET) {
      long newUid = new SecureRandom().nextLong();
      newUid = newUid == Long.MIN_VALUE ? 0 : Math.abs(newUid);
      File uidFile = new File(cacheDir, Long.toString(newUid, 16) + UID_FILE_SUFFIX);
      try {
        if (!uidFile.createNewFile()) throw new IOException("Failed to create UID file: " + uidFile);
      } catch (IOException e) {
        throw new CacheException(e);
      }
      uid = newUid;
    }
    tableName = DatabaseProvider.TABLE_PREFIX + "CacheIndex" + Long.toHexString(uid);
    try {
      SQLiteDatabase db = databaseProvider.getWritableDatabase();
      db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (id INTEGER PRIMARY KEY NOT NULL, key TEXT NOT NULL, metadata BLOB NOT NULL)");
      try (Cursor cursor = db.query(tableName, new String[] {"id", "key", "metadata"}, null, null, null, null, null)) {
        while (cursor.moveToNext()) {
          CachedContent content = new CachedContent(cursor.getInt(0), cursor.getString(1));
          content.metadata = readMetadata(cursor.getBlob(2));
          contents.put(content.key, content);
          contentsById.put(content.id, content);
        }
      }
    } catch (SQLException | IOException e) {
      throw new CacheException("Failed to read the cache index", e);
    }
    for (File file : files) {
      long[] parsed = parseSpanFileName(file.getName());
      if (parsed == null) {
        if (!file.getName().endsWith(UID_FILE_SUFFIX) && file.isFile()) file.delete();
        continue;
      }
      CachedContent content = contentsById.get((int) parsed[0]);
      long length = file.length();
      if (content == null || length == 0) {
        file.delete();
        continue;
      }
      addSpan(content, new CacheSpan(content.key, parsed[1], length, parsed[2], file));
    }
    // Resources that have neither spans nor metadata are dropped from the index.
    for (CachedContent content : new ArrayList<>(contents.values())) maybeRemoveEmpty(content);
  }

  /** The cached span containing {@code position}, or the hole from there to the next cached span. */
  private CacheSpan getSpan(String key, long position, long length) {
    CachedContent content = contents.get(key);
    if (content == null) return new CacheSpan(key, position, length);
    while (true) {
      CacheSpan lookup = new CacheSpan(key, position, C.LENGTH_UNSET);
      CacheSpan floor = content.spans.floor(lookup);
      if (floor != null && floor.position + floor.length > position) {
        // Media3 rescans when a cached span's file length differs from the span length, which also
        // catches a shortened file; this stub only rescans when the file is gone.
        if (floor.file != null && !floor.file.exists()) {
          // The file was deleted outside of the cache: drop its span and look again.
          removeStaleSpans();
          continue;
        }
        return floor;
      }
      CacheSpan ceiling = content.spans.ceiling(lookup);
      long holeLength;
      if (ceiling != null) {
        holeLength = ceiling.position - position;
        if (length != C.LENGTH_UNSET) holeLength = Math.min(holeLength, length);
      } else {
        holeLength = length;
      }
      return new CacheSpan(key, position, holeLength);
    }
  }

  private CacheSpan touchSpan(String key, CacheSpan span) {
    // Media3, when given a DatabaseProvider, records the new touch time in a database file index
    // and keeps the file name; this stub always renames the file, falling back to the old file
    // when the rename fails.
    if (!touchSpans || span.file == null) return span;
    long now = System.currentTimeMillis();
    CachedContent content = contents.get(key);
    File newFile = new File(cacheDir, content.id + "." + span.position + "." + now + ".v3.exo");
    File file = span.file.renameTo(newFile) ? newFile : span.file;
    CacheSpan touched = new CacheSpan(key, span.position, span.length, now, file);
    content.spans.remove(span);
    content.spans.add(touched);
    evictor.onSpanTouched(this, span, touched);
    return touched;
  }

  private CachedContent getOrAddContent(String key) {
    CachedContent content = contents.get(key);
    if (content == null) {
      // Media3 takes one past the highest id in use, falling back to the lowest free id only on
      // overflow; this stub always takes the lowest free id, so with ids 0 and 2 in use it gives 1
      // where Media3 gives 3.
      int id = 0;
      while (contentsById.containsKey(id)) id++;
      content = new CachedContent(id, key);
      contents.put(key, content);
      contentsById.put(id, content);
    }
    return content;
  }

  private void addSpan(CachedContent content, CacheSpan span) {
    content.spans.add(span);
    totalSpace += span.length;
    evictor.onSpanAdded(this, span);
  }

  private void removeSpanInternal(CacheSpan span) {
    CachedContent content = contents.get(span.key);
    if (content == null || !content.spans.remove(span)) return;
    if (span.file != null) span.file.delete();
    totalSpace -= span.length;
    maybeRemoveEmpty(content);
    evictor.onSpanRemoved(this, span);
  }

  private void removeStaleSpans() {
    ArrayList<CacheSpan> stale = new ArrayList<>();
    for (CachedContent content : contents.values()) {
      for (CacheSpan span : content.spans) {
        if (span.file == null || span.file.length() != span.length) stale.add(span);
      }
    }
    for (CacheSpan span : stale) removeSpanInternal(span);
  }

  private void maybeRemoveEmpty(CachedContent content) {
    if (!content.spans.isEmpty() || !content.isFullyUnlocked()) return;
    contents.remove(content.key);
    contentsById.remove(content.id);
    try {
      databaseProvider.getWritableDatabase().delete(tableName, "id = ?", new String[] {Integer.toString(content.id)});
    } catch (SQLException ignored) {
      // The row is dropped again when the index is next read with no spans for it.
    }
  }

  private void storeContent(CachedContent content) throws CacheException {
    try {
      ContentValues values = new ContentValues();
      values.put("id", content.id);
      values.put("key", content.key);
      values.put("metadata", writeMetadata(content.metadata));
      databaseProvider.getWritableDatabase().replaceOrThrow(tableName, null, values);
    } catch (SQLException | IOException e) {
      throw new CacheException("Failed to store the cache index", e);
    }
  }

  private static long[] parseSpanFileName(String name) {
    Matcher matcher = SPAN_FILE_PATTERN.matcher(name);
    if (!matcher.matches()) return null;
    try {
      return new long[] {Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3))};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static byte[] writeMetadata(DefaultContentMetadata metadata) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(metadata.entrySet().size());
    for (Map.Entry<String, byte[]> entry : metadata.entrySet()) {
      out.writeUTF(entry.getKey());
      out.writeInt(entry.getValue().length);
      out.write(entry.getValue());
    }
    out.flush();
    return bytes.toByteArray();
  }

  private static DefaultContentMetadata readMetadata(byte[] blob) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
    int size = in.readInt();
    HashMap<String, byte[]> metadata = new HashMap<>();
    for (int i = 0; i < size; i++) {
      String name = in.readUTF();
      byte[] value = new byte[in.readInt()];
      in.readFully(value);
      metadata.put(name, value);
    }
    return new DefaultContentMetadata(metadata);
  }
}
