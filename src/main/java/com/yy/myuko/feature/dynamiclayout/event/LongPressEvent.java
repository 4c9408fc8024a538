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
 * 长按事件。
 */
@Serializable
@StabilityInferred(
        parameters = 1
)
public final class LongPressEvent implements ComponentEvent {

    public static final LongPressEvent INSTANCE;

    private static final Lazy<KSerializer<Object>> cachedSerializerDelegate;

    private static final KSerializer createSerializer() {
        // Decoding with this serializer always yields INSTANCE. The serial name is this literal
        // string, not the class name.
        return new ObjectSerializer("com.yy.myuko.feature.dynamiclayout.event.LongPressEvent", INSTANCE, new Annotation[0]);
    }

    private final KSerializer _get_cachedSerializer() {
        return cachedSerializerDelegate.getValue();
    }

    public final KSerializer<LongPressEvent> serializer() {
        return this._get_cachedSerializer();
    }

    public boolean equals(Object other) {
        // Every LongPressEvent is equal, matching the constant hashCode.
        return this == other ? true : other instanceof LongPressEvent;
    }

    public int hashCode() {
        return 1367832198;
    }

    public String toString() {
        return "LongPressEvent";
    }

    private LongPressEvent() {
    }

    static {
        // INSTANCE is assigned before the lazy serializer is created, because createSerializer
        // reads it. PUBLICATION lets racing first calls each build one, but all callers see the
        // same published value.
        LongPressEvent instance = new LongPressEvent();
        INSTANCE = instance;
        Function0 initializer = () -> createSerializer();
        cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, initializer);
    }
}
