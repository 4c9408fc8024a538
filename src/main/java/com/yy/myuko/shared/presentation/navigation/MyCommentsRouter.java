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
public final class MyCommentsRouter implements NavRouter, RequiresLogin {
   /**
    * Sole instance. The constructor is private, and ObjectSerializer decodes back to this object
    * rather than building a new one.
    */
   public static final MyCommentsRouter INSTANCE = new MyCommentsRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private MyCommentsRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name must stay equal to this qualified class name, or previously encoded routes
      // no longer decode.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.MyCommentsRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   @Override
   public String getLoginMessage() {
      // Keeps the RequiresLogin default message. Override here to give this route its own text.
      return RequiresLogin.super.getLoginMessage();
   }

   public final KSerializer<MyCommentsRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof MyCommentsRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      // Constant because all instances are equal. Any fixed value keeps equals and hashCode
      // consistent.
      return 1272690038;
   }

   public String toString() {
      return "MyCommentsRouter";
   }
}
