package com.yy.myuko.shared.data.account;

import com.yy.myuko.shared.data.auth.AuthSessionManager;
import com.yy.myuko.shared.domain.auth.model.LoginState;

import kotlin.jvm.functions.Function0;

public final class AccountScopedCacheRegistryKt {

    /**
     * With no session manager, every call yields "guest". Otherwise the login state is read on
     * each call, so the key follows login and logout.
     */
    public static final Function0<String> accountOwnerKeyProvider(final AuthSessionManager authSessionManager) {
        if (authSessionManager == null) {
            return () -> accountOwnerKeyProvider$lambda$0();
        }
        return () -> accountOwnerKeyProvider$lambda$1(authSessionManager);
    }

    private static final String accountOwnerKeyProvider$lambda$0() {
        return "guest";
    }

    private static final String accountOwnerKeyProvider$lambda$1(final AuthSessionManager manager) {
        return AccountOwnerKey.INSTANCE.of((LoginState) manager.getLoginState().getValue());
    }

    /**
     * Returns null for a missing manager or for any state other than LoggedIn.
     */
    public static final Function0<String> accountUserIdProvider(final AuthSessionManager authSessionManager) {
        if (authSessionManager == null) {
            return () -> accountUserIdProvider$lambda$2();
        }
        return () -> accountUserIdProvider$lambda$3(authSessionManager);
    }

    private static final String accountUserIdProvider$lambda$2() {
        return null;
    }

    private static final String accountUserIdProvider$lambda$3(final AuthSessionManager manager) {
        final Object value = manager.getLoginState().getValue();
        // Other login states map to null rather than failing the cast.
        final LoginState.LoggedIn loggedIn = (value instanceof LoginState.LoggedIn) ? (LoginState.LoggedIn) value : null;
        return loggedIn != null ? loggedIn.getUserId() : null;
    }
}
