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
 * A stateless route reached without login, backed by a single INSTANCE.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class HistoryRouter implements NavRouter {
    public static final HistoryRouter INSTANCE = new HistoryRouter();
    /**
     * The lambda reads INSTANCE only when it first runs, after static initialization has assigned
     * it.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.HistoryRouter", INSTANCE, new Annotation[0]);
    });

    private HistoryRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<HistoryRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any HistoryRouter equals any other, so the fixed hash code stays valid.
        if (!(other instanceof HistoryRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return -979962416;
    }

    public String toString() {
        return "HistoryRouter";
    }
}
