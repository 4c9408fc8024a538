// Stand-in for androidx.media3.datasource.DataSource (Media3 datasource): a component from which streams of data can be read.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource extends DataReader {

  /** Factory for DataSource instances. */
  interface Factory {
    DataSource createDataSource();
  }

  void addTransferListener(TransferListener transferListener);

  /**
   * Opens the source to read the specified data. Returns the number of bytes that can be read from
   * the opened source, or {@link androidx.media3.common.C#LENGTH_UNSET} if unknown.
   */
  long open(DataSpec dataSpec) throws IOException;

  /** The URI from which data is being read, or null if the source is not open. */
  Uri getUri();

  /** The response headers of the open source; empty when there are none. */
  default Map<String, List<String>> getResponseHeaders() {
    return Collections.emptyMap();
  }

  void close() throws IOException;
}
