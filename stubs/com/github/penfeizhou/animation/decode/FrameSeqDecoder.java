// Stand-in for com.github.penfeizhou.animation.decode.FrameSeqDecoder (APNG4Android): decodes frames of an animated image; the stand-in decodes the first frame only, through the platform's BitmapFactory.
package com.github.penfeizhou.animation.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import com.github.penfeizhou.animation.loader.Loader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FrameSeqDecoder {

  /** Told when frames are rendered. */
  public interface RenderListener {
    void onStart();

    void onRender(java.nio.ByteBuffer byteBuffer);

    void onEnd();
  }

  private final Loader loader;
  private final RenderListener renderListener;
  private byte[] bytes;
  private Rect bounds;

  public FrameSeqDecoder(Loader loader, RenderListener renderListener) {
    this.loader = loader;
    this.renderListener = renderListener;
  }

  private synchronized byte[] bytes() throws IOException {
    if (bytes == null) {
      try (InputStream in = loader.obtain()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        bytes = out.toByteArray();
      }
    }
    return bytes;
  }

  /** The canvas size of the image; empty when it cannot be read. */
  public synchronized Rect getBounds() {
    if (bounds == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      try {
        byte[] data = bytes();
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
      } catch (IOException ignored) {
      }
      bounds = new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
    return bounds;
  }

  /** Decodes frame {@code index}; only frame 0 is available here. */
  public Bitmap getFrameBitmap(int index) throws IOException {
    if (index != 0) throw new IOException("only the first frame can be decoded");
    byte[] data = bytes();
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bitmap == null) throw new IOException("the image cannot be decoded");
    return bitmap;
  }

  public int getFrameCount() {
    return 1;
  }
}
