// Stand-in for androidx.media3.datasource.cache.ContentMetadataMutations (Media3 datasource.cache): edits to apply to a resource's ContentMetadata.
package androidx.media3.datasource.cache;

import android.net.Uri;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentMetadataMutations {

  /** Adds a content length mutation. */
  public static ContentMetadataMutations setContentLength(ContentMetadataMutations mutations, long length) {
    return mutations.set(ContentMetadata.KEY_CONTENT_LENGTH, length);
  }

  /** Adds a redirected URI mutation, or its removal when {@code uri} is null. */
  public static ContentMetadataMutations setRedirectedUri(ContentMetadataMutations mutations, Uri uri) {
    return uri == null ? mutations.remove(ContentMetadata.KEY_REDIRECTED_URI) : mutations.set(ContentMetadata.KEY_REDIRECTED_URI, uri.toString());
  }

  private final Map<String, byte[]> editedValues = new HashMap<>();
  private final List<String> removedValues = new ArrayList<>();

  public ContentMetadataMutations set(String name, String value) {
    return checkAndSet(name, value.getBytes(StandardCharsets.UTF_8));
  }

  public ContentMetadataMutations set(String name, long value) {
    return checkAndSet(name, ByteBuffer.allocate(8).putLong(value).array());
  }

  public ContentMetadataMutations set(String name, byte[] value) {
    return checkAndSet(name, value.clone());
  }

  public ContentMetadataMutations remove(String name) {
    removedValues.add(name);
    editedValues.remove(name);
    return this;
  }

  public List<String> getRemovedValues() {
    return Collections.unmodifiableList(new ArrayList<>(removedValues));
  }

  public Map<String, byte[]> getEditedValues() {
    // Media3 copies each byte array it returns here; this stub hands out the stored arrays
    // themselves.
    return Collections.unmodifiableMap(new HashMap<>(editedValues));
  }

  private ContentMetadataMutations checkAndSet(String name, byte[] value) {
    // Media3 rejects a null name here; this stub stores it as a HashMap key.
    editedValues.put(name, value);
    removedValues.remove(name);
    return this;
  }
}
