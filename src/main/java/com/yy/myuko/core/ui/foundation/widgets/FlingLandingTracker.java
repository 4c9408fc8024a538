package com.yy.myuko.core.ui.foundation.widgets;

import androidx.compose.runtime.Stable;

import kotlin.ranges.RangesKt;

@Stable
public final class FlingLandingTracker {
   private float predictedPx;
   private float travelledPx;
   private boolean active;

   public final boolean isActive() {
      return this.active;
   }

   public final boolean getHasTravelled() {
      return this.active && this.travelledPx > 0.0F;
   }

   public final float getRemainingPx() {
      // The result is clamped at zero, so travelling past the prediction reads as 0 remaining
      // rather than a negative value.
      return this.active ? RangesKt.coerceAtLeast(this.predictedPx - this.travelledPx, 0.0F) : 0.0F;
   }

   /**
    * The direction is dropped. A zero prediction leaves the tracker inactive, so every query
    * returns false or 0 until the next start.
    */
   public final void onFlingStart(float predictedDisplacementPx) {
      this.predictedPx = Math.abs(predictedDisplacementPx);
      this.travelledPx = 0.0F;
      this.active = this.predictedPx > 0.0F;
   }

   public final void onScrolled(float deltaPx) {
      if (this.active) {
         this.travelledPx += Math.abs(deltaPx);
      }

   }

   /**
    * For example, with 40 px remaining and progress 50 this is true. Progress of zero or below
    * never counts as near.
    */
   public final boolean isNearLanding(float progressImages) {
      return this.active && progressImages > 0.0F && this.getRemainingPx() <= progressImages;
   }

   public final void reset() {
      this.active = false;
      this.predictedPx = 0.0F;
      this.travelledPx = 0.0F;
   }
}
