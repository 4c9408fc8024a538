/*
 * Provides a supplier that resolves the owner key of the current login from dependency injection.
 * Each invocation looks up AuthRepository in Koin's root scope, reads the current value of its
 * login state flow and maps it through AccountOwnerKey. It returns null instead of failing when
 * Koin is not started, no repository is bound, the flow or its value is null, or any step throws.
 */
package com.yy.myuko.shared.data.video.local;

import com.yy.myuko.shared.data.account.AccountOwnerKey;
import com.yy.myuko.shared.domain.auth.AuthRepository;
import com.yy.myuko.shared.domain.auth.model.LoginState;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.flow.StateFlow;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatform;

public final class DetailFirstFrameSnapshotsKt {
    /**
     * Shared supplier that reruns the lookup on every invoke, so the result follows login changes
     * and is never cached.
     */
    static final Function0<String> detailSnapshotOwner = new Function0<String>() {
        public final String invoke() {
            return DetailFirstFrameSnapshotsKt.resolveDetailSnapshotOwner();
        }
    };

    // Owner key of the current login, or null when Koin or the login state is unavailable.
    private static final String resolveDetailSnapshotOwner() {
        Object result;
        Koin koinOrNull;
        StateFlow flow;
        LoginState state;
        String ownerKey;
        try {
            Result.Companion companion = Result.Companion;
            AuthRepository authRepository = null;
            // getKoinOrNull returns null when no Koin application has been started, so the lookup
            // is skipped rather than throwing.
            koinOrNull = KoinPlatform.INSTANCE.getKoinOrNull();
            if (koinOrNull != null) {
                // getOrNull yields null when no AuthRepository definition is registered, unlike
                // get, which would throw.
                authRepository = (AuthRepository) koinOrNull.getScopeRegistry().getRootScope().getOrNull(Reflection.getOrCreateKotlinClass(AuthRepository.class), null, null);
            }
            ownerKey = null;
            if (authRepository != null) {
                flow = authRepository.getLoginState();
                if (flow != null) {
                    state = (LoginState) flow.getValue();
                    if (state != null) {
                        ownerKey = AccountOwnerKey.INSTANCE.of(state);
                    }
                }
            }
            result = Result.constructor_impl(ownerKey);
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            // Any throwable in the lookup is caught and turned into a failed Result.
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        // A failure becomes null, so callers get the same null for a thrown error as for a missing
        // repository or login state.
        return (String) (Result.isFailure_impl(result) ? null : result);
    }
}
