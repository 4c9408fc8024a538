/*
 * Registers the Koin singletons that wire up the auth data layer: token and credential storage,
 * the shared AuthSessionManager, token refreshing, the Ktor bearer provider, foreground renewal,
 * the repository, the Room DAO and a heartbeat token adapter. AuthSessionManager is the state that
 * most of these bindings read or renew through. The refresher must attach itself to it before any
 * 401 asks for a renewal. That is why the refresher is created at start and also resolved first by
 * the bearer provider binding. HttpClient, RdicInvoker and DeviceProvider are passed as lambdas,
 * so they are looked up when used rather than at construction.
 */
package com.yy.myuko.shared.data.auth.di

import android.content.Context

import androidx.room.RoomDatabase

import com.yy.myuko.api.heartbeat.HeartbeatAuthTokenProvider
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.component.room.getOrCreateRoomScope
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.ForegroundTokenRenew
import com.yy.myuko.shared.data.auth.KtorSessionTokenRefresher
import com.yy.myuko.shared.data.auth.performTokenRefresh
import com.yy.myuko.shared.data.auth.SessionTokenRefresher
import com.yy.myuko.shared.data.auth.api.LoginConfigApi
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthInfoDao
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.auth.local.createAuthTokenCommitter
import com.yy.myuko.shared.data.auth.local.QrLoginVersionStore
import com.yy.myuko.shared.data.auth.local.createRememberedCredentialStore
import com.yy.myuko.shared.data.core.AppDatabase
import com.yy.myuko.shared.data.report.BlockedAuthorRemoteApi
import com.yy.myuko.shared.data.report.local.BlockedAuthorSettingsStore
import com.yy.myuko.shared.domain.auth.AccessTokenRenewer
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.AuthSessionEventRepository
import com.yy.myuko.shared.domain.auth.LegacyAuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.report.BlockedAuthorRemote
import com.yy.myuko.shared.domain.report.BlockedAuthorStore

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.AuthProvider
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens

import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val AuthDataModule = module {
    single<AuthSettings> {
        // The token committer is built only when a Context is registered; otherwise AuthSettings
        // gets null.
        AuthSettings(get(), getOrNull<Context>()?.let { createAuthTokenCommitter(it) })
    }
    single<RememberedCredentialStore> {
        createRememberedCredentialStore(get<Context>(), get())
    }
    single<BlockedAuthorStore> { BlockedAuthorSettingsStore(get()) }
    // Both dependencies are optional here, so the API may receive nulls when they are not
    // registered.
    single<BlockedAuthorRemote> { BlockedAuthorRemoteApi(getOrNull(), getOrNull()) }
    single {
        // One instance serves all three interfaces, so every consumer shares the same session
        // state.
        AuthSessionManager(get())
    } binds arrayOf(AuthSessionEventRepository::class, RdicSessionAuthority::class, AccessTokenRenewer::class)
    // Created at start, so the refresher is attached to the AuthSessionManager before the first
    // semantic call's 401 asks it to renew.
    single<SessionTokenRefresher>(createdAtStart = true) {
        // The lambdas defer resolving HttpClient and RdicInvoker until the refresher uses them, so
        // building it does not need those singletons to exist yet.
        KtorSessionTokenRefresher(
            { get<HttpClient>() },
            get(),
            { getOrNull<RdicInvoker>() },
        ).also { get<AuthSessionManager>().attachTokenRefresher(it) }
    }
    single {
        // 先实例化刷新器，使其挂到 AuthSessionManager 上
        get<SessionTokenRefresher>()
        // Resolved by both its own type and AuthProvider; either lookup returns this single
        // instance.
        bearerAuthProvider(get())
    } bind AuthProvider::class
    // 前台/在线触发主动续期器。visible=AppVisibilityTracker.visible；
    //   online=DownloadNetworkMonitor.isOnline，取不到 DownloadNetworkMonitor 时为 null。
    single {
        // The visible value is read once when this is created, while the online lambda looks up
        // the monitor again on every call.
        ForegroundTokenRenew(
            visible = get<com.yy.myuko.shared.data.app.AppVisibilityTracker>().visible,
            authSessionManager = get(),
            online = {
                getKoin().scopeRegistry.rootScope
                    .getOrNull<com.yy.myuko.shared.domain.download.DownloadNetworkMonitor>()?.isOnline?.value
            },
        )
    }
    single {
        // DeviceProvider is fetched lazily and may be null when it is not registered.
        AuthRepositoryImpl(get(), get(), get(), get(), { getOrNull<DeviceProvider>() })
    } bind AuthRepository::class
    // Returns the same AuthRepositoryImpl singleton, so the legacy and current interfaces share
    // one instance.
    single<LegacyAuthRepository> { get<AuthRepositoryImpl>() }
    // AppDatabase 挂在按库名建立的 Room scope 下
    single<AuthInfoDao> {
        // The scope key is AppDatabase's qualified name; the cast throws if that scope yields a
        // different RoomDatabase.
        val database = getKoin().getOrCreateRoomScope(AppDatabase::class.qualifiedName.toString())
            .get<RoomDatabase> { parametersOf(AppDatabase::class) } as AppDatabase
        database.getAuthInfoDao()
    }
    single { UserAuthApi(getOrNull(), getOrNull()) }
    single { LoginConfigApi(get<HttpClient>()) }
    single { QrLoginVersionStore(get()) }
    // 把 auth 单例适配成 HeartbeatAuthTokenProvider。
    single<HeartbeatAuthTokenProvider> {
        val asm = get<AuthSessionManager>()
        object : HeartbeatAuthTokenProvider {
            override suspend fun bearer(): String? {
                // 发送前先按需续期，再读取当前 access token；读取失败或为空白时不带 token。
                asm.renewBeforeUse("preRequest", "device.heartbeat")
                // Worked cases: a token of "abc" yields "Bearer abc"; a blank token, a missing
                // token or a thrown read yields null.
                return runCatching { asm.readBearerTokens()?.accessToken }.getOrNull()
                    ?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            }
        }
    }
}

/**
 * Ktor calls loadTokens to attach the stored tokens, and calls refreshTokens after a 401; client
 * and oldTokens come from that refresh callback's receiver.
 */
fun bearerAuthProvider(authSessionManager: AuthSessionManager): BearerAuthProvider {
    return BearerAuthProvider(
        refreshTokens = {
            val refreshedToken = performTokenRefresh(
                client = client,
                authSessionManager = authSessionManager,
                oldRefreshToken = oldTokens?.refreshToken,
                markRefreshRequest = { it.markAsRefreshTokenRequest() },
            )
            if (refreshedToken != null) {
                // Pairs the new access token with the refresh token stored after the refresh; a
                // missing refresh token becomes an empty string.
                BearerTokens(
                    refreshedToken,
                    authSessionManager.readRefreshToken().orEmpty(),
                )
            } else {
                // Returning null tells Ktor the refresh failed, so the request is not retried with
                // new tokens.
                null
            }
        },
        loadTokens = { authSessionManager.readBearerTokens() },
        realm = null,
    )
}
