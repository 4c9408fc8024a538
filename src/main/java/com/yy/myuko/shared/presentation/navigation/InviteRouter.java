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
 * A shared route object with no fields and no login requirement.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class InviteRouter implements NavRouter {
    public static final InviteRouter INSTANCE = new InviteRouter();
    /**
     * A race on first use may build extra serializers, but all callers get the first one stored.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.InviteRouter", INSTANCE, new Annotation[0]);
    });

    private InviteRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<InviteRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Checks the type only, which pairs with the constant hashCode.
        if (!(other instanceof InviteRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return -1543646081;
    }

    public String toString() {
        return "InviteRouter";
    }
}
