/*
 * Looks up, through the global Koin container, the disk cache used for detail-page recommendations
 * and a cache owner key derived from the current login state. Both lookups are defensive: a
 * container that is not started, a missing binding or any thrown error yields null instead of an
 * exception.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import com.yy.myuko.shared.data.account.AccountOwnerKey;
import com.yy.myuko.shared.data.cache.RawResponseCache;
import com.yy.myuko.shared.domain.auth.AuthRepository;
import com.yy.myuko.shared.domain.auth.model.LoginState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.flow.StateFlow;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.mp.KoinPlatform;

/**
 * 从 DI 解析详情页推荐的 disk 缓存及其账号 owner；Koin 未启动或解析失败时返回 null。
 */
public final class DetailRecommendationsSnapshotsKt {
    /**
     * Resolves lazily: each invoke re-runs the whole lookup, so the key follows the login state at
     * call time rather than at class load.
     */
    static final Function0<String> detailRecsOwner = () -> {
        return resolveDetailRecsOwner();
    };

    static final RawResponseCache defaultRecsDisk() {
        try {
            Koin koin = KoinPlatform.INSTANCE.getKoinOrNull();
            if (koin == null) {
                return null;
            }
            // The name picks this one RawResponseCache binding; an unnamed or differently named
            // cache in the root scope is not returned.
            StringQualifier qualifier = QualifierKt.named("rawCacheDetailRecs");
            return (RawResponseCache) koin.getScopeRegistry().getRootScope()
                    .getOrNull(Reflection.getOrCreateKotlinClass(RawResponseCache.class), qualifier, null);
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as a failing cast or a class-loading
            // error, so callers only ever get a cache or null.
            return null;
        }
    }

    /** 当前登录状态对应的缓存 owner key；无法解析时返回 null。 */
    private static final String resolveDetailRecsOwner() {
        try {
            Koin koin = KoinPlatform.INSTANCE.getKoinOrNull();
            if (koin == null) {
                return null;
            }
            AuthRepository authRepository = (AuthRepository) koin.getScopeRegistry().getRootScope()
                    .getOrNull(Reflection.getOrCreateKotlinClass(AuthRepository.class), null, null);
            // Each link of the chain (repository, login flow, current value) may be absent, and
            // the first missing one ends the lookup with null.
            if (authRepository == null) {
                return null;
            }
            StateFlow<LoginState> loginState = authRepository.getLoginState();
            if (loginState == null) {
                return null;
            }
            // The flow's current value is read once, so the key is a snapshot and does not follow
            // later login changes.
            LoginState value = loginState.getValue();
            if (value == null) {
                return null;
            }
            return AccountOwnerKey.INSTANCE.of(value);
        } catch (Throwable e) {
            return null;
        }
    }
}
