// Stand-in for com.github.penfeizhou.animation.FrameAnimationDrawable (APNG4Android): a drawable of an animated image; the stand-in draws the first frame and does not advance frames.
package com.github.penfeizhou.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import com.github.penfeizhou.animation.decode.FrameSeqDecoder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FrameAnimationDrawable<Decoder extends FrameSeqDecoder> extends Drawable implements Animatable2Compat {
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private final Decoder frameSeqDecoder;
  private final List<AnimationCallback> animationCallbacks = new ArrayList<>();
  private Bitmap firstFrame;
  private boolean firstFrameTried;
  private boolean autoPlay = true;
  private boolean running;
  private boolean paused;
  private int loopLimit = -1;

  public FrameAnimationDrawable(Decoder frameSeqDecoder) {
    this.frameSeqDecoder = frameSeqDecoder;
  }

  public Decoder getFrameSeqDecoder() {
    return frameSeqDecoder;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public boolean isAutoPlay() {
    return autoPlay;
  }

  /**
   * Only stored here, and nothing in this stub reads it since no frame ever advances, whereas in
   * APNG4Android the limit bounds how many times the animation loops.
   */
  public void setLoopLimit(int loopLimit) {
    this.loopLimit = loopLimit;
  }

  public int getLoopLimit() {
    return loopLimit;
  }

  @Override
  public void start() {
    if (running) return;
    running = true;
    paused = false;
    for (AnimationCallback callback : new ArrayList<>(animationCallbacks)) callback.onAnimationStart(this);
  }

  @Override
  public void stop() {
    if (!running) return;
    running = false;
    paused = false;
    for (AnimationCallback callback : new ArrayList<>(animationCallbacks)) callback.onAnimationEnd(this);
  }

  @Override
  public boolean isRunning() {
    return running && !paused;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public boolean isPaused() {
    return paused;
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    boolean changed = super.setVisible(visible, restart);
    if (visible && autoPlay && !running) start();
    else if (!visible && running) stop();
    return changed;
  }

  @Override
  public void draw(Canvas canvas) {
    if (!firstFrameTried) {
      firstFrameTried = true;
      try {
        firstFrame = frameSeqDecoder.getFrameBitmap(0);
      } catch (IOException e) {
        firstFrame = null;
      }
    }
    if (firstFrame != null) canvas.drawBitmap(firstFrame, null, getBounds(), paint);
  }

  @Override
  public int getIntrinsicWidth() {
    Rect bounds = frameSeqDecoder.getBounds();
    return bounds.width() > 0 ? bounds.width() : -1;
  }

  @Override
  public int getIntrinsicHeight() {
    Rect bounds = frameSeqDecoder.getBounds();
    return bounds.height() > 0 ? bounds.height() : -1;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void registerAnimationCallback(AnimationCallback callback) {
    animationCallbacks.add(callback);
  }

  @Override
  public boolean unregisterAnimationCallback(AnimationCallback callback) {
    return animationCallbacks.remove(callback);
  }

  @Override
  public void clearAnimationCallbacks() {
    animationCallbacks.clear();
  }
}
