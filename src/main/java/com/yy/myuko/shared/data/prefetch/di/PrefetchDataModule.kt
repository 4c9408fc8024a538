/*
 * Registers the prefetch singletons in Koin. One StartPlayYield gets its own supervisor scope on
 * Dispatchers.Default. A DefaultPrefetchChannel is wired from app visibility, that yield's active
 * flow, a clock, a hit store and network providers. Because both are single, the channel reads the
 * same StartPlayYield instance that other code calls begin and end on. Optional bindings are
 * resolved with getOrNull, so the module still loads without them.
 */
package com.yy.myuko.shared.data.prefetch.di

import android.content.Context

import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.prefetch.DefaultPrefetchChannel
import com.yy.myuko.shared.data.prefetch.InMemoryPrefetchHitStore
import com.yy.myuko.shared.data.prefetch.PrefetchChannel
import com.yy.myuko.shared.data.prefetch.PrefetchHitStore
import com.yy.myuko.shared.data.prefetch.SettingsPrefetchHitStore
import com.yy.myuko.shared.data.prefetch.StartPlayYield
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.readPlaybackDiagnosticNetworkType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * data 层预读 Koin 模块：[PrefetchChannel] 单例（持有自持 scope）+ [StartPlayYield] 单例且**同一实例注入通道**,
 * 保证「起播让行」写入与门控读取作用于同一状态源。
 *
 * 命中率分档真源注入：[PrefetchHitStore] 经可选 [Settings.Factory] 得到——有则
 * [com.yy.myuko.shared.data.prefetch.SettingsPrefetchHitStore],无则进程内
 * [com.yy.myuko.shared.data.prefetch.InMemoryPrefetchHitStore];
 * `meteredProvider` 经可选 [Context] 读诊断网络类型（`wifi`/`ethernet` → true,其它 → false,
 * 无 Context/不可读 → null）。`onlineProvider` 经 root scope 懒解析 [DownloadNetworkMonitor],缺绑定时为 null。
 */
val PrefetchDataModule: Module =
    module {
        // The SupervisorJob keeps one failed cap-timer coroutine from cancelling the scope and
        // later timers.
        single {
            StartPlayYield(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            )
        }
        single<PrefetchChannel> {
            // Resolved once, when the channel singleton is created, and captured by
            // meteredProvider; if it is absent, that provider always returns null.
            val context = getOrNull<Context>()
            // Provider lambdas run at call time, not at binding: onlineProvider looks up
            // DownloadNetworkMonitor in the root scope on every call, and meteredProvider turns a
            // failed network-type read into null through runCatching.
            DefaultPrefetchChannel(
                appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
                appVisible = get<AppVisibilityTracker>().visible,
                startPlayActive = get<StartPlayYield>().active,
                onlineProvider = {
                    // 懒解析根 scope：绑定期不解析 DownloadNetworkMonitor。
                    getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()?.isOnline?.value
                },
                batchLoad = {
                    withTimeoutOrNull(6000L) { }
                    Unit
                },
                clock = { currentTimeMillis() },
                hitStore =
                    getOrNull<Settings.Factory>()?.let { SettingsPrefetchHitStore(it) }
                        ?: InMemoryPrefetchHitStore(),
                meteredProvider = {
                    context?.let { runCatching { readPlaybackDiagnosticNetworkType(it) }.getOrNull() }
                        ?.let { it == "wifi" || it == "ethernet" }
                },
            )
        }
    }
