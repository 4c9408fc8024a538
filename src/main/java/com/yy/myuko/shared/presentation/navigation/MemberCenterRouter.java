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
 * A route with no arguments and no RequiresLogin gate, backed by one shared INSTANCE.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class MemberCenterRouter implements NavRouter {
    public static final MemberCenterRouter INSTANCE = new MemberCenterRouter();
    /**
     * The serial name is a literal, so it stays the same if the class is renamed or moved.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.MemberCenterRouter", INSTANCE, new Annotation[0]);
    });

    private MemberCenterRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<MemberCenterRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality is by type, so the hash below is constant for every instance.
        if (!(other instanceof MemberCenterRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 860062405;
    }

    public String toString() {
        return "MemberCenterRouter";
    }
}
