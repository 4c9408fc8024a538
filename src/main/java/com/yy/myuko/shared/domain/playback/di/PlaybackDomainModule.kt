/*
 * Registers the playback domain's use cases and helpers as Koin singletons, each built on first
 * lookup and then shared by every consumer. Required collaborators come from `get()`, with types
 * inferred from constructor parameters. Optional ones come from `getOrNull` and fall back to a
 * default, or to null. The lambdas passed to `PlayUrlResolveUseCase` and
 * `ResolvePlaySourceUseCase` capture the Koin scope and query it on each call rather than at
 * construction. A qualified `CoroutineScope` for diagnostics lives as long as the module and is
 * cancelled when Koin closes it.
 */
package com.yy.myuko.shared.domain.playback.di

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.LuaHttpSharedClientConfigRepository
import com.yy.myuko.shared.domain.playback.PlayCatalogRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.usecase.ClearSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.GetSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.LoadInitialPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.LoadPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticBootResend
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import com.yy.myuko.shared.domain.playback.usecase.RememberPlayerSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.RenewPlaybackSourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackDiagnosticUseCase
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveInitialSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.SaveSkipConfigurationUseCase
import com.yy.myuko.shared.domain.playback.usecase.SwitchQualityUseCase
import com.yy.myuko.shared.domain.playback.usecase.luaSignIdentity
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Consumers must inject the diagnostic scope with this same qualifier, because an unqualified
 * `CoroutineScope` lookup will not match that binding.
 */
val playbackDiagnosticScopeQualifier = named("playbackDiagnosticScope")

/**
 * Every `get()` below throws at first resolution if no other loaded module provides that type, so
 * the repositories must be registered wherever this module is loaded.
 */
val PlaybackDomainModule = module {
    single {
        LoadPlayerSourcesUseCase(
            get<PlayCatalogRepository>(),
            get<CachedPlayRepository>(),
            get<MediaLibraryRepository>(),
            // DownloadIdentityGuard 可能未注册,兜底 None
            getOrNull<DownloadIdentityGuard>() ?: DownloadIdentityGuard.None,
        )
    }
    single {
        // This receives the same `LoadPlayerSourcesUseCase` instance that other consumers get, so
        // both work from one loader.
        LoadInitialPlayerSourcesUseCase(
            get<LoadPlayerSourcesUseCase>(),
            get<PlayHistoryRepository>(),
            get<PlayerSelectionRepository>(),
            get<CachedPlayRepository>(),
        )
    }
    // Without a registered `DecodeCapability`, quality selection works from
    // `DecodeCapability.unlimited`. The last two arguments may be null when their types are not
    // registered.
    single {
        QualitySelectionHelper(
            get(),
            getOrNull<DecodeCapability>() ?: DecodeCapability.unlimited,
            getOrNull(),
            getOrNull(),
        )
    }
    // The config is looked up on every call, so a repository registered later, or a toggled
    // `enabled` flag, affects the next resolve without rebuilding this singleton.
    single {
        // LuaHttpSharedClientConfigRepository 可为空:未注册或 enabled=false 时视为关闭
        PlayUrlResolveUseCase(
            sharedClientEnabled = {
                val configRepository = getOrNull<LuaHttpSharedClientConfigRepository>()
                configRepository?.current()?.enabled == true
            },
        )
    }
    single { ResolveInitialSelectionUseCase(get()) }
    // signIdentity looks up both repositories and their current values on every call, so
    // the signature follows login or membership changes made after this singleton is created.
    single {
        // Lua work is handed `Dispatchers.Default`, which keeps that CPU-bound step off the IO
        // pool.
        ResolvePlaySourceUseCase(
            qualitySelectionHelper = get(),
            playUrlResolveUseCase = get(),
            playbackResolveRepository = get(),
            getLocalEpisodeCache = get(),
            cachedPlayRepository = get(),
            // 同 LoadPlayerSourcesUseCase:DownloadIdentityGuard 可能未注册,兜底 None
            identityGuard = getOrNull<DownloadIdentityGuard>() ?: DownloadIdentityGuard.None,
            luaContext = Dispatchers.Default,
            // 由当前登录态与会员态构成的签名;两个 repository 均可为空
            signIdentity = {
                val loginState = getOrNull<AuthRepository>()?.loginState?.value
                val membership = getOrNull<MembershipRepository>()?.currentMembership?.value
                luaSignIdentity(loginState, membership)
            },
        )
    }
    // 播放源续期用例:依赖 ResolvePlaySourceUseCase 与 PlaybackResolveRepository
    single {
        RenewPlaybackSourceUseCase(
            resolvePlaySourceUseCase = get(),
            playbackResolveRepository = get(),
        )
    }
    // Each of the following `get()` calls resolves the type its constructor declares at that
    // position.
    single { SwitchQualityUseCase(get()) }
    single { ReportPlaybackProgressUseCase(get(), get()) }
    single { ReportPlaybackDiagnosticUseCase(get()) }
    single { PlaybackDiagnosticBootResend(get()) }
    // Takes no dependencies, so one store is kept for the process and shared by every injector.
    single { PlaybackDiagnosticSessionStore() }
    // 诊断用单例 scope:SupervisorJob 防单个子任务失败取消整个 scope,运行在 Dispatchers.IO;
    // 关闭时 cancel
    single(playbackDiagnosticScopeQualifier) {
        // Jobs launched here are not tied to any caller's lifecycle and keep running until the
        // scope is cancelled on close.
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    } onClose { scoped -> scoped?.cancel() }
    // Both arguments resolve by constructor type, like the other `get()` calls in this module.
    single { ResolveContinueWatchingUseCase(get(), get()) }
    single { RememberPlayerSelectionUseCase(get()) }
    // 片头/片尾记忆 use case
    single { GetSkipConfigurationUseCase(get()) }
    // Save and clear are separate singletons, yet they share whatever repository instance `get()`
    // supplies to the getter above.
    single { SaveSkipConfigurationUseCase(get()) }
    single { ClearSkipConfigurationUseCase(get()) }
}
