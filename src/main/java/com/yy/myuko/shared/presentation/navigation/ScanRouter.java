package com.yy.myuko.shared.presentation.navigation;

import androidx.compose.runtime.internal.StabilityInferred;

import com.yy.myuko.core.ui.navigation.NavRouter;

import java.lang.annotation.Annotation;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.ObjectSerializer;

@Serializable
@StabilityInferred(
    parameters = 1
)
public final class ScanRouter implements NavRouter {
   /**
    * Single shared instance. The route carries no arguments, so one object serves every
    * navigation.
    */
   public static final ScanRouter INSTANCE = new ScanRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private ScanRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name is the qualified class name. Keep it stable, or already encoded routes
      // fail to decode.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.ScanRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<ScanRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ScanRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      // Constant hash, consistent with equals treating every instance as equal.
      return 1469961267;
   }

   public String toString() {
      return "ScanRouter";
   }
}
