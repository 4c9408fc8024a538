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
 * This route also implements RequiresLogin. It holds no state, so the one shared INSTANCE serves
 * every navigation.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class CardRedeemRouter implements NavRouter, RequiresLogin {
    public static final CardRedeemRouter INSTANCE = new CardRedeemRouter();
    /**
     * Built on the first serializer() call. A racing thread may build a spare, but only the first
     * stored serializer is returned.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.CardRedeemRouter", INSTANCE, new Annotation[0]);
    });

    private CardRedeemRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    /**
     * Delegates to the RequiresLogin default, so this route supplies no text of its own.
     */
    public String getLoginMessage() {
        return RequiresLogin.super.getLoginMessage();
    }

    public final KSerializer<CardRedeemRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CardRedeemRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 1384344962;
    }

    public String toString() {
        return "CardRedeemRouter";
    }
}
