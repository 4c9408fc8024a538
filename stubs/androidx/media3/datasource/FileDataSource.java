// Stand-in for androidx.media3.datasource.FileDataSource (Media3 datasource): reads local files through RandomAccessFile.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource extends BaseDataSource {

  /** Thrown when a FileDataSource encounters an error reading a file. */
  public static class FileDataSourceException extends IOException {
    /**
     * Takes no error code, unlike Media3, where each FileDataSourceException carries a
     * PlaybackException error code (for example for a missing file or an out-of-range position).
     * Every exception thrown by this stub therefore has none.
     */
    public FileDataSourceException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** Factory for FileDataSource instances. */
  public static final class Factory implements DataSource.Factory {
    private TransferListener listener;

    public Factory setListener(TransferListener listener) {
      this.listener = listener;
      return this;
    }

    @Override
    public FileDataSource createDataSource() {
      FileDataSource dataSource = new FileDataSource();
      if (listener != null) dataSource.addTransferListener(listener);
      return dataSource;
    }
  }

  private RandomAccessFile file;
  private Uri uri;
  private long bytesRemaining;
  private boolean opened;

  public FileDataSource() {
    super(/* isNetwork= */ false);
  }

  @Override
  public long open(DataSpec dataSpec) throws FileDataSourceException {
    Uri uri = dataSpec.uri;
    this.uri = uri;
    transferInitializing(dataSpec);
    String path = uri.getPath();
    if (path == null) throw new FileDataSourceException("uri has no path: " + uri, null);
    try {
      file = new RandomAccessFile(path, "r");
    } catch (FileNotFoundException e) {
      throw new FileDataSourceException(e.getMessage(), e);
    }
    try {
      if (dataSpec.position > file.length()) {
        throw new FileDataSourceException("position " + dataSpec.position + " is past the end of " + path, null);
      }
      file.seek(dataSpec.position);
      bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
    } catch (FileDataSourceException e) {
      throw e;
    } catch (IOException e) {
      throw new FileDataSourceException(e.getMessage(), e);
    }
    opened = true;
    transferStarted(dataSpec);
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws FileDataSourceException {
    if (length == 0) return 0;
    if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
    int bytesRead;
    try {
      bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, length));
    } catch (IOException e) {
      throw new FileDataSourceException(e.getMessage(), e);
    }
    if (bytesRead > 0) {
      bytesRemaining -= bytesRead;
      bytesTransferred(bytesRead);
    }
    return bytesRead;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() throws FileDataSourceException {
    uri = null;
    try {
      if (file != null) file.close();
    } catch (IOException e) {
      throw new FileDataSourceException(e.getMessage(), e);
    } finally {
      file = null;
      if (opened) {
        opened = false;
        transferEnded();
      }
    }
  }
}
