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
 * A route with no arguments and no login gate, unlike the routes that implement RequiresLogin.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class FeedbackListRouter implements NavRouter {
    public static final FeedbackListRouter INSTANCE = new FeedbackListRouter();
    /**
     * Concurrent first calls may each construct a serializer, yet all of them receive the same
     * stored one.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.FeedbackListRouter", INSTANCE, new Annotation[0]);
    });

    private FeedbackListRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<FeedbackListRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equal to any FeedbackListRouter, not only to INSTANCE.
        if (!(other instanceof FeedbackListRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return -1189254663;
    }

    public String toString() {
        return "FeedbackListRouter";
    }
}
