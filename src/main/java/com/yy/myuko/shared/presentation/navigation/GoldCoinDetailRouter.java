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
 * A login-gated route with no fields. The constructor is private, so this code creates only
 * INSTANCE.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class GoldCoinDetailRouter implements NavRouter, RequiresLogin {
    public static final GoldCoinDetailRouter INSTANCE = new GoldCoinDetailRouter();
    /**
     * Created on the first serializer() call and reused afterwards. If first calls race, only one
     * result is kept.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.GoldCoinDetailRouter", INSTANCE, new Annotation[0]);
    });

    private GoldCoinDetailRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    /**
     * Falls back to the RequiresLogin default message.
     */
    public String getLoginMessage() {
        return RequiresLogin.super.getLoginMessage();
    }

    public final KSerializer<GoldCoinDetailRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GoldCoinDetailRouter)) {
            return false;
        }
        return true;
    }

    /**
     * The same value for every instance, as equals requires.
     */
    public int hashCode() {
        return -999800712;
    }

    public String toString() {
        return "GoldCoinDetailRouter";
    }
}
