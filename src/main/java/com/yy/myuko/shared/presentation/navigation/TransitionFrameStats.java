package com.yy.myuko.shared.presentation.navigation;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Coarse dropped-frame proxy for a transition.
 *
 * Tracks the longest gap between consecutive frame ticks plus the time
 * to the first frame. All timestamps are in milliseconds.
 */
@StabilityInferred(parameters = 0)
public final class TransitionFrameStats {
   private final long startMillis;
   private long firstFrameMillis;
   private long lastFrameAt;
   private int frames;
   private long maxGapMillis;

   public TransitionFrameStats(long startMillis) {
      super();
      this.startMillis = startMillis;
      // -1 marks "no frame yet". summary prints firstFrameMs=-1 until onFrame has run.
      this.firstFrameMillis = -1L;
      this.lastFrameAt = -1L;
   }

   public final int getFrames() {
      return this.frames;
   }

   public final long getMaxGapMillis() {
      return this.maxGapMillis;
   }

   public final void onFrame(long frameMillis) {
      if (this.lastFrameAt < 0L) {
         // The first frame records only the delay from start. Gaps need two frames, so
         // maxGapMillis stays 0 until then.
         this.firstFrameMillis = frameMillis - this.startMillis;
      } else {
         // Example: start = 100, frames at 116 and 150. This gives first = 16 and maxGap = 34.
         this.maxGapMillis = Math.max(this.maxGapMillis, frameMillis - this.lastFrameAt);
      }

      this.lastFrameAt = frameMillis;
      this.frames++;
   }

   public final String summary(long nowMillis) {
      return "frames=" + this.frames + " firstFrameMs=" + this.firstFrameMillis + " maxFrameGapMs=" + this.maxGapMillis + " wallMs=" + (nowMillis - this.startMillis);
   }
}
