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
public final class ProfileEditRouter implements NavRouter, RequiresLogin {
   /**
    * Only instance. The private constructor blocks others, and deserialization returns this same
    * object.
    */
   public static final ProfileEditRouter INSTANCE = new ProfileEditRouter();
   private static final Lazy<KSerializer<Object>> cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializer_delegate$lambda$0());

   private ProfileEditRouter() {
      super();
   }

   private static final KSerializer cachedSerializer_delegate$lambda$0() {
      // The serial name matches the qualified class name. Renaming the class breaks decoding of
      // earlier encoded routes.
      return new ObjectSerializer(
         "com.yy.myuko.shared.presentation.navigation.ProfileEditRouter", INSTANCE, new Annotation[0]);
   }

   private final KSerializer getCachedSerializer() {
      return cachedSerializer$delegate.getValue();
   }

   @Override
   public String getLoginMessage() {
      // Delegates to the RequiresLogin default, so the message is shared with the other
      // login-gated routes.
      return RequiresLogin.super.getLoginMessage();
   }

   public final KSerializer<ProfileEditRouter> serializer() {
      return this.getCachedSerializer();
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ProfileEditRouter)) {
         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return 397775823;
   }

   public String toString() {
      return "ProfileEditRouter";
   }
}
