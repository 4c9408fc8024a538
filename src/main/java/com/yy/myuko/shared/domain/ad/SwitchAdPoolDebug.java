package com.yy.myuko.shared.domain.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

@StabilityInferred(parameters = 0)
public final class SwitchAdPoolDebug {
    public static final SwitchAdPoolDebug INSTANCE = new SwitchAdPoolDebug();

    private static final Lazy maxAgeOverrideMsLazy = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            return null;
        }
    });

    private SwitchAdPoolDebug() {}

    /**
     * Always returns the shared none flags, whatever the process state.
     */
    public final SwitchAdPoolDebugFlags current() {
        return SwitchAdPoolDebugFlags.Companion.getNone();
    }
}
