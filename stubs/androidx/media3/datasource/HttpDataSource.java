// Stand-in for androidx.media3.datasource.HttpDataSource (Media3 datasource): an HTTP data source, its factory and its exceptions.
package androidx.media3.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {

  /** A factory for HttpDataSource instances. */
  interface Factory extends DataSource.Factory {
    @Override
    HttpDataSource createDataSource();

    /** Sets the default request headers of the data sources it creates. */
    Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties);
  }

  /** Request properties, kept thread-safely. */
  final class RequestProperties {
    private final Map<String, String> requestProperties = new HashMap<>();
    private Map<String, String> snapshot;

    public synchronized void set(String name, String value) {
      snapshot = null;
      requestProperties.put(name, value);
    }

    public synchronized void clearAndSet(Map<String, String> properties) {
      snapshot = null;
      requestProperties.clear();
      requestProperties.putAll(properties);
    }

    public synchronized void remove(String name) {
      snapshot = null;
      requestProperties.remove(name);
    }

    public synchronized void clear() {
      snapshot = null;
      requestProperties.clear();
    }

    public synchronized Map<String, String> getSnapshot() {
      if (snapshot == null) snapshot = Collections.unmodifiableMap(new HashMap<>(requestProperties));
      return snapshot;
    }
  }

  void setRequestProperty(String name, String value);

  void clearRequestProperty(String name);

  void clearAllRequestProperties();

  /** The HTTP response code of the open source, or a negative value when unknown. */
  int getResponseCode();

  /** Thrown when an error is encountered when trying to read from an HttpDataSource. */
  class HttpDataSourceException extends IOException {
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_READ = 2;
    public static final int TYPE_CLOSE = 3;

    public final DataSpec dataSpec;
    public final int type;

    public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
      super(message);
      this.dataSpec = dataSpec;
      this.type = type;
    }

    public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int type) {
      super(message, cause);
      this.dataSpec = dataSpec;
      this.type = type;
    }

    public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
      super(cause);
      this.dataSpec = dataSpec;
      this.type = type;
    }
  }

  /** Thrown when an attempt to open a connection results in a response code not in the 2xx range. */
  final class InvalidResponseCodeException extends HttpDataSourceException {
    public final int responseCode;
    public final String responseMessage;
    public final Map<String, List<String>> headerFields;
    public final byte[] responseBody;

    public InvalidResponseCodeException(
        int responseCode, String responseMessage, IOException cause, Map<String, List<String>> headerFields,
        DataSpec dataSpec, byte[] responseBody) {
      super("Response code: " + responseCode, cause, dataSpec, TYPE_OPEN);
      this.responseCode = responseCode;
      this.responseMessage = responseMessage;
      this.headerFields = headerFields;
      this.responseBody = responseBody;
    }
  }
}
