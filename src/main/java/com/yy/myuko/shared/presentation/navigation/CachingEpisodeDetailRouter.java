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
 * A route with no state. The constructor is private, so this code creates only INSTANCE.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class CachingEpisodeDetailRouter implements NavRouter {
    public static final CachingEpisodeDetailRouter INSTANCE = new CachingEpisodeDetailRouter();
    /**
     * Under PUBLICATION, threads that race on the first call may each build a serializer, but
     * every caller gets the first one stored.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        // The serial name is a literal, so renaming the class does not change the encoded form.
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.CachingEpisodeDetailRouter", INSTANCE, new Annotation[0]);
    });

    private CachingEpisodeDetailRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<CachingEpisodeDetailRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality is decided by type, so a second instance still compares equal.
        if (!(other instanceof CachingEpisodeDetailRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 1327535203;
    }

    public String toString() {
        return "CachingEpisodeDetailRouter";
    }
}
