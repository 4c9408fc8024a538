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
 * A stateless, login-gated route. Compare with equals, which treats every instance alike.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class FavoriteListRouter implements NavRouter, RequiresLogin {
    public static final FavoriteListRouter INSTANCE = new FavoriteListRouter();
    /**
     * Lazy, so the serializer is made on first use, when INSTANCE is already assigned.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.FavoriteListRouter", INSTANCE, new Annotation[0]);
    });

    private FavoriteListRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    /**
     * An explicit pass-through to the RequiresLogin default.
     */
    public String getLoginMessage() {
        return RequiresLogin.super.getLoginMessage();
    }

    public final KSerializer<FavoriteListRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FavoriteListRouter)) {
            return false;
        }
        return true;
    }

    /**
     * Constant because all instances are equal. It must not vary per object.
     */
    public int hashCode() {
        return -453519536;
    }

    public String toString() {
        return "FavoriteListRouter";
    }
}
