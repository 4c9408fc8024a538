package com.garlenex.player.di

import android.content.Context
import com.garlenex.player.config.SettingsManager
import com.garlenex.player.config.StrategyCache
import com.garlenex.player.engine.EngineFallbackManager
import com.garlenex.player.internal.NetworkMonitor
import com.garlenex.player.internal.abr.AbrController
import com.garlenex.player.internal.abr.SlidingWindowBandwidthMeter
import com.garlenex.player.monitor.PlaybackMetrics
import com.garlenex.player.monitor.PlaybackTracer

/**
 * The player SDK's parts for one player: network monitor, trace, metrics, ABR, settings, strategy
 * cache and the engine fallback manager built on them. [release] stops the network monitor.
 */
internal class SdkContainer(context: Context) {
    private val appContext = context.applicationContext ?: context

    val networkMonitor = NetworkMonitor(appContext)
    val tracer = PlaybackTracer()
    val metrics = PlaybackMetrics()
    val abrController = AbrController(SlidingWindowBandwidthMeter())
    val settingsManager = SettingsManager(appContext)
    val strategyCache = StrategyCache(appContext)
    val fallbackManager = EngineFallbackManager(appContext, networkMonitor, tracer, strategyCache, settingsManager)

    fun release() {
        runCatching { networkMonitor.stop() }
        tracer.clear()
    }
}
