/*
 * Holds the login session stored in AuthSettings: it derives loginState, provides bearer tokens
 * and renews them through an attached SessionTokenRefresher. Renewals are serialized by renewLock,
 * and a caller that waited does not refresh again if the token changed meanwhile. Without an
 * attached refresher every renewal returns false. invalidateSession logs out and publishes a
 * replayed SessionInvalidation that stays until acknowledge clears it. Each login raises a
 * generation counter carried in LoggedIn.
 */
package com.yy.myuko.shared.data.auth

import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import com.yy.myuko.shared.domain.auth.AuthSessionEventRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.SessionInvalidation
import com.yy.myuko.shared.domain.auth.model.SessionInvalidationReason
import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicLong

/**
 * 登录会话：由 [AuthSettings] 里保存的 userId 与 access token 得出 [loginState]，给请求提供 bearer
 * token，并在 token 临近过期或遇到 401 时经挂上的 [SessionTokenRefresher] 续期（同一时刻只续一次）。
 */
class AuthSessionManager(
    private val authSettings: AuthSettings,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : RdicSessionAuthority, AuthSessionEventRepository, AccessTokenRenewer {
    private val log = logger("AuthSession")
    // A session already stored at startup becomes LoggedIn with generation 0.
    private val _loginState = MutableStateFlow(stateFromSettings(0L))
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    // With no collector the notice is dropped. With a collector, tryEmit never suspends because of
    // the one-slot buffer.
    private val _refreshNetworkFailureNotices = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** 续期因网络失败时发出一次，供界面提示。 */
    val refreshNetworkFailureNotices: SharedFlow<Unit> = _refreshNetworkFailureNotices.asSharedFlow()

    // The last invalidation stays replayed until the UI acknowledges it.
    private val _sessionInvalidations = MutableSharedFlow<SessionInvalidation>(replay = 1, extraBufferCapacity = 1)
    override val sessionInvalidations: SharedFlow<SessionInvalidation> = _sessionInvalidations.asSharedFlow()
    // Ids start at 1, so two invalidations with the same reason and message still differ and
    // acknowledge clears only the one given.
    private val invalidationIds = AtomicLong()

    private val renewLock = Mutex()
    // Separate from renewLock, so config sync never blocks a token renewal.
    private val configSyncLock = Mutex()

    @Volatile
    private var tokenRefresher: SessionTokenRefresher? = null

    // Time of the last debug-forced renewal, handed to shouldForce.
    @Volatile
    private var lastForcedAt: Long? = null

    // Replaces any earlier refresher.
    fun attachTokenRefresher(refresher: SessionTokenRefresher) {
        tokenRefresher = refresher
    }

    /** 当前的 access/refresh token；没有 access token 时为 null。 */
    fun readBearerTokens(): BearerTokens? {
        // A blank access token counts as none.
        val access = authSettings.readAccessToken()?.takeIf { it.isNotBlank() } ?: return null
        // A missing refresh token becomes an empty string.
        return BearerTokens(access, authSettings.readRefreshToken().orEmpty())
    }

    fun readRefreshToken(): String? = authSettings.readRefreshToken()

    /** 配置同步与账号切换互斥。 */
    suspend fun <T> withConfigSyncLock(block: suspend () -> T): T = configSyncLock.withLock { block() }

    /** 登录成功后保存会话并进入已登录态。 */
    fun onLoggedIn(userId: String, accessToken: String, refreshToken: String?, expireTime: Long?, refreshExpireTime: Long?) {
        // State is re-read from settings after saving. Example: LoggedIn with generation 3 becomes
        // generation 4, and LoggedOut becomes generation 1.
        authSettings.saveUserId(userId)
        authSettings.saveTokens(accessToken, refreshToken, expireTime, refreshExpireTime)
        _loginState.value = stateFromSettings(nextGeneration())
    }

    /** 退出登录：清除会话并进入未登录态。 */
    fun onLoggedOut() {
        authSettings.clearToken()
        // Set directly instead of re-read, so logout does not depend on what clearToken leaves
        // behind.
        _loginState.value = LoginState.LoggedOut
    }

    /** 续期拿到的新 token 落盘；写入失败时返回 false（保留旧 token）。 */
    fun onTokensRefreshed(accessToken: String, refreshToken: String?, expireTime: Long?, refreshExpireTime: Long?): Boolean =
        authSettings.commitTokens(accessToken, refreshToken, expireTime, refreshExpireTime)

    /** 会话被拒（续期被拒或服务端拒绝）：清除会话、进入未登录态并发出失效事件。 */
    fun invalidateSession(reason: SessionInvalidationReason, message: String? = null) {
        // Only a logged-in session emits, so repeated rejections after logout add no events.
        if (_loginState.value !is LoginState.LoggedIn) return
        log.w { "session invalidated reason=$reason" }
        onLoggedOut()
        _sessionInvalidations.tryEmit(SessionInvalidation(invalidationIds.incrementAndGet(), reason, message))
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override fun acknowledge(invalidation: SessionInvalidation) {
        // A newer invalidation replayed in the meantime is kept.
        if (_sessionInvalidations.replayCache.lastOrNull() == invalidation) _sessionInvalidations.resetReplayCache()
    }

    // False means either no token, not yet expiring, or a failed renewal.
    override suspend fun renewIfExpiring(): Boolean {
        if (readBearerTokens() == null || !isExpiring(nowMillis())) return false
        return renew("expiring")
    }

    override suspend fun renewNow(): Boolean = readBearerTokens() != null && renew("now")

    /**
     * 使用前续期：access token 离过期不足一分钟（或调试强制续期到点）时续一次。返回 token 是否可用。
     */
    suspend fun renewBeforeUse(reason: String, caller: String): Boolean {
        // Unlike renewIfExpiring, true here means the token is usable, including when no renewal
        // was needed.
        if (readBearerTokens() == null) return false
        val now = nowMillis()
        val force = AccessTokenDebugForceRenew.INSTANCE.shouldForce(AccessTokenDebugForceRenew.INSTANCE.enabled, lastForcedAt, now)
        if (!force && !isExpiring(now)) return true
        // Recorded before renewing, whatever the outcome.
        if (force) lastForcedAt = now
        log.i { "renew before use reason=$reason caller=$caller" }
        return renew(reason)
    }

    override suspend fun authorization(): String? = readBearerTokens()?.accessToken?.let { "Bearer $it" }

    override suspend fun renewAfterUnauthorized(): Boolean = renew("unauthorized")

    private suspend fun renew(reason: String): Boolean {
        val refresher = tokenRefresher ?: return false
        // Read before taking the lock. Example: two callers both read token A; the first renews to
        // B, and the second then sees B, not A, and returns true without calling the refresher.
        val before = authSettings.readAccessToken()
        return renewLock.withLock {
            // Another caller renewed while this one waited: its token is used as is.
            if (authSettings.readAccessToken() != before) return@withLock true
            // An exception is logged and emits a network notice. A null result also returns false,
            // but silently.
            val renewed = runCatching { refresher.refresh(reason) }
                .onFailure { e ->
                    log.w { "renew failed reason=$reason error=${e::class.simpleName}" }
                    _refreshNetworkFailureNotices.tryEmit(Unit)
                }
                .getOrNull()
            renewed != null
        }
    }

    private fun isExpiring(now: Long): Boolean {
        val expireAt = authSettings.readExpireTime()
            ?.let { AccessTokenDebugTtl.INSTANCE.effectiveExpireAtMs(it, AccessTokenDebugTtl.INSTANCE.currentTtlMs) }
        // No stored expire time means never expiring. Example: an effective expiry of 1_000_000
        // counts as expiring from 940_000.
        return expireAt != null && now >= expireAt - RENEW_AHEAD_MS
    }

    private fun nextGeneration(): Long = ((_loginState.value as? LoginState.LoggedIn)?.sessionGeneration ?: 0L) + 1

    private fun stateFromSettings(generation: Long): LoginState {
        val userId = authSettings.readUserId()
        val token = authSettings.readAccessToken()
        // Both a non-blank userId and a non-blank access token are required.
        return if (userId.isNullOrBlank() || token.isNullOrBlank()) LoginState.LoggedOut else LoginState.LoggedIn(userId, generation)
    }

    private companion object {
        const val RENEW_AHEAD_MS = 60_000L
    }
}
