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
 * A login-gated route with no fields. The private constructor keeps INSTANCE the only value
 * created here.
 */
@Serializable
@StabilityInferred(parameters = 1)
public final class DeviceManageRouter implements NavRouter, RequiresLogin {
    public static final DeviceManageRouter INSTANCE = new DeviceManageRouter();
    /**
     * The serial name is literal text, so moving or renaming the class leaves it unchanged.
     * Editing it changes the encoded route.
     */
    private static final Lazy<KSerializer<Object>> $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
        return new ObjectSerializer("com.yy.myuko.shared.presentation.navigation.DeviceManageRouter", INSTANCE, new Annotation[0]);
    });

    private DeviceManageRouter() {
    }

    private final KSerializer get$cachedSerializer() {
        return $cachedSerializer$delegate.getValue();
    }

    /**
     * Returns the RequiresLogin default rather than a message specific to this route.
     */
    public String getLoginMessage() {
        return RequiresLogin.super.getLoginMessage();
    }

    public final KSerializer<DeviceManageRouter> serializer() {
        return get$cachedSerializer();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The type check alone decides equality, which matches the fixed hashCode.
        if (!(other instanceof DeviceManageRouter)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return -449109615;
    }

    public String toString() {
        return "DeviceManageRouter";
    }
}
