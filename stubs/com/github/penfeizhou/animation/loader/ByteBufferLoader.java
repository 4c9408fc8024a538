// Stand-in for com.github.penfeizhou.animation.loader.ByteBufferLoader (APNG4Android / animation-webp): image bytes held in a ByteBuffer.
package com.github.penfeizhou.animation.loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public abstract class ByteBufferLoader implements Loader {
  public abstract ByteBuffer getByteBuffer();

  @Override
  public InputStream obtain() {
    ByteBuffer buffer = getByteBuffer().duplicate();
    buffer.position(0);
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new ByteArrayInputStream(bytes);
  }
}
