/*
 * Warms up the episode screen before the user opens it. A composable effect waits for a settle
 * delay, claims the shared EpisodeEntryPrewarmGate, and then runs the prewarm on the IO
 * dispatcher. The prewarm resolves a fixed list of Koin singletons, preloads classes, records how
 * long that took, and warms the view-model constructor. Failures are caught and logged, so the
 * prewarm never throws.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.player.PlayerEngineGate
import com.yy.myuko.shared.domain.ad.SwitchGateRememberDenyConfigRepository
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitchesRepository
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.QualityRelayConfigRepository
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.presentation.screen.episode.EpisodeEntryPrewarmCost
import com.yy.myuko.shared.presentation.screen.episode.EpisodeEntryPrewarmCosts
import com.yy.myuko.shared.presentation.screen.episode.EpisodeVmCtorWarmup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import kotlin.reflect.KClass
import kotlin.time.TimeSource

import org.koin.mp.KoinPlatform

internal val episodeEntryPrewarmLog = logger("EpisodeEntryPrewarm")

/** 进剧集前提前从 Koin 解析的单例。 */
private val episodeEntryPrewarmSingletons: List<KClass<*>> = listOf(
    DanmakuRepository::class,
    BlockedAuthorStore::class,
    FavoriteLocalCache::class,
    PlayerConfigRepository::class,
    QualityRelayConfigRepository::class,
    PlaybackFallbackSwitchesRepository::class,
    SwitchGateRememberDenyConfigRepository::class,
    PlaybackDiagnosticSessionStore::class,
    PlayerEngineGate::class,
)

@Composable
internal fun EpisodeEntryPrewarmEffect(enabled: Boolean) {
    // Keyed on enabled, so changing the flag cancels the running coroutine, including a pending
    // delay, and starts a new one.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        runEpisodeEntryPrewarmWhenSettled()
    }
}

/**
 * Singletons resolve first and the view-model warmup runs last. The timer wraps only the class
 * preload, and the resolved count returned by the singleton step is ignored.
 */
internal fun prewarmEpisodeEntry() {
    prewarmEpisodeEntrySingletons()
    val classBegin = TimeSource.Monotonic.markNow()
    // 预加载抛出时视为 null，日志中对应字段输出 null。
    val preloadResult = runCatching { EpisodeEntryClassPreload_jvmKt.preloadEpisodeEntryClasses() }.getOrNull()
    val classCostMs = classBegin.elapsedNow().inWholeMilliseconds
    // 登记最近一次类预加载的耗时与结果。
    preloadResult?.let {
        EpisodeEntryPrewarmCosts.setLatest(EpisodeEntryPrewarmCost(classCostMs, it.loadedCount, it.failedCount))
    }
    episodeEntryPrewarmLog.i { "event=episode_entry_class_preload loaded=${preloadResult?.loadedCount} tried=${preloadResult?.requestedCount} failed=${preloadResult?.failedCount} sig=${preloadResult?.signature} costMs=$classCostMs" }
    EpisodeVmCtorWarmup.runNow("home_prewarm")
}

/**
 * Returns the number of non-null resolutions. For example, if nine classes give seven instances,
 * one null and one exception, the result is resolved=7 and failed=1. A null counts as neither.
 */
internal fun prewarmEpisodeEntrySingletons(): Int {
    val begin = TimeSource.Monotonic.markNow()
    // When Koin cannot be obtained, the loop is skipped and the log reports resolved=0 and
    // ok=false.
    val koin = runCatching { KoinPlatform.getKoin() }.getOrNull()
    var resolved = 0
    var failed = 0
    if (koin != null) {
        episodeEntryPrewarmSingletons.forEach { kClass ->
            runCatching { resolveOrNull(koin, kClass) }
                .onSuccess { if (it != null) resolved++ }
                .onFailure {
                    failed++
                    // 解析失败只记异常类型，不中断预热。
                    episodeEntryPrewarmLog.w { "event=episode_entry_prewarm type=${kClass.simpleName} failed=${it::class.simpleName}" }
                }
        }
    }
    episodeEntryPrewarmLog.i { "event=episode_entry_prewarm ok=${resolved > 0} resolved=$resolved failed=$failed costMs=${begin.elapsedNow().inWholeMilliseconds}" }
    return resolved
}

private fun resolveOrNull(koin: org.koin.core.Koin, kClass: KClass<*>): Any? = koin.getOrNull<Any>(kClass)

/**
 * Returns true only after run has completed. By default it waits 2500 ms.
 */
internal suspend fun runEpisodeEntryPrewarmWhenSettled(
    delayMs: Long = 2500L,
    run: suspend () -> Unit = {
        withContext(Dispatchers.IO) {
            prewarmEpisodeEntry()
        }
    },
): Boolean {
    // 等待后再以 tryClaim 占位，占位失败则不执行。
    if (EpisodeEntryPrewarmGate.INSTANCE.current != 0) return false
    // If the composable leaves first, the coroutine is cancelled here, before anything is claimed.
    delay(delayMs)
    if (!EpisodeEntryPrewarmGate.INSTANCE.tryClaim()) return false
    run()
    return true
}
