// Stand-in for com.github.penfeizhou.animation.webp.WebPDrawable (animation-webp): the drawable of an animated WebP.
package com.github.penfeizhou.animation.webp;

import com.github.penfeizhou.animation.FrameAnimationDrawable;
import com.github.penfeizhou.animation.loader.Loader;
import com.github.penfeizhou.animation.webp.decode.WebPDecoder;

public class WebPDrawable extends FrameAnimationDrawable<WebPDecoder> {
  public WebPDrawable(Loader provider) {
    super(new WebPDecoder(provider, null));
  }

  public WebPDrawable(WebPDecoder decoder) {
    super(decoder);
  }
}
