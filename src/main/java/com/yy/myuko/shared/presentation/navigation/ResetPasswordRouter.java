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
public final class ResetPasswordRouter implements NavRouter {
   public static final ResetPasswordRouter INSTANCE = new ResetPasswordRouter();
   /**
    * Lazy so the serializer is created on first request. Concurrent first calls may each create
    * one, and one is kept.
    */
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private ResetPasswordRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // This serial name ties encoded data to this class path. Changing it breaks decoding of
      // earlier encoded routes.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.ResetPasswordRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<ResetPasswordRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ResetPasswordRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return 2081010566;
   }

   public String toString() {
      return "ResetPasswordRouter";
   }
}
