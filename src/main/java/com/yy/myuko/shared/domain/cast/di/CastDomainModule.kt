/*
 * Registers Koin singletons for the platform-independent cast subsystem. The queue media resolver
 * wraps the play-source and continue-watching use cases in lambdas. The playback session takes
 * required bindings through get and optional ones through getOrNull. Missing optional bindings
 * fall back to null, the no-op resume store, or a constant false, so the session still builds
 * without them. When the definition is closed, the session's close is called.
 */
package com.yy.myuko.shared.domain.cast.di

import com.yy.myuko.api.interceptor.SilentApi
import com.yy.myuko.api.interceptor.SilentScope
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.domain.cast.CastDeviceMemory
import com.yy.myuko.shared.domain.cast.CastDiagSwitch
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastResumeStore
import com.yy.myuko.shared.domain.cast.NoCastResumeStore
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.domain.cast.usecase.ResolveCastQueueMediaUseCase
import com.yy.myuko.shared.domain.cast.usecase.episodeKey
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import kotlinx.coroutines.withContext
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Cast 平台无关子系统的 DI 注册。
 */
val CastDomainModule: Module = module {
    // Both use cases are fetched once, when the singleton is created, and the lambdas capture
    // them. Null credentials pass a null token and signature to invokeForCast.
    single<CastQueueMediaResolver> {
        val playSource = get<ResolvePlaySourceUseCase>()
        val continueWatching = get<ResolveContinueWatchingUseCase>()
        ResolveCastQueueMediaUseCase(
            playSource = { queue, credentials ->
                playSource.invokeForCast(
                    queue.playCatalog,
                    queue.episodeKey(),
                    queue.quality,
                    true,
                    credentials?.token,
                    credentials?.signature,
                    false,
                )
            },
            continueWatching = { key -> continueWatching(key) },
        )
    }

    single {
        // A blank device id is passed as null. shouldSkipDevice accepts every device.
        // sameEpisodeReexchangeFree reads repository.current() on each call rather than once at
        // construction.
        CastPlaybackSession(
            controller = get(),
            playResolver = get(),
            eventReporter = get(),
            entitlementRepo = get(),
            authRepository = get(),
            deviceId = getOrNull<DeviceProvider>()?.deviceId?.takeIf { it.isNotBlank() },
            castDiagSwitch = getOrNull<CastDiagSwitch>(),
            resumeStore = getOrNull<CastResumeStore>() ?: NoCastResumeStore,
            shouldSkipDevice = { _: DeviceInfo -> false },
            // DI 缺 ReportPlaybackProgressUseCase 时为 null。
            savePlayHistory = getOrNull<ReportPlaybackProgressUseCase>()?.let { uc ->
                // 进度上报走静默 API，不向用户暴露错误。
                val recorder: suspend (SavePlayHistoryInput) -> Unit = { input ->
                    withContext(SilentApi(setOf(SilentScope.All))) { uc(input) }
                }
                // The explicit suspend function type on recorder is needed because withContext can
                // only be called inside a suspend lambda.
                recorder
            },
            // 自动秒播跨集 re-exchange 自费开关（取自 AutoQualityConfigRepository），缺省为 false。
            sameEpisodeReexchangeFree = getOrNull<AutoQualityConfigRepository>()?.let { repository ->
                { repository.current().sameEpisodeReexchangeFree }
            } ?: { false },
            memory = getOrNull<CastDeviceMemory>(),
        )
    } onClose { it?.close() }
}
