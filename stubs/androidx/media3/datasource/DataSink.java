// Stand-in for androidx.media3.datasource.DataSink (Media3 datasource): a component to which streams of data can be written.
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSink {

  /** Factory for DataSink instances. */
  interface Factory {
    DataSink createDataSink();
  }

  void open(DataSpec dataSpec) throws IOException;

  void write(byte[] buffer, int offset, int length) throws IOException;

  void close() throws IOException;
}
