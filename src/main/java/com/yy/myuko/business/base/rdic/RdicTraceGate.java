/*
 * Reports tracing as enabled only when the current profile passes isRdicTraceProfile and the
 * switch is on. Both inputs are read through static function fields on each call.
 */
package com.yy.myuko.business.base.rdic;

import com.yy.myuko.core.platform.MyukoBuildConfig;
import com.yy.myuko.core.platform.MyukoProfile;

import kotlin.jvm.functions.Function0;

public final class RdicTraceGate {
    public static final RdicTraceGate INSTANCE = new RdicTraceGate();
    /**
     * Held as a function, so the build config profile is read again each time getEnvAllowed runs.
     */
    private static Function0<? extends MyukoProfile> profileProvider = () -> defaultProfile();
    private static Function0<Boolean> switchProvider = () -> defaultSwitch();

    private RdicTraceGate() {
    }

    private static final MyukoProfile defaultProfile() {
        return MyukoBuildConfig.Companion.getProfile();
    }

    private static final boolean defaultSwitch() {
        return RdicTraceSwitch.INSTANCE.on();
    }

    public final boolean getEnvAllowed() {
        return RdicApiSupportKt.isRdicTraceProfile((MyukoProfile)profileProvider.invoke());
    }

    /**
     * The switch provider is not invoked at all when the profile check fails.
     */
    public final boolean getEnabled() {
        if (this.getEnvAllowed()) {
            boolean switchOn = switchProvider.invoke().booleanValue();
            if (switchOn) {
                return true;
            }
        }

        return false;
    }

}
