// Stand-in for androidx.media3.datasource.cache.ContentMetadata (Media3 datasource.cache): named values a cache keeps per resource, such as its length.
package androidx.media3.datasource.cache;

import android.net.Uri;
import androidx.media3.common.C;

public interface ContentMetadata {

  /** Prefix for the names of the metadata Media3 itself keeps. */
  String KEY_CUSTOM_PREFIX = "custom_";
  /** Key for the redirected uri (type: String). */
  String KEY_REDIRECTED_URI = "exo_redir";
  /** Key for the content length in bytes (type: long). */
  String KEY_CONTENT_LENGTH = "exo_len";

  byte[] get(String key, byte[] defaultValue);

  String get(String key, String defaultValue);

  long get(String key, long defaultValue);

  boolean contains(String key);

  /** The content length in the metadata, or LENGTH_UNSET. */
  static long getContentLength(ContentMetadata contentMetadata) {
    return contentMetadata.get(KEY_CONTENT_LENGTH, C.LENGTH_UNSET);
  }

  /** The redirected URI in the metadata, or null. */
  static Uri getRedirectedUri(ContentMetadata contentMetadata) {
    String redirectedUri = contentMetadata.get(KEY_REDIRECTED_URI, (String) null);
    return redirectedUri == null ? null : Uri.parse(redirectedUri);
  }
}
