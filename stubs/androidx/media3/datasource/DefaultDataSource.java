// Stand-in for androidx.media3.datasource.DefaultDataSource (Media3 datasource): picks a file, asset, content or upstream (HTTP) source by URI scheme.
package androidx.media3.datasource;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import androidx.media3.common.C;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {

  /** Factory for DefaultDataSource instances. */
  public static final class Factory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;
    private TransferListener transferListener;

    public Factory(Context context) {
      this(context, new DefaultHttpDataSource.Factory());
    }

    public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      this.baseDataSourceFactory = baseDataSourceFactory;
    }

    public Factory setTransferListener(TransferListener transferListener) {
      this.transferListener = transferListener;
      return this;
    }

    @Override
    public DefaultDataSource createDataSource() {
      DefaultDataSource dataSource = new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
      if (transferListener != null) dataSource.addTransferListener(transferListener);
      return dataSource;
    }
  }

  private final Context context;
  private final DataSource baseDataSource;
  private final List<TransferListener> transferListeners = new ArrayList<>();
  private DataSource fileDataSource;
  private DataSource assetDataSource;
  private DataSource contentDataSource;
  private DataSource dataSource;

  public DefaultDataSource(Context context, DataSource baseDataSource) {
    this.context = context;
    this.baseDataSource = baseDataSource;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    baseDataSource.addTransferListener(transferListener);
    transferListeners.add(transferListener);
    for (DataSource source : new DataSource[] {fileDataSource, assetDataSource, contentDataSource}) {
      if (source != null) source.addTransferListener(transferListener);
    }
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    if (dataSource != null) throw new IllegalStateException("already open");
    String scheme = dataSpec.uri.getScheme();
    String path = dataSpec.uri.getPath();
    if (scheme == null || scheme.isEmpty() || "file".equals(scheme)) {
      dataSource = path != null && path.startsWith("/android_asset/") ? assetDataSource() : fileDataSource();
    } else if ("asset".equals(scheme)) {
      dataSource = assetDataSource();
    } else if ("content".equals(scheme)) {
      dataSource = contentDataSource();
    } else {
      // Every scheme other than file, asset and content goes to the base source here, including
      // data, rtmp, udp and android.resource, which media3 routes to dedicated sources.
      dataSource = baseDataSource;
    }
    return dataSource.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return dataSource.read(buffer, offset, length);
  }

  @Override
  public Uri getUri() {
    return dataSource == null ? null : dataSource.getUri();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return dataSource == null ? java.util.Collections.emptyMap() : dataSource.getResponseHeaders();
  }

  @Override
  public void close() throws IOException {
    if (dataSource != null) {
      try {
        dataSource.close();
      } finally {
        dataSource = null;
      }
    }
  }

  private DataSource fileDataSource() {
    if (fileDataSource == null) fileDataSource = withListeners(new FileDataSource());
    return fileDataSource;
  }

  private DataSource assetDataSource() {
    if (assetDataSource == null) {
      AssetManager assets = context.getAssets();
      assetDataSource = withListeners(new StreamDataSource(uri -> {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/android_asset/")) path = path.substring(15);
        else if (path.startsWith("/")) path = path.substring(1);
        return assets.open(path, AssetManager.ACCESS_RANDOM);
      }));
    }
    return assetDataSource;
  }

  private DataSource contentDataSource() {
    if (contentDataSource == null) {
      contentDataSource = withListeners(new StreamDataSource(uri -> {
        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (fd == null) throw new IOException("Could not open file descriptor for: " + uri);
        FileInputStream in = fd.createInputStream();
        return in;
      }));
    }
    return contentDataSource;
  }

  private DataSource withListeners(DataSource source) {
    for (TransferListener l : transferListeners) source.addTransferListener(l);
    return source;
  }

  private interface StreamOpener {
    InputStream open(Uri uri) throws IOException;
  }

  /** Reads a resource that opens as an InputStream (an asset or a content URI). */
  private static final class StreamDataSource extends BaseDataSource {
    private final StreamOpener opener;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    StreamDataSource(StreamOpener opener) {
      super(/* isNetwork= */ false);
      this.opener = opener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      uri = dataSpec.uri;
      transferInitializing(dataSpec);
      inputStream = opener.open(uri);
      long skipped = 0;
      while (skipped < dataSpec.position) {
        long n = inputStream.skip(dataSpec.position - skipped);
        // A position past the end gives a plain IOException here. Media3's asset and content
        // sources throw their own DataSourceException types, flagged with the
        // read-position-out-of-range error code.
        if (n <= 0) throw new IOException("position " + dataSpec.position + " is past the end of " + uri);
        skipped += n;
      }
      if (dataSpec.length != C.LENGTH_UNSET) {
        bytesRemaining = dataSpec.length;
      } else {
        // Both kinds size an unbounded read from available(), treating zero or Integer.MAX_VALUE
        // as unknown. Media3's asset source treats only Integer.MAX_VALUE as unknown, so zero ends
        // the read at once. Its content source takes the file descriptor's length, or failing that
        // the file channel's size.
        int available = inputStream.available();
        bytesRemaining = available == Integer.MAX_VALUE || available <= 0 ? C.LENGTH_UNSET : available;
      }
      opened = true;
      transferStarted(dataSpec);
      return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) return 0;
      if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
      int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(bytesRemaining, length);
      // Any IOException from the stream passes through unwrapped, whereas media3's asset and
      // content sources rethrow it as their own DataSourceException types.
      int read = inputStream.read(buffer, offset, toRead);
      if (read == -1) return C.RESULT_END_OF_INPUT;
      if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
      bytesTransferred(read);
      return read;
    }

    @Override
    public Uri getUri() {
      return uri;
    }

    @Override
    public void close() throws IOException {
      uri = null;
      try {
        if (inputStream != null) inputStream.close();
      } finally {
        inputStream = null;
        if (opened) {
          opened = false;
          transferEnded();
        }
      }
    }
  }
}
