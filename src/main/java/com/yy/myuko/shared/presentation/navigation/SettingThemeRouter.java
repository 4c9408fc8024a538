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
public final class SettingThemeRouter implements NavRouter {
   public static final SettingThemeRouter INSTANCE = new SettingThemeRouter();
   /**
    * PUBLICATION mode may build the serializer more than once under contention. Only one result is
    * kept.
    */
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private SettingThemeRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.SettingThemeRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   public final KSerializer<SettingThemeRouter> serializer() {
      return this.getCachedSerializer();
   }

   /**
    * Identity is checked first, but the type check alone would give the same answer.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SettingThemeRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return 1877804303;
   }

   public String toString() {
      // Returns the bare class name, not the qualified serial name used by the serializer.
      return "SettingThemeRouter";
   }
}
