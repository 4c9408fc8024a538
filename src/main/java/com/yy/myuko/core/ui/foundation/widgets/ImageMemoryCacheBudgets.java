/*
 * Holds three long byte counts as an immutable value. The constructor stores them in final fields
 * and the getters return them unchanged. equals, hashCode and toString all derive from exactly
 * those three fields, so two instances with the same counts behave as the same key in maps and
 * sets.
 */
package com.yy.myuko.core.ui.foundation.widgets;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(
   parameters = 1
)
public final class ImageMemoryCacheBudgets {
   private final long baseBytes;
   private final long lowBytes;
   private final long midBytes;

   /**
    * No range checks are made: zero or negative counts are stored as given.
    */
   public ImageMemoryCacheBudgets(long baseBytes, long lowBytes, long midBytes) {
      this.baseBytes = baseBytes;
      this.lowBytes = lowBytes;
      this.midBytes = midBytes;
   }

   public final long getBaseBytes() {
      return this.baseBytes;
   }

   public final long getLowBytes() {
      return this.lowBytes;
   }

   public final long getMidBytes() {
      return this.midBytes;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ImageMemoryCacheBudgets)) {
         return false;
      } else {
         ImageMemoryCacheBudgets budgets = (ImageMemoryCacheBudgets)other;
         if (this.baseBytes != budgets.baseBytes) {
            return false;
         } else if (this.lowBytes != budgets.lowBytes) {
            return false;
         } else {
            return this.midBytes == budgets.midBytes;
         }
      }
   }

   @Override
   public int hashCode() {
      // Uses the multiply-by-31 scheme over the same fields equals compares, so equal instances
      // give equal hashes; all-zero counts hash to 0.
      int result = Long.hashCode(this.baseBytes);
      result = result * 31 + Long.hashCode(this.lowBytes);
      result = result * 31 + Long.hashCode(this.midBytes);
      return result;
   }

   @Override
   public String toString() {
      long base = this.baseBytes;
      long low = this.lowBytes;
      long mid = this.midBytes;
      return "ImageMemoryCacheBudgets(baseBytes=" + base + ", lowBytes=" + low + ", midBytes=" + mid + ")";
   }
}
