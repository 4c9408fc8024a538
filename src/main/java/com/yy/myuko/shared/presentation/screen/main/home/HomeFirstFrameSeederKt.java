package com.yy.myuko.shared.presentation.screen.main.home;

import com.yy.myuko.shared.data.account.AccountOwnerKey;
import com.yy.myuko.shared.domain.auth.AuthRepository;
import com.yy.myuko.shared.domain.auth.model.LoginState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.flow.StateFlow;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatform;

public final class HomeFirstFrameSeederKt {
    /**
     * 当前登录态对应的账号 owner key；Koin 未启动、未绑定 AuthRepository 或读取失败时返回 null。
     */
    static final Function0<String> koinHomeOwner = () -> {
        // Any Throwable from the Koin lookup or the key derivation becomes null, so callers never
        // see an exception.
        try {
            Koin koin = KoinPlatform.INSTANCE.getKoinOrNull();
            AuthRepository authRepository;
            StateFlow<LoginState> loginState;
            LoginState value;
            String userKey;
            // Looks only in the root scope. getOrNull yields null instead of throwing when
            // AuthRepository is not bound, and every null along the chain short-circuits to a null
            // key.
            if (koin != null && (authRepository = (AuthRepository) koin.getScopeRegistry().getRootScope()
                    .getOrNull(Reflection.getOrCreateKotlinClass(AuthRepository.class), null, null)) != null
                    && (loginState = authRepository.getLoginState()) != null && (value = loginState.getValue()) != null) {
                // Takes a snapshot of the current login state. Later login changes do not reach
                // this result.
                userKey = AccountOwnerKey.INSTANCE.of(value);
            } else {
                userKey = null;
            }
            return userKey;
        } catch (Throwable throwable) {
            return null;
        }
    };
}
