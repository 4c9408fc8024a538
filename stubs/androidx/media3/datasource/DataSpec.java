// Stand-in for androidx.media3.datasource.DataSpec (Media3 datasource): defines a region of data in a resource.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DataSpec {

  /** Allows an underlying network stack to request that the server use gzip compression. */
  public static final int FLAG_ALLOW_GZIP = 1;
  /** Prevents caching if the length cannot be resolved when the source is opened. */
  public static final int FLAG_DONT_CACHE_IF_LENGTH_UNKNOWN = 1 << 1;
  /** Allows fragmentation of this request into multiple cache files. */
  public static final int FLAG_ALLOW_CACHE_FRAGMENTATION = 1 << 2;

  public static final int HTTP_METHOD_GET = 1;
  public static final int HTTP_METHOD_POST = 2;
  public static final int HTTP_METHOD_HEAD = 3;

  /** Builds DataSpec instances. */
  public static final class Builder {
    private Uri uri;
    private long uriPositionOffset;
    private int httpMethod = HTTP_METHOD_GET;
    private byte[] httpBody;
    private Map<String, String> httpRequestHeaders = Collections.emptyMap();
    private long position;
    private long length = C.LENGTH_UNSET;
    private String key;
    private int flags;
    private Object customData;

    public Builder() {}

    private Builder(DataSpec dataSpec) {
      uri = dataSpec.uri;
      uriPositionOffset = dataSpec.uriPositionOffset;
      httpMethod = dataSpec.httpMethod;
      httpBody = dataSpec.httpBody;
      httpRequestHeaders = dataSpec.httpRequestHeaders;
      position = dataSpec.position;
      length = dataSpec.length;
      key = dataSpec.key;
      flags = dataSpec.flags;
      customData = dataSpec.customData;
    }

    public Builder setUri(String uriString) {
      this.uri = Uri.parse(uriString);
      return this;
    }

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setUriPositionOffset(long uriPositionOffset) {
      this.uriPositionOffset = uriPositionOffset;
      return this;
    }

    public Builder setHttpMethod(int httpMethod) {
      this.httpMethod = httpMethod;
      return this;
    }

    public Builder setHttpBody(byte[] httpBody) {
      this.httpBody = httpBody;
      return this;
    }

    public Builder setHttpRequestHeaders(Map<String, String> httpRequestHeaders) {
      this.httpRequestHeaders = httpRequestHeaders;
      return this;
    }

    public Builder setPosition(long position) {
      this.position = position;
      return this;
    }

    public Builder setLength(long length) {
      this.length = length;
      return this;
    }

    public Builder setKey(String key) {
      this.key = key;
      return this;
    }

    public Builder setFlags(int flags) {
      this.flags = flags;
      return this;
    }

    public Builder setCustomData(Object customData) {
      this.customData = customData;
      return this;
    }

    public DataSpec build() {
      if (uri == null) throw new IllegalStateException("The uri must be set.");
      return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position, length, key, flags, customData);
    }
  }

  public final Uri uri;
  public final long uriPositionOffset;
  public final int httpMethod;
  public final byte[] httpBody;
  public final Map<String, String> httpRequestHeaders;
  /** The absolute position of the data in the resource. */
  public final long absoluteStreamPosition;
  public final long position;
  public final long length;
  public final String key;
  public final int flags;
  public final Object customData;

  public DataSpec(Uri uri) {
    this(uri, 0, C.LENGTH_UNSET);
  }

  public DataSpec(Uri uri, long position, long length) {
    this(uri, 0, HTTP_METHOD_GET, null, Collections.emptyMap(), position, length, null, 0, null);
  }

  private DataSpec(
      Uri uri, long uriPositionOffset, int httpMethod, byte[] httpBody, Map<String, String> httpRequestHeaders,
      long position, long length, String key, int flags, Object customData) {
    if (uriPositionOffset + position < 0 || position < 0 || (length <= 0 && length != C.LENGTH_UNSET)) {
      throw new IllegalArgumentException("bad position or length: " + position + ", " + length);
    }
    this.uri = uri;
    this.uriPositionOffset = uriPositionOffset;
    this.httpMethod = httpMethod;
    this.httpBody = httpBody != null && httpBody.length != 0 ? httpBody : null;
    this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
    this.position = position;
    this.absoluteStreamPosition = uriPositionOffset + position;
    this.length = length;
    this.key = key;
    this.flags = flags;
    this.customData = customData;
  }

  public boolean isFlagSet(int flag) {
    return (flags & flag) == flag;
  }

  public String getHttpMethodString() {
    return getStringForHttpMethod(httpMethod);
  }

  public static String getStringForHttpMethod(int httpMethod) {
    switch (httpMethod) {
      case HTTP_METHOD_GET: return "GET";
      case HTTP_METHOD_POST: return "POST";
      case HTTP_METHOD_HEAD: return "HEAD";
      default: throw new IllegalStateException();
    }
  }

  public Builder buildUpon() {
    return new Builder(this);
  }

  /** Returns a data spec for the part of this one from {@code offset} to its end. */
  public DataSpec subrange(long offset) {
    return subrange(offset, length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset);
  }

  public DataSpec subrange(long offset, long length) {
    if (offset == 0 && this.length == length) return this;
    return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position + offset, length, key, flags, customData);
  }

  public DataSpec withUri(Uri uri) {
    return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position, length, key, flags, customData);
  }

  public DataSpec withRequestHeaders(Map<String, String> httpRequestHeaders) {
    return new DataSpec(uri, uriPositionOffset, httpMethod, httpBody, httpRequestHeaders, position, length, key, flags, customData);
  }

  @Override
  public String toString() {
    return "DataSpec[" + getHttpMethodString() + " " + uri + ", " + position + ", " + length + ", " + key + ", " + flags + "]";
  }
}
