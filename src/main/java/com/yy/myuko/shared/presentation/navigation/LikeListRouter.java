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
 * A route with no fields. Every navigation uses the one INSTANCE.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class LikeListRouter implements NavRouter {
    public static final LikeListRouter INSTANCE = new LikeListRouter();
    /**
     * Deferred until serializer() is first called, by which time INSTANCE is already set.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.LikeListRouter", INSTANCE, new Annotation[0]);
    });

    private LikeListRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<LikeListRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // All LikeListRouter objects compare equal, and the fixed hash code relies on that.
        if (!(other instanceof LikeListRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 1188384267;
    }

    public String toString() {
        return "LikeListRouter";
    }
}
