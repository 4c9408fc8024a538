package com.yy.myuko.feature.dynamiclayout.event;

import androidx.compose.runtime.internal.StabilityInferred;

import java.lang.annotation.Annotation;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.ObjectSerializer;

/**
 * 点击事件。
 */
@Serializable
@StabilityInferred(
        parameters = 1
)
public final class ClickEvent implements ComponentEvent {

    public static final ClickEvent INSTANCE;

    private static final Lazy<KSerializer<Object>> cachedSerializerDelegate;

    private static final KSerializer createSerializer() {
        // Decoding with this serializer always yields INSTANCE. The serial name is this literal
        // string, not the class name.
        return new ObjectSerializer("com.yy.myuko.feature.dynamiclayout.event.ClickEvent", INSTANCE, new Annotation[0]);
    }

    private final KSerializer _get_cachedSerializer() {
        return cachedSerializerDelegate.getValue();
    }

    public final KSerializer<ClickEvent> serializer() {
        return this._get_cachedSerializer();
    }

    public boolean equals(Object other) {
        // Every ClickEvent is equal, matching the constant hashCode.
        return this == other ? true : other instanceof ClickEvent;
    }

    public int hashCode() {
        return 1301742149;
    }

    public String toString() {
        return "ClickEvent";
    }

    private ClickEvent() {
    }

    static {
        // INSTANCE is assigned before the lazy serializer is created, because createSerializer
        // reads it. PUBLICATION lets racing first calls each build one, but all callers see the
        // same published value.
        ClickEvent instance = new ClickEvent();
        INSTANCE = instance;
        Function0 initializer = () -> createSerializer();
        cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, initializer);
    }
}
