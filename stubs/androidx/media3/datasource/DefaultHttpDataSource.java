// Stand-in for androidx.media3.datasource.DefaultHttpDataSource (Media3 datasource): HTTP(S) reads through java.net.HttpURLConnection.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {

  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;
  private static final int MAX_REDIRECTS = 20;

  /** Factory for DefaultHttpDataSource instances. */
  public static final class Factory implements HttpDataSource.Factory {
    private final RequestProperties defaultRequestProperties = new RequestProperties();
    private TransferListener transferListener;
    private String userAgent;
    private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
    private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
    private boolean allowCrossProtocolRedirects;

    @Override
    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clearAndSet(defaultRequestProperties);
      return this;
    }

    public Factory setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Factory setConnectTimeoutMs(int connectTimeoutMs) {
      this.connectTimeoutMs = connectTimeoutMs;
      return this;
    }

    public Factory setReadTimeoutMs(int readTimeoutMs) {
      this.readTimeoutMs = readTimeoutMs;
      return this;
    }

    public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
      this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
      return this;
    }

    public Factory setTransferListener(TransferListener transferListener) {
      this.transferListener = transferListener;
      return this;
    }

    /**
     * Unlike media3's factory, this one offers no content-type predicate and no option to keep
     * POST on 302 redirects. A response is therefore never rejected for its content type.
     */
    @Override
    public DefaultHttpDataSource createDataSource() {
      DefaultHttpDataSource dataSource = new DefaultHttpDataSource(
          userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects,
          defaultRequestProperties.getSnapshot());
      if (transferListener != null) dataSource.addTransferListener(transferListener);
      return dataSource;
    }
  }

  private final String userAgent;
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;
  private final boolean allowCrossProtocolRedirects;
  private final Map<String, String> defaultRequestProperties;
  private final RequestProperties requestProperties = new RequestProperties();

  private DataSpec dataSpec;
  private HttpURLConnection connection;
  private InputStream inputStream;
  private boolean opened;
  private int responseCode = -1;
  private long bytesToRead;
  private long bytesRead;

  private DefaultHttpDataSource(
      String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects,
      Map<String, String> defaultRequestProperties) {
    super(/* isNetwork= */ true);
    this.userAgent = userAgent;
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
    this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    this.defaultRequestProperties = defaultRequestProperties;
  }

  @Override
  public Uri getUri() {
    if (connection != null) return Uri.parse(connection.getURL().toString());
    return dataSpec != null ? dataSpec.uri : null;
  }

  @Override
  public int getResponseCode() {
    return connection == null || responseCode <= 0 ? -1 : responseCode;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    if (connection == null) return Collections.emptyMap();
    Map<String, List<String>> headers = new HashMap<>();
    for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
      // HttpURLConnection reports the status line under a null key.
      if (e.getKey() != null) headers.put(e.getKey(), e.getValue());
    }
    return headers;
  }

  @Override
  public void setRequestProperty(String name, String value) {
    requestProperties.set(name, value);
  }

  @Override
  public void clearRequestProperty(String name) {
    requestProperties.remove(name);
  }

  @Override
  public void clearAllRequestProperties() {
    requestProperties.clear();
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    bytesRead = 0;
    bytesToRead = 0;
    transferInitializing(dataSpec);
    HttpURLConnection connection;
    try {
      this.connection = makeConnection(dataSpec);
      connection = this.connection;
      responseCode = connection.getResponseCode();
    } catch (IOException e) {
      closeConnectionQuietly();
      throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    Map<String, List<String>> headers = connection.getHeaderFields();
    if (responseCode < 200 || responseCode > 299) {
      long documentSize = contentRangeDocumentSize(connection.getHeaderField("Content-Range"));
      if (responseCode == 416 && dataSpec.position == documentSize) {
        // The requested range starts at the end of the resource: an empty read.
        opened = true;
        transferStarted(dataSpec);
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
      }
      byte[] body;
      try {
        InputStream errorStream = connection.getErrorStream();
        body = errorStream != null ? readAll(errorStream) : new byte[0];
      } catch (IOException e) {
        body = new byte[0];
      }
      String message = null;
      try {
        message = connection.getResponseMessage();
      } catch (IOException ignored) {
      }
      closeConnectionQuietly();
      // The cause is always null here. For a 416 whose range does not start at the document's end,
      // media3 instead passes a DataSourceException carrying the read-position-out-of-range error
      // code.
      throw new InvalidResponseCodeException(responseCode, message, null, headers, dataSpec, body);
    }
    // A 200 answer to a ranged request holds the whole resource: skip to the position.
    long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
    boolean isCompressed = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"));
    if (!isCompressed) {
      if (dataSpec.length != C.LENGTH_UNSET) {
        bytesToRead = dataSpec.length;
      } else {
        long contentLength = contentLength(connection.getHeaderField("Content-Length"), connection.getHeaderField("Content-Range"));
        bytesToRead = contentLength != C.LENGTH_UNSET ? contentLength - bytesToSkip : C.LENGTH_UNSET;
      }
    } else {
      bytesToRead = dataSpec.length;
    }
    try {
      inputStream = connection.getInputStream();
      if (isCompressed) inputStream = new GZIPInputStream(inputStream);
    } catch (IOException e) {
      closeConnectionQuietly();
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    opened = true;
    transferStarted(dataSpec);
    try {
      skipFully(bytesToSkip);
    } catch (IOException e) {
      closeConnectionQuietly();
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
    if (length == 0) return 0;
    try {
      if (bytesToRead != C.LENGTH_UNSET) {
        long bytesRemaining = bytesToRead - bytesRead;
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        length = (int) Math.min(length, bytesRemaining);
      }
      int read = inputStream.read(buffer, offset, length);
      if (read == -1) return C.RESULT_END_OF_INPUT;
      bytesRead += read;
      bytesTransferred(read);
      return read;
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
  }

  @Override
  public void close() throws HttpDataSourceException {
    try {
      if (inputStream != null) inputStream.close();
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
    } finally {
      inputStream = null;
      closeConnectionQuietly();
      if (opened) {
        opened = false;
        transferEnded();
      }
      responseCode = -1;
    }
  }

  private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
    URL url = new URL(dataSpec.uri.toString());
    int httpMethod = dataSpec.httpMethod;
    byte[] httpBody = dataSpec.httpBody;
    // Media3 runs its own redirect loop only when cross-protocol redirects or keeping POST on 302
    // are enabled. Otherwise it lets HttpURLConnection follow same-protocol redirects, so a
    // cross-protocol redirect comes back as a 3xx response and surfaces as an invalid response
    // code, not the exception thrown below.
    for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
      HttpURLConnection connection = makeConnection(url, httpMethod, httpBody, dataSpec);
      int code = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      boolean redirect = code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
      // A redirect code without a Location header is returned as the response here, while media3
      // throws an HttpDataSourceException reporting a null location redirect.
      if (!redirect || location == null) return connection;
      connection.disconnect();
      URL next = new URL(url, location);
      String protocol = next.getProtocol();
      if (!"https".equals(protocol) && !"http".equals(protocol)) {
        throw new HttpDataSourceException("Unsupported protocol redirect: " + protocol, dataSpec, HttpDataSourceException.TYPE_OPEN);
      }
      if (!allowCrossProtocolRedirects && !protocol.equals(url.getProtocol())) {
        throw new HttpDataSourceException(
            "Disallowed cross-protocol redirect (" + url.getProtocol() + " to " + protocol + ")", dataSpec,
            HttpDataSourceException.TYPE_OPEN);
      }
      // Here a POST follows 307 and 308 redirects still as POST with its body, and 300 to 303
      // always turn it into GET. Media3 returns 307 and 308 answers to a POST without following
      // them. It can also keep POST for a 302 when that option is set.
      if (httpMethod == DataSpec.HTTP_METHOD_POST && code <= 303) {
        httpMethod = DataSpec.HTTP_METHOD_GET;
        httpBody = null;
      }
      url = next;
    }
    throw new HttpDataSourceException("Too many redirects", new java.net.NoRouteToHostException(), dataSpec, HttpDataSourceException.TYPE_OPEN);
  }

  private HttpURLConnection makeConnection(URL url, int httpMethod, byte[] httpBody, DataSpec dataSpec) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(connectTimeoutMillis);
    connection.setReadTimeout(readTimeoutMillis);
    Map<String, String> headers = new HashMap<>(defaultRequestProperties);
    headers.putAll(requestProperties.getSnapshot());
    headers.putAll(dataSpec.httpRequestHeaders);
    for (Map.Entry<String, String> e : headers.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      String range = "bytes=" + dataSpec.position + "-";
      if (dataSpec.length != C.LENGTH_UNSET) range += (dataSpec.position + dataSpec.length - 1);
      connection.setRequestProperty("Range", range);
    }
    if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
    connection.setRequestProperty("Accept-Encoding", dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP) ? "gzip" : "identity");
    connection.setInstanceFollowRedirects(false);
    connection.setDoOutput(httpBody != null);
    connection.setRequestMethod(DataSpec.getStringForHttpMethod(httpMethod));
    if (httpBody != null) {
      connection.setFixedLengthStreamingMode(httpBody.length);
      connection.connect();
      try (OutputStream os = connection.getOutputStream()) {
        os.write(httpBody);
      }
    } else {
      connection.connect();
    }
    return connection;
  }

  private void skipFully(long bytesToSkip) throws IOException {
    byte[] skipBuffer = new byte[4096];
    while (bytesToSkip > 0) {
      int read = inputStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      // Running out of input while skipping throws a plain IOException, which open wraps as a
      // TYPE_OPEN HttpDataSourceException. Media3 throws an HttpDataSourceException with the
      // read-position-out-of-range error code directly.
      if (read == -1) throw new IOException("end of input while skipping to the position");
      bytesToSkip -= read;
      bytesTransferred(read);
    }
  }

  private void closeConnectionQuietly() {
    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Exception ignored) {
      }
      connection = null;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  /** The length from Content-Length, or from a "bytes a-b/n" Content-Range, or LENGTH_UNSET. */
  private static long contentLength(String contentLength, String contentRange) {
    long length = C.LENGTH_UNSET;
    if (contentLength != null && !contentLength.isEmpty()) {
      try {
        length = Long.parseLong(contentLength.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    if (contentRange != null && contentRange.startsWith("bytes ")) {
      String range = contentRange.substring(6);
      int slash = range.indexOf('/');
      int dash = range.indexOf('-');
      if (dash > 0 && slash > dash) {
        try {
          long fromRange = Long.parseLong(range.substring(dash + 1, slash).trim()) - Long.parseLong(range.substring(0, dash).trim()) + 1;
          if (length < 0 || length != fromRange) length = Math.max(length, fromRange);
        } catch (NumberFormatException ignored) {
        }
      }
    }
    return length;
  }

  /** The "n" of a "bytes .../n" Content-Range, or LENGTH_UNSET. */
  private static long contentRangeDocumentSize(String contentRange) {
    if (contentRange == null) return C.LENGTH_UNSET;
    int slash = contentRange.indexOf('/');
    if (slash < 0) return C.LENGTH_UNSET;
    try {
      return Long.parseLong(contentRange.substring(slash + 1).trim());
    } catch (NumberFormatException e) {
      return C.LENGTH_UNSET;
    }
  }
}
