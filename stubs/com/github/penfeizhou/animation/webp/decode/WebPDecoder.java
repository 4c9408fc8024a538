// Stand-in for com.github.penfeizhou.animation.webp.decode.WebPDecoder (animation-webp): the WebP frame decoder.
package com.github.penfeizhou.animation.webp.decode;

import com.github.penfeizhou.animation.decode.FrameSeqDecoder;
import com.github.penfeizhou.animation.loader.Loader;

public class WebPDecoder extends FrameSeqDecoder {
  public WebPDecoder(Loader loader, FrameSeqDecoder.RenderListener renderListener) {
    super(loader, renderListener);
  }
}
