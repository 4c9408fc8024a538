// Stand-in for androidx.media3.common.DataReader-style reading in Media3 datasource: reads bytes into a buffer.
package androidx.media3.datasource;

import java.io.IOException;

public interface DataReader {
  /**
   * Reads up to {@code length} bytes into {@code buffer} at {@code offset}; returns the number of
   * bytes read, or {@link androidx.media3.common.C#RESULT_END_OF_INPUT} at the end of the input.
   */
  int read(byte[] buffer, int offset, int length) throws IOException;
}
