// Stand-in for androidx.media3.datasource.cache.CacheWriter (Media3 datasource.cache): fills the holes of a resource range in a cache by reading them through a CacheDataSource.
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class CacheWriter {

  /** Receives progress updates during cache operations. */
  public interface ProgressListener {
    void onProgress(long requestLength, long bytesCached, long newBytesCached);
  }

  public static final int DEFAULT_BUFFER_SIZE_BYTES = 128 * 1024;

  private final CacheDataSource dataSource;
  private final Cache cache;
  private final DataSpec dataSpec;
  private final String cacheKey;
  private final byte[] temporaryBuffer;
  private final ProgressListener progressListener;
  private long nextPosition;
  private long endPosition;
  private long bytesCached;
  private volatile boolean isCanceled;

  public CacheWriter(CacheDataSource dataSource, DataSpec dataSpec, byte[] temporaryBuffer, ProgressListener progressListener) {
    this.dataSource = dataSource;
    this.cache = dataSource.getCache();
    this.dataSpec = dataSpec;
    this.temporaryBuffer = temporaryBuffer == null ? new byte[DEFAULT_BUFFER_SIZE_BYTES] : temporaryBuffer;
    this.progressListener = progressListener;
    this.cacheKey = dataSource.getCacheKeyFactory().buildCacheKey(dataSpec);
    this.nextPosition = dataSpec.position;
  }

  /** Makes the current and later cache() calls stop with an InterruptedIOException. */
  public void cancel() {
    isCanceled = true;
  }

  /** Caches the requested range, blocking until it is cached or an error occurs. */
  public void cache() throws IOException {
    throwIfCanceled();
    bytesCached = cache.getCachedBytes(cacheKey, dataSpec.position, dataSpec.length);
    if (dataSpec.length != C.LENGTH_UNSET) {
      endPosition = dataSpec.position + dataSpec.length;
    } else {
      long contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(cacheKey));
      endPosition = contentLength == C.LENGTH_UNSET ? C.LENGTH_UNSET : contentLength;
    }
    if (progressListener != null) progressListener.onProgress(getLength(), bytesCached, 0);
    while (endPosition == C.LENGTH_UNSET || nextPosition < endPosition) {
      throwIfCanceled();
      long maxRemainingLength = endPosition == C.LENGTH_UNSET ? Long.MAX_VALUE : endPosition - nextPosition;
      long blockLength = cache.getCachedLength(cacheKey, nextPosition, maxRemainingLength);
      if (blockLength > 0) {
        nextPosition += blockLength;
      } else {
        // A hole: read it through the data source, which writes it into the cache.
        blockLength = -blockLength;
        long nextRequestLength = blockLength == Long.MAX_VALUE ? C.LENGTH_UNSET : blockLength;
        nextPosition += readBlockToCache(nextPosition, nextRequestLength);
      }
    }
  }

  private long readBlockToCache(long position, long length) throws IOException {
    boolean isLastBlock = position + length == endPosition || length == C.LENGTH_UNSET;
    long resolvedLength;
    try {
      // When a bounded open fails, Media3 closes the source and retries the same position with an
      // unbounded length before giving up; this stub rethrows the first failure after closing.
      resolvedLength = dataSource.open(dataSpec.buildUpon().setPosition(position).setLength(length).build());
    } catch (IOException e) {
      dataSource.close();
      throw e;
    }
    if (isLastBlock && resolvedLength != C.LENGTH_UNSET) onRequestEndPosition(position + resolvedLength);
    int totalBytesRead = 0;
    int bytesRead = 0;
    try {
      while (bytesRead != C.RESULT_END_OF_INPUT) {
        throwIfCanceled();
        bytesRead = dataSource.read(temporaryBuffer, 0, temporaryBuffer.length);
        if (bytesRead != C.RESULT_END_OF_INPUT) {
          onNewBytesCached(bytesRead);
          totalBytesRead += bytesRead;
        }
      }
      if (isLastBlock) onRequestEndPosition(position + totalBytesRead);
    } finally {
      // Media3 closes quietly when a read fails, so the read's exception is the one thrown; this
      // finally block calls close() on every path, so an exception from close() replaces the
      // read's.
      dataSource.close();
    }
    return totalBytesRead;
  }

  private void onRequestEndPosition(long endPosition) {
    if (this.endPosition == endPosition) return;
    this.endPosition = endPosition;
    if (progressListener != null) progressListener.onProgress(getLength(), bytesCached, 0);
  }

  private void onNewBytesCached(long newBytesCached) {
    bytesCached += newBytesCached;
    if (progressListener != null) progressListener.onProgress(getLength(), bytesCached, newBytesCached);
  }

  private long getLength() {
    return endPosition == C.LENGTH_UNSET ? C.LENGTH_UNSET : endPosition - dataSpec.position;
  }

  private void throwIfCanceled() throws InterruptedIOException {
    if (isCanceled) throw new InterruptedIOException();
  }
}
