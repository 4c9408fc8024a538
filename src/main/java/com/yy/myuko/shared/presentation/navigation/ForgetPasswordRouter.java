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
 * A route without login gating. One shared INSTANCE is enough, since the object carries no data.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class ForgetPasswordRouter implements NavRouter {
    public static final ForgetPasswordRouter INSTANCE = new ForgetPasswordRouter();
    /**
     * The serial name is fixed text, so it survives class renames. Changing it changes the encoded
     * output.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.ForgetPasswordRouter", INSTANCE, new Annotation[0]);
    });

    private ForgetPasswordRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    public final KSerializer<ForgetPasswordRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality is by type, and the hashCode below is constant to agree with it.
        if (!(other instanceof ForgetPasswordRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 2079987934;
    }

    public String toString() {
        return "ForgetPasswordRouter";
    }
}
