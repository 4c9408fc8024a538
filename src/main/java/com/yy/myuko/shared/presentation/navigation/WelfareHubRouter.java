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
public final class WelfareHubRouter implements NavRouter {
   /**
    * Only instance. The private constructor and ObjectSerializer, which decodes to INSTANCE, keep
    * it unique.
    */
   public static final WelfareHubRouter INSTANCE = new WelfareHubRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private WelfareHubRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name is the qualified class name. Renaming or moving the class breaks earlier
      // encoded routes.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.WelfareHubRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<WelfareHubRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      // Every instance of this type is equal, so equality does not depend on identity.
      if (this == other) {
         return true;
      } else if (!(other instanceof WelfareHubRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return 1323738047;
   }

   public String toString() {
      return "WelfareHubRouter";
   }
}
