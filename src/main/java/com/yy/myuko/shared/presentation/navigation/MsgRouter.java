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

/**
 * Stateless route object. Equality rests only on the type, so every instance stands for the same
 * destination.
 */
@Serializable
@StabilityInferred(
    parameters = 1
)
public final class MsgRouter implements NavRouter, RequiresLogin {
   public static final MsgRouter INSTANCE = new MsgRouter();
   /**
    * PUBLICATION mode lets racing first calls each build a serializer. They are equivalent, and
    * one is kept.
    */
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private MsgRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name is the qualified class name, so moving or renaming the class changes the
      // encoded route.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.MsgRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   @Override
   public String getLoginMessage() {
      return RequiresLogin.super.getLoginMessage();
   }

   public final KSerializer<MsgRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof MsgRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return 1763275901;
   }

   public String toString() {
      return "MsgRouter";
   }
}
