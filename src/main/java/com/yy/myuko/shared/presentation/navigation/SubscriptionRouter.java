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
public final class SubscriptionRouter implements NavRouter, RequiresLogin {
   public static final SubscriptionRouter INSTANCE = new SubscriptionRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private SubscriptionRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name equals the qualified class name. Moving the class changes the encoded form
      // of this route.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.SubscriptionRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   @Override
   public String getLoginMessage() {
      // Uses the RequiresLogin default text unchanged. Override here if this route needs its own
      // message.
      return RequiresLogin.super.getLoginMessage();
   }

   public final KSerializer<SubscriptionRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SubscriptionRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      // Constant because all instances compare equal. Any value keeps the hash contract.
      return 2081133011;
   }

   public String toString() {
      return "SubscriptionRouter";
   }
}
