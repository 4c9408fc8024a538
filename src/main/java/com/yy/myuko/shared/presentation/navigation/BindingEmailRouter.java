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
@StabilityInferred(parameters = 1)
public final class BindingEmailRouter implements NavRouter {
    public static final BindingEmailRouter INSTANCE = new BindingEmailRouter();
    /**
     * The serializer is created lazily. Under PUBLICATION, racing first calls may each build one,
     * but every caller ends up with the same stored instance.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
            () -> createSerializer());

    private BindingEmailRouter() {}

    private static final KSerializer createSerializer() {
        // The fixed serial name does not follow the class if it is moved or renamed. Decoding
        // returns INSTANCE.
        return new ObjectSerializer<>("com.yy.myuko.shared.presentation.navigation.BindingEmailRouter", INSTANCE,
                new Annotation[0]);
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<BindingEmailRouter> serializer() {
        return get$cachedSerializer();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any BindingEmailRouter equals any other, which is consistent with the constant hashCode.
        if (!(o instanceof BindingEmailRouter)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 1266715981;
    }

    @Override
    public String toString() {
        return "BindingEmailRouter";
    }
}
