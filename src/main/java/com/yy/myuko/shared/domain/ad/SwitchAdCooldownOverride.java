/*
 * Singleton exposing an optional switch-ad cooldown in milliseconds. The value is computed lazily
 * once, and since its initializer returns null, getCurrentMs always yields null.
 */
package com.yy.myuko.shared.domain.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

@StabilityInferred(parameters = 0)
public final class SwitchAdCooldownOverride {
    public static final SwitchAdCooldownOverride INSTANCE = new SwitchAdCooldownOverride();

    private static final Lazy currentMsLazy = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            return null;
        }
    });

    private SwitchAdCooldownOverride() {}

    public final Long getCurrentMs() {
        return (Long) currentMsLazy.getValue();
    }
}
