// Stand-in for com.github.penfeizhou.animation.loader.Loader (APNG4Android / animation-webp): a source of image bytes.
package com.github.penfeizhou.animation.loader;

import java.io.IOException;
import java.io.InputStream;

public interface Loader {
  /** Opens a new stream over the image bytes. */
  InputStream obtain() throws IOException;
}
