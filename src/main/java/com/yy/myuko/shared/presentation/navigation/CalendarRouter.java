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
 * A route with no arguments. Only INSTANCE is built here, because the constructor is private.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class CalendarRouter implements NavRouter {
    public static final CalendarRouter INSTANCE = new CalendarRouter();
    /**
     * The lambda reads INSTANCE only on the first getValue, after static setup, so it never
     * captures null.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.CalendarRouter", INSTANCE, new Annotation[0]);
    });

    private CalendarRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<CalendarRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Every CalendarRouter compares equal, which keeps the constant hash consistent.
        if (!(other instanceof CalendarRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return -1100225100;
    }

    public String toString() {
        return "CalendarRouter";
    }
}
