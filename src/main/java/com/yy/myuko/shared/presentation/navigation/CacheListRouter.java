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
public final class CacheListRouter implements NavRouter {
    public static final CacheListRouter INSTANCE = new CacheListRouter();
    /**
     * Built on first use. Under PUBLICATION, concurrent first calls may each build a serializer,
     * but only one is kept and returned afterwards.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
            () -> createSerializer());

    private CacheListRouter() {}

    private static final KSerializer createSerializer() {
        // This serial name is a literal, so renaming the class leaves the encoded route name
        // unchanged. Decoding yields INSTANCE.
        return new ObjectSerializer<>("com.yy.myuko.shared.presentation.navigation.CacheListRouter", INSTANCE,
                new Annotation[0]);
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<CacheListRouter> serializer() {
        return get$cachedSerializer();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality is by type alone, matching the constant hashCode.
        if (!(o instanceof CacheListRouter)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 2137373372;
    }

    @Override
    public String toString() {
        return "CacheListRouter";
    }
}
