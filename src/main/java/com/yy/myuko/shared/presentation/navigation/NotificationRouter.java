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
public final class NotificationRouter implements NavRouter {
   public static final NotificationRouter INSTANCE = new NotificationRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private NotificationRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // INSTANCE is assigned before this lambda can first run, so the serializer never captures
      // null.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.NotificationRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<NotificationRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NotificationRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return 1985228577;
   }

   public String toString() {
      return "NotificationRouter";
   }
}
