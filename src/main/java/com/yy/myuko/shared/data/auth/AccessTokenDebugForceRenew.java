/*
 * Decides whether a debug-only forced token renewal should run, allowing at most one every 30
 * seconds while enabled. The enabled flag is computed lazily once, and computeEnabled returns
 * false.
 */
package com.yy.myuko.shared.data.auth;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;

@StabilityInferred(parameters = 0)
public final class AccessTokenDebugForceRenew {

    public static final AccessTokenDebugForceRenew INSTANCE = new AccessTokenDebugForceRenew();

    private AccessTokenDebugForceRenew() {
    }

    /**
     * Evaluated on the first getEnabled call and cached after that.
     */
    private static final Lazy enabledDelegate = LazyKt.lazy(() -> computeEnabled());

    public final boolean getEnabled() {
        return ((Boolean) AccessTokenDebugForceRenew.enabledDelegate.getValue()).booleanValue();
    }

    public final boolean shouldForce(final boolean debugEnabled, final Long lastForcedAt, final long now) {
        // Example: last forced at 10000, now 39999 gives false and now 40000 gives true. With no
        // earlier force, the result is true.
        return debugEnabled && (lastForcedAt == null || now - lastForcedAt.longValue() >= 30000L);
    }

    private static final boolean computeEnabled() {
        return false;
    }
}
