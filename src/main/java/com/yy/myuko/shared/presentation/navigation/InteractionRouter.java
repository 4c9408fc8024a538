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
 * A route with no arguments. The private constructor means only INSTANCE is created by this code.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class InteractionRouter implements NavRouter {
    public static final InteractionRouter INSTANCE = new InteractionRouter();
    /**
     * The serial name is spelled out rather than derived from the class, so renames leave encoded
     * routes unchanged.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.InteractionRouter", INSTANCE, new Annotation[0]);
    });

    private InteractionRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<InteractionRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality by class lets a second instance still match INSTANCE.
        if (!(other instanceof InteractionRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 286762830;
    }

    public String toString() {
        return "InteractionRouter";
    }
}
