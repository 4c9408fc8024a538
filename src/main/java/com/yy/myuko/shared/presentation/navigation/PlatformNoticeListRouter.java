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
public final class PlatformNoticeListRouter implements NavRouter {
   public static final PlatformNoticeListRouter INSTANCE = new PlatformNoticeListRouter();
   /**
    * Built at most once per winning thread under PUBLICATION mode. The serializer holds no state,
    * so duplicates are harmless.
    */
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private PlatformNoticeListRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // This string is the serial name. Changing it or the package changes what encoded routes
      // look like.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.PlatformNoticeListRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<PlatformNoticeListRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PlatformNoticeListRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      // Fixed because every instance is equal. Any constant would also satisfy the equals and
      // hashCode contract.
      return -2109640097;
   }

   public String toString() {
      return "PlatformNoticeListRouter";
   }
}
