package com.yy.myuko.core.ui.foundation.widgets;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.Stable;

@Stable
public final class ImageIdleRefetchSignal {
   private final MutableIntState generationState = SnapshotIntStateKt.mutableIntStateOf(0);

   public final int getGeneration() {
      return this.generationState.getIntValue();
   }

   /**
    * Each bump writes snapshot state, so composables reading getGeneration recompose. Past
    * Int.MAX_VALUE the count wraps to a negative value.
    */
   public final void bump() {
      this.generationState.setIntValue(this.generationState.getIntValue() + 1);
   }
}
