/*
 * Singleton that reports whether local render-proof mode is forced, through a lazily computed
 * flag.
 */
package com.yy.myuko.shared.presentation.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

@StabilityInferred(parameters = 0)
public final class RenderProofLocalGate {
    public static final RenderProofLocalGate INSTANCE = new RenderProofLocalGate();

    private RenderProofLocalGate() {}

    private static final Lazy forcedLazy = LazyKt.lazy(
        () -> false
    );

    /** 是否进入本地渲染证明模式。 */
    public final boolean getForced() {
        // Unboxes the cached value, which the supplier always sets to false.
        return (Boolean) forcedLazy.getValue();
    }
}
