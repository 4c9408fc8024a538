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
public final class AboutUsRouter implements NavRouter {
    public static final AboutUsRouter INSTANCE = new AboutUsRouter();
    /**
     * PUBLICATION mode lets concurrent first calls each build a serializer. Only one result is
     * kept and returned afterwards.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
            () -> createSerializer());

    private AboutUsRouter() {}

    private static final KSerializer createSerializer() {
        // The serial name is this fixed string, so moving or renaming the class does not change
        // how the route is encoded. Decoding yields INSTANCE.
        return new ObjectSerializer<>("com.yy.myuko.shared.presentation.navigation.AboutUsRouter", INSTANCE,
                new Annotation[0]);
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<AboutUsRouter> serializer() {
        return get$cachedSerializer();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality is by type only, which matches the fixed hashCode.
        if (!(o instanceof AboutUsRouter)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return -1907647737;
    }

    @Override
    public String toString() {
        return "AboutUsRouter";
    }
}
