// Stand-in for androidx.media3.datasource.cache.CacheDataSource (Media3 datasource.cache): reads from a Cache, fills its holes from upstream through a cache sink, and falls back to upstream when the cache is locked or failing.
package androidx.media3.datasource.cache;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CacheDataSource implements DataSource {

  /** Blocks reads while another writer holds the needed part of the cache. */
  public static final int FLAG_BLOCK_ON_CACHE = 1;
  /** Bypasses the cache for the rest of a data source's life once a cache error has been seen. */
  public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;
  /** Bypasses the cache for requests whose length is unset. */
  public static final int FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS = 1 << 2;

  public static final int CACHE_IGNORED_REASON_ERROR = 0;
  public static final int CACHE_IGNORED_REASON_UNSET_LENGTH = 1;

  private static final long MIN_READ_BEFORE_CHECKING_CACHE = 100 * 1024;

  /** Listener of CacheDataSource events. */
  public interface EventListener {
    /** Called on close with the total cache size and the bytes read from the cache since the last call. */
    void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead);

    /** Called when the current request ignores the cache. */
    void onCacheIgnored(int reason);
  }

  /** Factory for CacheDataSource instances. */
  public static final class Factory implements DataSource.Factory {
    private Cache cache;
    private DataSource.Factory cacheReadDataSourceFactory = new FileDataSource.Factory();
    private DataSink.Factory cacheWriteDataSinkFactory;
    private boolean cacheIsReadOnly;
    private CacheKeyFactory cacheKeyFactory = CacheKeyFactory.DEFAULT;
    private DataSource.Factory upstreamDataSourceFactory;
    private int flags;
    private EventListener eventListener;

    public Factory setCache(Cache cache) {
      this.cache = cache;
      return this;
    }

    public Cache getCache() {
      return cache;
    }

    public Factory setCacheReadDataSourceFactory(DataSource.Factory cacheReadDataSourceFactory) {
      this.cacheReadDataSourceFactory = cacheReadDataSourceFactory;
      return this;
    }

    /** Sets the sink factory for writes; null makes the cache read-only. */
    public Factory setCacheWriteDataSinkFactory(DataSink.Factory cacheWriteDataSinkFactory) {
      this.cacheWriteDataSinkFactory = cacheWriteDataSinkFactory;
      this.cacheIsReadOnly = cacheWriteDataSinkFactory == null;
      return this;
    }

    public Factory setCacheKeyFactory(CacheKeyFactory cacheKeyFactory) {
      this.cacheKeyFactory = cacheKeyFactory;
      return this;
    }

    public CacheKeyFactory getCacheKeyFactory() {
      return cacheKeyFactory;
    }

    public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamDataSourceFactory) {
      this.upstreamDataSourceFactory = upstreamDataSourceFactory;
      return this;
    }

    public Factory setFlags(int flags) {
      this.flags = flags;
      return this;
    }

    public Factory setEventListener(EventListener eventListener) {
      this.eventListener = eventListener;
      return this;
    }

    @Override
    public CacheDataSource createDataSource() {
      return createDataSourceInternal(upstreamDataSourceFactory != null ? upstreamDataSourceFactory.createDataSource() : null, flags);
    }

    /** A data source for downloading into the cache: it blocks on the cache and ignores none of it. */
    public CacheDataSource createDataSourceForDownloading() {
      // Only FLAG_BLOCK_ON_CACHE is added here. In Media3 this method also passes the download
      // priority to an upstream priority task manager, which this stub's Factory has no setting
      // for.
      return createDataSourceInternal(
          upstreamDataSourceFactory != null ? upstreamDataSourceFactory.createDataSource() : null,
          flags | FLAG_BLOCK_ON_CACHE);
    }

    private CacheDataSource createDataSourceInternal(DataSource upstreamDataSource, int flags) {
      if (cache == null) throw new IllegalStateException("the cache is not set");
      DataSink cacheWriteDataSink;
      if (cacheIsReadOnly || upstreamDataSource == null) {
        cacheWriteDataSink = null;
      } else if (cacheWriteDataSinkFactory != null) {
        cacheWriteDataSink = cacheWriteDataSinkFactory.createDataSink();
      } else {
        cacheWriteDataSink = new CacheDataSink.Factory().setCache(cache).createDataSink();
      }
      return new CacheDataSource(
          cache, upstreamDataSource, cacheReadDataSourceFactory.createDataSource(), cacheWriteDataSink, cacheKeyFactory, flags, eventListener);
    }
  }

  private final Cache cache;
  private final DataSource cacheReadDataSource;
  private final DataSource cacheWriteDataSource;
  private final DataSource upstreamDataSource;
  private final CacheKeyFactory cacheKeyFactory;
  private final EventListener eventListener;
  private final boolean blockOnCache;
  private final boolean ignoreCacheOnError;
  private final boolean ignoreCacheForUnsetLengthRequests;

  private Uri actualUri;
  private DataSpec requestDataSpec;
  private DataSpec currentDataSpec;
  private DataSource currentDataSource;
  private long currentDataSourceBytesRead;
  private long readPosition;
  private long bytesRemaining;
  private CacheSpan currentHoleSpan;
  private boolean seenCacheError;
  private boolean currentRequestIgnoresCache;
  private long totalCachedBytesRead;
  private long checkCachePosition;

  public CacheDataSource(Cache cache, DataSource upstreamDataSource) {
    this(cache, upstreamDataSource, 0);
  }

  public CacheDataSource(Cache cache, DataSource upstreamDataSource, int flags) {
    this(cache, upstreamDataSource, new FileDataSource(), new CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE), null, flags, null);
  }

  public CacheDataSource(
      Cache cache, DataSource upstreamDataSource, DataSource cacheReadDataSource, DataSink cacheWriteDataSink,
      CacheKeyFactory cacheKeyFactory, int flags, EventListener eventListener) {
    this.cache = cache;
    this.cacheReadDataSource = cacheReadDataSource;
    this.cacheKeyFactory = cacheKeyFactory != null ? cacheKeyFactory : CacheKeyFactory.DEFAULT;
    this.blockOnCache = (flags & FLAG_BLOCK_ON_CACHE) != 0;
    this.ignoreCacheOnError = (flags & FLAG_IGNORE_CACHE_ON_ERROR) != 0;
    this.ignoreCacheForUnsetLengthRequests = (flags & FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS) != 0;
    if (upstreamDataSource != null) {
      this.upstreamDataSource = upstreamDataSource;
      this.cacheWriteDataSource = cacheWriteDataSink != null ? new TeeDataSource(upstreamDataSource, cacheWriteDataSink) : null;
    } else {
      this.upstreamDataSource = new PlaceholderDataSource();
      this.cacheWriteDataSource = null;
    }
    this.eventListener = eventListener;
  }

  public Cache getCache() {
    return cache;
  }

  public CacheKeyFactory getCacheKeyFactory() {
    return cacheKeyFactory;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    cacheReadDataSource.addTransferListener(transferListener);
    upstreamDataSource.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    try {
      String key = cacheKeyFactory.buildCacheKey(dataSpec);
      DataSpec requestDataSpec = dataSpec.buildUpon().setKey(key).build();
      this.requestDataSpec = requestDataSpec;
      Uri redirectedUri = ContentMetadata.getRedirectedUri(cache.getContentMetadata(key));
      actualUri = redirectedUri != null ? redirectedUri : dataSpec.uri;
      readPosition = dataSpec.position;

      int reason = -1;
      if (ignoreCacheOnError && seenCacheError) reason = CACHE_IGNORED_REASON_ERROR;
      else if (ignoreCacheForUnsetLengthRequests && dataSpec.length == C.LENGTH_UNSET) reason = CACHE_IGNORED_REASON_UNSET_LENGTH;
      currentRequestIgnoresCache = reason != -1;
      if (currentRequestIgnoresCache && eventListener != null) eventListener.onCacheIgnored(reason);

      if (currentRequestIgnoresCache) {
        bytesRemaining = C.LENGTH_UNSET;
      } else {
        bytesRemaining = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        if (bytesRemaining != C.LENGTH_UNSET) {
          bytesRemaining -= dataSpec.position;
          // Media3 throws a DataSourceException with the read-position-out-of-range error code
          // here. This stub throws a plain IOException, so a check for a position-out-of-range
          // cause does not match it.
          if (bytesRemaining < 0) throw new IOException("position " + dataSpec.position + " is past the end of the resource");
        }
      }
      if (dataSpec.length != C.LENGTH_UNSET) {
        bytesRemaining = bytesRemaining == C.LENGTH_UNSET ? dataSpec.length : Math.min(bytesRemaining, dataSpec.length);
      }
      if (bytesRemaining > 0 || bytesRemaining == C.LENGTH_UNSET) openNextSource(requestDataSpec, false);
      return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : bytesRemaining;
    } catch (Throwable e) {
      handleBeforeThrow(e);
      throw e;
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
    DataSpec requestDataSpec = this.requestDataSpec;
    try {
      if (readPosition >= checkCachePosition) openNextSource(requestDataSpec, true);
      int bytesRead = currentDataSource.read(buffer, offset, length);
      if (bytesRead != C.RESULT_END_OF_INPUT) {
        if (isReadingFromCache()) totalCachedBytesRead += bytesRead;
        readPosition += bytesRead;
        currentDataSourceBytesRead += bytesRead;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= bytesRead;
      } else if (isReadingFromUpstream()
          && (currentDataSpec.length == C.LENGTH_UNSET || currentDataSourceBytesRead < currentDataSpec.length)) {
        // Upstream ended before the requested length: the resource ends here.
        setNoBytesRemainingAndMaybeStoreLength(requestDataSpec.key);
      } else if (bytesRemaining > 0 || bytesRemaining == C.LENGTH_UNSET) {
        closeCurrentSource();
        openNextSource(requestDataSpec, false);
        return read(buffer, offset, length);
      }
      return bytesRead;
    } catch (Throwable e) {
      handleBeforeThrow(e);
      throw e;
    }
  }

  @Override
  public Uri getUri() {
    return actualUri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return isReadingFromUpstream() ? upstreamDataSource.getResponseHeaders() : Collections.emptyMap();
  }

  @Override
  public void close() throws IOException {
    requestDataSpec = null;
    actualUri = null;
    readPosition = 0;
    notifyBytesRead();
    try {
      closeCurrentSource();
    } catch (Throwable e) {
      handleBeforeThrow(e);
      throw e;
    }
  }

  private void openNextSource(DataSpec requestDataSpec, boolean checkCache) throws IOException {
    CacheSpan nextSpan;
    String key = requestDataSpec.key;
    if (currentRequestIgnoresCache) {
      nextSpan = null;
    } else if (blockOnCache) {
      try {
        nextSpan = cache.startReadWrite(key, readPosition, bytesRemaining);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException();
      }
    } else {
      nextSpan = cache.startReadWriteNonBlocking(key, readPosition, bytesRemaining);
    }

    DataSpec nextDataSpec;
    DataSource nextDataSource;
    if (nextSpan == null) {
      // The cache is locked or ignored: read from upstream without caching.
      nextDataSource = upstreamDataSource;
      nextDataSpec = requestDataSpec.buildUpon().setPosition(readPosition).setLength(bytesRemaining).build();
    } else if (nextSpan.isCached) {
      long positionInFile = readPosition - nextSpan.position;
      long length = nextSpan.length - positionInFile;
      if (bytesRemaining != C.LENGTH_UNSET) length = Math.min(length, bytesRemaining);
      nextDataSpec = requestDataSpec.buildUpon()
          .setUri(Uri.fromFile(nextSpan.file))
          .setUriPositionOffset(nextSpan.position)
          .setPosition(positionInFile)
          .setLength(length)
          .build();
      nextDataSource = cacheReadDataSource;
    } else {
      long length;
      if (nextSpan.isOpenEnded()) {
        length = bytesRemaining;
      } else {
        length = nextSpan.length;
        if (bytesRemaining != C.LENGTH_UNSET) length = Math.min(length, bytesRemaining);
      }
      nextDataSpec = requestDataSpec.buildUpon().setPosition(readPosition).setLength(length).build();
      if (cacheWriteDataSource != null) {
        nextDataSource = cacheWriteDataSource;
      } else {
        nextDataSource = upstreamDataSource;
        cache.releaseHoleSpan(nextSpan);
        nextSpan = null;
      }
    }

    checkCachePosition = !currentRequestIgnoresCache && nextDataSource == upstreamDataSource
        ? readPosition + MIN_READ_BEFORE_CHECKING_CACHE
        : Long.MAX_VALUE;
    // Media3 first asserts here that the current source is the upstream, bypassing the cache. This
    // stub skips that check and goes straight on.
    if (checkCache) {
      // Only reached while bypassing the cache: stay on upstream unless the cache can now be used.
      if (nextDataSource == upstreamDataSource) return;
      try {
        closeCurrentSource();
      } catch (Throwable e) {
        if (nextSpan != null && nextSpan.isHoleSpan()) cache.releaseHoleSpan(nextSpan);
        throw e;
      }
    }

    if (nextSpan != null && nextSpan.isHoleSpan()) currentHoleSpan = nextSpan;
    currentDataSource = nextDataSource;
    currentDataSpec = nextDataSpec;
    currentDataSourceBytesRead = 0;
    long resolvedLength = nextDataSource.open(nextDataSpec);

    ContentMetadataMutations mutations = new ContentMetadataMutations();
    if (nextDataSpec.length == C.LENGTH_UNSET && resolvedLength != C.LENGTH_UNSET) {
      bytesRemaining = resolvedLength;
      ContentMetadataMutations.setContentLength(mutations, readPosition + bytesRemaining);
    }
    if (isReadingFromUpstream()) {
      actualUri = nextDataSource.getUri();
      boolean isRedirected = actualUri != null && !requestDataSpec.uri.equals(actualUri);
      ContentMetadataMutations.setRedirectedUri(mutations, isRedirected ? actualUri : null);
    }
    if (isWritingToCache()) cache.applyContentMetadataMutations(key, mutations);
  }

  private void setNoBytesRemainingAndMaybeStoreLength(String key) throws IOException {
    bytesRemaining = 0;
    if (isWritingToCache()) {
      ContentMetadataMutations mutations = new ContentMetadataMutations();
      ContentMetadataMutations.setContentLength(mutations, readPosition);
      cache.applyContentMetadataMutations(key, mutations);
    }
  }

  private boolean isReadingFromUpstream() {
    return !isReadingFromCache();
  }

  private boolean isReadingFromCache() {
    return currentDataSource == cacheReadDataSource;
  }

  private boolean isWritingToCache() {
    return currentDataSource == cacheWriteDataSource;
  }

  private void closeCurrentSource() throws IOException {
    if (currentDataSource == null) return;
    try {
      currentDataSource.close();
    } finally {
      currentDataSpec = null;
      currentDataSource = null;
      if (currentHoleSpan != null) {
        cache.releaseHoleSpan(currentHoleSpan);
        currentHoleSpan = null;
      }
    }
  }

  private void handleBeforeThrow(Throwable exception) {
    if (isReadingFromCache() || exception instanceof Cache.CacheException) seenCacheError = true;
  }

  private void notifyBytesRead() {
    if (eventListener != null && totalCachedBytesRead > 0) {
      eventListener.onCachedBytesRead(cache.getCacheSpace(), totalCachedBytesRead);
      totalCachedBytesRead = 0;
    }
  }

  /** Reads from upstream and writes what it reads into a sink. */
  private static final class TeeDataSource implements DataSource {
    private final DataSource upstream;
    private final DataSink dataSink;
    private boolean dataSinkNeedsClosing;
    private long bytesRemaining;

    TeeDataSource(DataSource upstream, DataSink dataSink) {
      this.upstream = upstream;
      this.dataSink = dataSink;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
      upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      bytesRemaining = upstream.open(dataSpec);
      if (bytesRemaining == 0) return 0;
      if (dataSpec.length == C.LENGTH_UNSET && bytesRemaining != C.LENGTH_UNSET) dataSpec = dataSpec.subrange(0, bytesRemaining);
      dataSinkNeedsClosing = true;
      dataSink.open(dataSpec);
      return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
      int bytesRead = upstream.read(buffer, offset, length);
      if (bytesRead > 0) {
        dataSink.write(buffer, offset, bytesRead);
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= bytesRead;
      }
      return bytesRead;
    }

    @Override
    public Uri getUri() {
      return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
      return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
      try {
        upstream.close();
      } finally {
        if (dataSinkNeedsClosing) {
          dataSinkNeedsClosing = false;
          dataSink.close();
        }
      }
    }
  }

  /** The upstream of a factory that was given none: it cannot be opened. */
  private static final class PlaceholderDataSource implements DataSource {
    @Override
    public void addTransferListener(TransferListener transferListener) {}

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      throw new IOException("PlaceholderDataSource cannot be opened");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Uri getUri() {
      return null;
    }

    @Override
    public void close() {}
  }
}
