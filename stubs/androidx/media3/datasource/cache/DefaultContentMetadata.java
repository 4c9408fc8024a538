// Stand-in for androidx.media3.datasource.cache.DefaultContentMetadata (Media3 datasource.cache): the metadata values of one resource, as bytes by name.
package androidx.media3.datasource.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Media3 overrides equals and hashCode to compare the stored bytes; this stub keeps identity
 * equality, so two instances holding the same values are not equal.
 */
public final class DefaultContentMetadata implements ContentMetadata {

  public static final DefaultContentMetadata EMPTY = new DefaultContentMetadata(Collections.emptyMap());

  private final Map<String, byte[]> metadata;

  public DefaultContentMetadata(Map<String, byte[]> metadata) {
    this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
  }

  /** Returns a copy with {@code mutations} applied, or this instance if nothing changes. */
  public DefaultContentMetadata copyWithMutationsApplied(ContentMetadataMutations mutations) {
    Map<String, byte[]> mutatedMetadata = new HashMap<>(metadata);
    for (String name : mutations.getRemovedValues()) mutatedMetadata.remove(name);
    mutatedMetadata.putAll(mutations.getEditedValues());
    if (isMetadataEqual(metadata, mutatedMetadata)) return this;
    return new DefaultContentMetadata(mutatedMetadata);
  }

  public Set<Map.Entry<String, byte[]>> entrySet() {
    return metadata.entrySet();
  }

  @Override
  public byte[] get(String name, byte[] defaultValue) {
    byte[] bytes = metadata.get(name);
    return bytes != null ? bytes.clone() : defaultValue;
  }

  @Override
  public String get(String name, String defaultValue) {
    byte[] bytes = metadata.get(name);
    return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : defaultValue;
  }

  @Override
  public long get(String name, long defaultValue) {
    byte[] bytes = metadata.get(name);
    return bytes != null ? ByteBuffer.wrap(bytes).getLong() : defaultValue;
  }

  @Override
  public boolean contains(String name) {
    return metadata.containsKey(name);
  }

  private static boolean isMetadataEqual(Map<String, byte[]> first, Map<String, byte[]> second) {
    if (first.size() != second.size()) return false;
    for (Map.Entry<String, byte[]> entry : first.entrySet()) {
      if (!Arrays.equals(entry.getValue(), second.get(entry.getKey()))) return false;
    }
    return true;
  }
}
