package com.yy.myuko.shared.data.cache;

import com.yy.myuko.shared.data.auth.AuthSessionManager;
import com.yy.myuko.shared.domain.auth.model.LoginState;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.StateFlow;

public final class RawResponseCacheKt {

    /**
     * Reads the login state on every call. Yields null when there is no manager, flow or state
     * value, unlike the "guest" fallback for account keys.
     */
    public static final Function0<String> rawCacheOwnerKeyProvider(final AuthSessionManager authSessionManager) {
        return () -> rawCacheOwnerKeyProvider$lambda$0(authSessionManager);
    }

    private static final String rawCacheOwnerKeyProvider$lambda$0(final AuthSessionManager manager) {
        if (manager != null) {
            final StateFlow loginState = manager.getLoginState();
            if (loginState != null) {
                final Object value = loginState.getValue();
                if (value != null) {
                    return RawResponseCache.Companion.ownerKeyOf((LoginState) value);
                }
            }
        }
        return null;
    }
}
