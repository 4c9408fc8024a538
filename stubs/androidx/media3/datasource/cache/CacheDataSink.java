// Stand-in for androidx.media3.datasource.cache.CacheDataSink (Media3 datasource.cache): writes data into a Cache as span files, in fragments.
package androidx.media3.datasource.cache;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSink implements DataSink {

  public static final long DEFAULT_FRAGMENT_SIZE = 5 * 1024 * 1024;
  public static final int DEFAULT_BUFFER_SIZE = 20 * 1024;

  /** Thrown when an IOException is encountered when writing data to the sink. */
  public static final class CacheDataSinkException extends Cache.CacheException {
    public CacheDataSinkException(IOException cause) {
      super(cause);
    }
  }

  /** Factory for CacheDataSink instances. */
  public static final class Factory implements DataSink.Factory {
    private Cache cache;
    private long fragmentSize = DEFAULT_FRAGMENT_SIZE;
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    public Factory setCache(Cache cache) {
      this.cache = cache;
      return this;
    }

    public Factory setFragmentSize(long fragmentSize) {
      this.fragmentSize = fragmentSize;
      return this;
    }

    public Factory setBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
      return this;
    }

    @Override
    public DataSink createDataSink() {
      return new CacheDataSink(cache, fragmentSize, bufferSize);
    }
  }

  private final Cache cache;
  private final long fragmentSize;
  private final int bufferSize;
  private DataSpec dataSpec;
  private long dataSpecFragmentSize;
  private File file;
  private OutputStream outputStream;
  private long outputStreamBytesWritten;
  private long dataSpecBytesWritten;

  public CacheDataSink(Cache cache, long fragmentSize) {
    this(cache, fragmentSize, DEFAULT_BUFFER_SIZE);
  }

  /**
   * Unlike Media3, this stub does not check that fragmentSize is positive or C.LENGTH_UNSET. It
   * also logs no warning for a very small fragment size.
   */
  public CacheDataSink(Cache cache, long fragmentSize, int bufferSize) {
    this.cache = cache;
    this.fragmentSize = fragmentSize == C.LENGTH_UNSET ? Long.MAX_VALUE : fragmentSize;
    this.bufferSize = bufferSize;
  }

  @Override
  public void open(DataSpec dataSpec) throws CacheDataSinkException {
    // Media3 rejects a missing key with Assertions.checkNotNull, which throws
    // NullPointerException. This stub throws IllegalArgumentException instead.
    if (dataSpec.key == null) throw new IllegalArgumentException("the DataSpec has no cache key");
    if (dataSpec.length == C.LENGTH_UNSET && dataSpec.isFlagSet(DataSpec.FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN)) {
      this.dataSpec = null;
      return;
    }
    this.dataSpec = dataSpec;
    this.dataSpecFragmentSize = dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION) ? fragmentSize : Long.MAX_VALUE;
    dataSpecBytesWritten = 0;
    try {
      openNextOutputStream(dataSpec);
    } catch (IOException e) {
      throw new CacheDataSinkException(e);
    }
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws CacheDataSinkException {
    DataSpec dataSpec = this.dataSpec;
    if (dataSpec == null) return;
    try {
      int bytesWritten = 0;
      while (bytesWritten < length) {
        if (outputStreamBytesWritten == dataSpecFragmentSize) {
          closeCurrentOutputStream();
          openNextOutputStream(dataSpec);
        }
        int bytesToWrite = (int) Math.min(length - bytesWritten, dataSpecFragmentSize - outputStreamBytesWritten);
        outputStream.write(buffer, offset + bytesWritten, bytesToWrite);
        bytesWritten += bytesToWrite;
        outputStreamBytesWritten += bytesToWrite;
        dataSpecBytesWritten += bytesToWrite;
      }
    } catch (IOException e) {
      throw new CacheDataSinkException(e);
    }
  }

  @Override
  public void close() throws CacheDataSinkException {
    if (dataSpec == null) return;
    try {
      closeCurrentOutputStream();
    } catch (IOException e) {
      throw new CacheDataSinkException(e);
    }
  }

  private void openNextOutputStream(DataSpec dataSpec) throws IOException {
    long length = dataSpec.length == C.LENGTH_UNSET ? C.LENGTH_UNSET : Math.min(dataSpec.length - dataSpecBytesWritten, dataSpecFragmentSize);
    file = cache.startFile(dataSpec.key, dataSpec.position + dataSpecBytesWritten, length);
    // Media3 writes unbuffered when bufferSize is zero or negative. Here such a size makes the
    // BufferedOutputStream constructor throw IllegalArgumentException, so a non-positive buffer
    // size fails on open.
    outputStream = new java.io.BufferedOutputStream(new FileOutputStream(file), bufferSize);
    outputStreamBytesWritten = 0;
  }

  private void closeCurrentOutputStream() throws IOException {
    if (outputStream == null) return;
    boolean success = false;
    try {
      outputStream.flush();
      success = true;
    } finally {
      try {
        outputStream.close();
      } catch (IOException ignored) {
      }
      outputStream = null;
      File fileToCommit = file;
      file = null;
      if (success) {
        cache.commitFile(fileToCommit, outputStreamBytesWritten);
      } else {
        fileToCommit.delete();
      }
    }
  }
}
