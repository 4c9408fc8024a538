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
public final class WelfareRouter implements NavRouter {
   public static final WelfareRouter INSTANCE = new WelfareRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private WelfareRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name is tied to this package path. Changing it alters how the route is encoded
      // and decoded.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.WelfareRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<WelfareRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WelfareRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      // Fixed hash, consistent with equals treating all instances as one.
      return -193070136;
   }

   public String toString() {
      // Bare class name only. The serializer uses the qualified name instead.
      return "WelfareRouter";
   }
}
