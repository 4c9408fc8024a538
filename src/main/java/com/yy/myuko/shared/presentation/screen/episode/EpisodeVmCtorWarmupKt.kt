/*
 * Provides the warmup logger, a monotonic millisecond clock for the constructor segment timer, and
 * the default warm step. That step resolves the listed singletons through Koin, preloads the
 * constructor classes, and times both steps for one log line.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerDefaultQualityRepository
import com.yy.myuko.shared.presentation.screen.episode.danmaku.engine.DanmakuEngineRemoteConfigRepository
import org.koin.mp.KoinPlatform
import com.yy.myuko.shared.presentation.screen.episode.EpisodeVmCtorClassPreload_jvmKt.preloadEpisodeViewModelCtorClasses
import kotlin.reflect.KClass
import kotlin.time.TimeSource

internal val vmCtorWarmupLog = logger("EpisodeVmCtorWarmup")

/** warm 要通过 Koin 解析的单例。 */
private val episodeVmCtorSingletons: List<KClass<*>> = listOf(
    PlayerDefaultQualityRepository::class,
    AutoQualityConfigRepository::class,
    DanmakuEngineRemoteConfigRepository::class,
    ObserveLoginStateUseCase::class,
    ObserveMembershipEntitlementChangesUseCase::class,
)

/**
 * Each call fixes its own origin, so the returned function counts milliseconds from that call, and
 * a timer built with it starts near zero.
 */
internal fun defaultCtorClock(): () -> Long {
    val origin = TimeSource.Monotonic.markNow()
    return { origin.elapsedNow().inWholeMilliseconds }
}

/**
 * 默认 warm：先经 Koin 解析 [episodeVmCtorSingletons]，再预加载 EpisodeViewModel 构造用到的类，
 * 最后打一行 `event=vm_ctor_class_preload` 统计。任何一步失败都只影响统计，不会抛出。
 */
internal fun warmNow() {
    val singletonStart = TimeSource.Monotonic.markNow()
    val koin = runCatching { KoinPlatform.getKoin() }.getOrNull()
    // Without Koin the count is 0. Otherwise it counts the lookups that neither threw nor returned
    // null, so with all five resolved the log shows singletons=5.
    val resolved = if (koin == null) 0 else episodeVmCtorSingletons.count { kc ->
        runCatching { koin.getOrNull<Any>(kc) }.getOrNull() != null
    }
    // This time also includes fetching the Koin instance.
    val singletonCostMs = singletonStart.elapsedNow().inWholeMilliseconds

    val preloadStart = TimeSource.Monotonic.markNow()
    // If the preload throws, preload is null and the log prints null for loaded, tried, failed and
    // sig.
    val preload = runCatching { preloadEpisodeViewModelCtorClasses() }.getOrNull()
    vmCtorWarmupLog.i {
        "event=vm_ctor_class_preload loaded=${preload?.loadedCount} tried=${preload?.requestedCount} failed=${preload?.failedCount} " +
            "sig=${preload?.signature} classMs=${preloadStart.elapsedNow().inWholeMilliseconds} " +
            "singletons=$resolved singletonMs=$singletonCostMs"
    }
}
