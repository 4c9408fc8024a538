/*
 * Applies a set of performance switches when the app starts and can then log periodic performance
 * samples. `doRunning` creates an IO coroutine scope and launches one job. That job first applies
 * the local debug "off" keys and sets the cloud VOD gate from cached config. It then publishes the
 * device tier, loads the remote configs and applies every switch again with the config and the
 * debug flags combined. If the sampling gate returns an interval, a `Sampler` takes snapshots in a
 * loop, and each logged line compares the current snapshot with the previous one. The `scope`
 * field is shared between `doRunning` and `doStopping`, and cancelling it ends every coroutine the
 * job started.
 */
package com.yy.myuko.application.perf

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants

import com.yy.myuko.business.skins.ui.SkinsGenericDefaultSwitch
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.koin.KoinPhase
import com.yy.myuko.core.system.device.CurrentDeviceTier
import com.yy.myuko.core.system.device.readDeviceSpec
import com.yy.myuko.core.ui.foundation.widgets.AnimatedImageHiddenPause
import com.yy.myuko.core.ui.foundation.widgets.AnimatedWebPRetainSwitch
import com.yy.myuko.core.ui.foundation.widgets.ImageMemoryCacheTier
import com.yy.myuko.feature.videoplayer.player.CloudVodTicketSource
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.cloudvod.CloudVodPlayGateLoader
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.perf.BgTraceDebug
import com.yy.myuko.shared.data.perf.MaoStallEdgeSwitchLoader
import com.yy.myuko.shared.data.perf.PerfAnimSwitch
import com.yy.myuko.shared.data.perf.PerfDanmakuIdleSwitch
import com.yy.myuko.shared.data.perf.PerfDebug
import com.yy.myuko.shared.data.perf.PerfImgCacheSwitch
import com.yy.myuko.shared.data.perf.PerfSampleConfig
import com.yy.myuko.shared.data.perf.PerfSampleFormat
import com.yy.myuko.shared.data.perf.PerfSampleGate
import com.yy.myuko.shared.data.perf.PerfSnapshot
import com.yy.myuko.shared.data.perf.PerfWaveDrawSwitch
import com.yy.myuko.shared.data.perf.PerfWaveLowFpsSwitch
import com.yy.myuko.shared.data.perf.ProcCpuStat
import com.yy.myuko.shared.data.perf.ProcStatParser
import com.yy.myuko.shared.presentation.screen.episode.widget.SharedMoveStepA12
import com.yy.myuko.shared.presentation.widget.dynamic.RenderEffectBlurDowngrade

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 端上性能采集注册员。
 *
 * doRunning 时应用各项 perf 开关（debug 覆盖 + 远端配置）、发布设备档位，
 * 采样门控放行时按间隔周期采集性能快照并写日志；doStopping 时取消采样协程。
 */
class PerfSampleExtender : KoinLifecycleExtender {

    /** 采集进程 CPU、线程 CPU、GC、堆、电池温度与前后台状态的快照。 */
    class Sampler(private val app: Context, private val visibility: AppVisibilityTracker?) {

        /** 时钟 tick 频率；读取失败或非正值时回退 100。 */
        val tickHz: Long = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }.getOrDefault(0L)
            .takeIf { it > 0L }
            ?: 100L

        /** 从 sticky ACTION_BATTERY_CHANGED 读电池温度。缺失/异常→null。 */
        private fun batteryTemp(): Int? = runCatching {
            // Passing a null receiver returns the current sticky battery intent without
            // registering anything; the result is null when no such broadcast has been sent yet.
            val i = app.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ) ?: return@runCatching null
            // Int.MIN_VALUE marks a missing extra, so a real reading of 0 is still reported rather
            // than being taken as absent.
            val t = i.getIntExtra("temperature", Int.MIN_VALUE)
            if (t == Int.MIN_VALUE) null else t
        }.getOrNull()

        /**
         * Any read or parse error gives null, for example when a thread exits between the
         * directory listing and this read.
         */
        private fun readStat(file: File): ProcCpuStat? = runCatching { ProcStatParser.parse(file.readText()) }.getOrNull()

        private fun readThreads(): Map<Int, ProcCpuStat> {
            // Each thread of this process has a numeric directory here; if the listing returns
            // null or throws, the result is an empty map.
            val dirs = runCatching { File("/proc/self/task").listFiles() }.getOrNull() ?: return emptyMap()
            // Double the directory count keeps the map below the default 0.75 load factor, so it
            // does not rehash while filling.
            val out = HashMap<Int, ProcCpuStat>(dirs.size * 2)
            for (d in dirs) {
                // Entries with non-numeric names are skipped, and threads whose stat cannot be
                // read are left out instead of failing the whole map.
                val tid = d.name.toIntOrNull() ?: continue
                readStat(File(d, "stat"))?.let { out[tid] = it }
            }
            return out
        }

        /** 读 ART 运行时统计；失败→null，不影响其余字段。 */
        private fun runtimeStat(key: String): Long? =
            runCatching { Debug.getRuntimeStat(key)?.toLongOrNull() }.getOrNull()

        /**
         * Each field is read on its own, and a failure in one becomes null, or an empty thread
         * map, without affecting the others. The elapsedRealtime timestamp lets the formatter turn
         * two snapshots into rates over the time between them. Used heap is computed as
         * totalMemory minus freeMemory.
         */
        fun snapshot(): PerfSnapshot {
            val heap = Runtime.getRuntime()
            return PerfSnapshot(
                SystemClock.elapsedRealtime(),
                readStat(File("/proc/self/stat"))?.cpuTicks,
                readThreads(),
                runtimeStat("art.gc.gc-count"),
                runtimeStat("art.gc.gc-time"),
                runtimeStat("art.gc.bytes-freed"),
                runCatching { heap.totalMemory() - heap.freeMemory() }.getOrNull(),
                runCatching { heap.maxMemory() }.getOrNull(),
                batteryTemp(),
                // 无 tracker 时默认前台
                visibility?.visible?.value ?: true
            )
        }

        private companion object
    }

    /**
     * Set by doRunning and cleared by doStopping; it is null before running starts and after
     * stopping.
     */
    private var scope: CoroutineScope? = null

    /**
     * This and the other plain overrides only delegate to super; all work happens in doRunning and
     * doStopping.
     */
    override fun doConfiguring(context: KoinBootContext) {
        super.doConfiguring(context)
    }

    override fun doModulesLoading(context: KoinBootContext) {
        super.doModulesLoading(context)
    }

    override fun doPhaseChange(phase: KoinPhase, context: KoinBootContext) {
        super.doPhaseChange(phase, context)
    }

    override fun doPropertiesLoading(context: KoinBootContext) {
        super.doPropertiesLoading(context)
    }

    override fun doReady(context: KoinBootContext) {
        super.doReady(context)
    }

    /**
     * 启动期先应用 debug 覆盖的开关，再读远端配置重新应用，最后按采样门控起周期采样。
     */
    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // Dispatchers.IO is used because the job reads /proc files and waits for config. Keeping
        // the scope lets doStopping cancel this job together with the collector it starts.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).apply {
            launch {
                // debug 关闭键：先按本机覆盖应用各开关
                val animOff = runCatching { PerfDebug.animOff() }.getOrDefault(false)
                // This first pass takes effect immediately, before the remote config arrives. The
                // flags are kept so the second pass can combine them with the config.
                AnimatedImageHiddenPause.enabled = !animOff

                val waveDrawOff = runCatching { PerfDebug.waveDrawOff() }.getOrDefault(false)
                PerfWaveDrawSwitch.active = !waveDrawOff

                val waveLowFpsOff = runCatching { PerfDebug.waveLowFpsOff() }.getOrDefault(false)
                PerfWaveLowFpsSwitch.active = !waveLowFpsOff

                val danmakuIdleOff = runCatching { PerfDebug.danmakuIdleOff() }.getOrDefault(false)
                PerfDanmakuIdleSwitch.active = !danmakuIdleOff

                val imgCacheOff = runCatching { PerfDebug.imgCacheOff() }.getOrDefault(false)
                ImageMemoryCacheTier.enabled = !imgCacheOff

                val awebpRetainOff = runCatching { PerfDebug.awebpRetainOff() }.getOrDefault(false)
                AnimatedWebPRetainSwitch.retainEnabled = !awebpRetainOff
                // Decode-time logging is always turned off here.
                AnimatedWebPRetainSwitch.logDecodeMs = false
                // If the debug timeout cannot be read, 2000 ms is used.
                AnimatedWebPRetainSwitch.firstFrameWaitTimeoutMs =
                    runCatching { PerfDebug.awebpFfTimeoutMs() }.getOrDefault(2000L)

                // Only the Context is fetched with get, which throws when it is not defined; the
                // other dependencies use getOrNull and are optional.
                val app = koin.scopeRegistry.rootScope.get<Context>().applicationContext
                val visibility = koin.scopeRegistry.rootScope.getOrNull<AppVisibilityTracker>()
                val clientConfig = koin.scopeRegistry.rootScope.getOrNull<ClientConfigApi>()
                // The cloud VOD gate reads only cached config, so it does not wait for the network
                // request made in loadConfigs.
                applyCloudVodGate(clientConfig, koin.scopeRegistry.rootScope.getOrNull<CloudVodTicketSource>())

                // 后台 trace：仅 tracker 存在且开关打开时收集前后台变化
                if (visibility != null && runCatching { BgTraceDebug.enabled() }.getOrDefault(false)) {
                    BgTraceHook.install()
                    // The collector runs in a child coroutine, so the rest of this block is not
                    // held up by collect.
                    launch {
                        visibility.visible.collect { v ->
                            perfLog.i { "event=bg_state foreground=$v" }
                        }
                    }
                }

                // The tier is published before sampling starts because every sample line reads
                // CurrentDeviceTier.get().
                publishTier(app)
                ImageMemoryCacheTier.apply()

                // This is null when there is no config API or loading fails; each switch helper
                // below then receives null.
                val configs = loadConfigs(clientConfig)

                // 远端配置与 debug 关闭键合并后再次应用
                AnimatedImageHiddenPause.enabled = PerfAnimSwitch.enabled(configs, animOff)
                PerfWaveDrawSwitch.active = PerfWaveDrawSwitch.enabled(configs, waveDrawOff)
                PerfWaveLowFpsSwitch.active = PerfWaveLowFpsSwitch.enabled(configs, waveLowFpsOff)
                PerfDanmakuIdleSwitch.active = PerfDanmakuIdleSwitch.enabled(configs, danmakuIdleOff)
                ImageMemoryCacheTier.enabled = PerfImgCacheSwitch.enabled(configs, imgCacheOff)
                // apply is called again so the image cache picks up the enabled value that was
                // just recomputed.
                ImageMemoryCacheTier.apply()
                val (maoStallEdge, maoStallEdgeMs) = MaoStallEdgeSwitchLoader.apply(configs)
                RenderEffectBlurDowngrade.applyConfigs(configs)
                SharedMoveStepA12.applyConfigs(configs)
                SkinsGenericDefaultSwitch.applyConfigs(configs)
                perfLog.i {
                    "event=perf_switch anim=" + (if (AnimatedImageHiddenPause.enabled) 1 else 0) +
                        " anim_debug_off=" + (if (animOff) 1 else 0) +
                        " wave_draw=" + (if (PerfWaveDrawSwitch.active) 1 else 0) +
                        " wave_debug_off=" + (if (waveDrawOff) 1 else 0) +
                        " wave_lowfps=" + (if (PerfWaveLowFpsSwitch.active) 1 else 0) +
                        " wave_lowfps_debug_off=" + (if (waveLowFpsOff) 1 else 0) +
                        " danmaku_idle=" + (if (PerfDanmakuIdleSwitch.active) 1 else 0) +
                        " danmaku_idle_debug_off=" + (if (danmakuIdleOff) 1 else 0) +
                        " imgcache=" + (if (ImageMemoryCacheTier.enabled) 1 else 0) +
                        " imgcache_debug_off=" + (if (imgCacheOff) 1 else 0) +
                        " awebp_retain=" + (if (AnimatedWebPRetainSwitch.retainEnabled) 1 else 0) +
                        " mao_stall_edge=" + (if (maoStallEdge) 1 else 0) +
                        " mao_stall_edge_ms=" + maoStallEdgeMs
                }

                // Returning here ends only this block; a background-state collector started above
                // keeps running until the scope is cancelled.
                val intervalMs = sampleIntervalMs(configs) ?: return@launch // 采样关 → 不起采样循环

                val sampler = Sampler(app, visibility)
                // The baseline is taken before the first delay, so the first logged line covers
                // one full interval.
                var prev = sampler.snapshot()
                while (isActive) {
                    delay(intervalMs)
                    // A failed sample leaves prev unchanged, so the next line spans two intervals.
                    // With a 5000 ms interval and a failure at 10 s, the line at 15 s compares
                    // against the snapshot from 5 s, a 10 s span.
                    try {
                        val cur = sampler.snapshot()
                        perfLog.i {
                            PerfSampleFormat.sampleLine(
                                prev,
                                cur,
                                sampler.tickHz,
                                CurrentDeviceTier.get()
                            )
                        }
                        prev = cur
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Throwable) {
                        perfLog.w { "event=perf_sample_failed err=${t::class.simpleName}" }
                    }
                }
            }
        }
    }

    override fun doStarting(context: KoinBootContext) {
        super.doStarting(context)
    }

    override fun doStopped(context: KoinBootContext) {
        super.doStopped(context)
    }

    /**
     * 取消采样协程并释放 scope。
     */
    override fun doStopping(context: KoinBootContext) {
        // Cancelling stops the sampling loop at its next delay and also stops the visibility
        // collector. Clearing the field means a later stop does nothing.
        scope?.cancel()
        scope = null
    }

    /**
     * 用已缓存的远端配置计算云点播开关并记日志；读取失败按无缓存处理。
     */
    private suspend fun applyCloudVodGate(api: ClientConfigApi?, source: CloudVodTicketSource?) {
        // A failing cache read is treated as no cache, but cancellation is still passed up.
        val cached = try {
            api?.resolveCachedOrNull()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            null
        }
        // This is null if the call throws, and it is then logged as "unknown".
        val is64 = runCatching { Process.is64Bit() }.getOrNull()
        val switches = CloudVodPlayGateLoader.apply(cached, is64, source)
        perfLog.i {
            "event=cvod_switch play=" + (if (switches.play) 1 else 0) +
                " cast=" + (if (switches.cast) 1 else 0) +
                " is64=" + (is64 ?: "unknown") +
                " cached=" + (if (cached == null) 0 else 1)
        }
    }

    /**
     * 先读缓存配置，无缓存时再请求远端；任何失败返回 null。
     */
    private suspend fun loadConfigs(api: ClientConfigApi?): Map<String, String>? = try {
        // The cached config wins. resolve is called only when there is no cached value, and a
        // failed result becomes null through getOrNull. With no API, the whole expression is null.
        api
            ?.resolveCachedOrNull()
            ?: api?.resolve()?.getOrNull()?.configs
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        null
    }

    /**
     * 读取设备规格（可被 debug 档位覆盖）发布当前设备档位，并记录耗时。
     */
    private fun publishTier(app: Context) {
        // The measured time covers reading the device spec, reading the debug override and
        // publishing the tier.
        val t0 = SystemClock.elapsedRealtime()
        val spec = runCatching { readDeviceSpec(app) }.getOrNull()
        val dev = runCatching { PerfDebug.tierOverride() }.getOrNull()
        // Either input may be null because each read is wrapped on its own.
        val tier = CurrentDeviceTier.publish(spec, dev)
        val locateMs = SystemClock.elapsedRealtime() - t0
        perfLog.i { PerfSampleFormat.deviceTierLine(tier, spec, CurrentDeviceTier.isOverridden, locateMs) }
    }

    /**
     * 返回本 session 采样间隔（ms）；null = 不起采样循环。
     */
    private fun sampleIntervalMs(configs: Map<String, String>?): Long? {
        val ov = runCatching { PerfDebug.sampleOverride() }.getOrNull()
        val config = PerfSampleConfig.fromConfigs(configs)
        // A fresh roll in the range 0..999 is drawn on each call and passed to the gate together
        // with the override and the config. The gate's result is the interval to use, or null.
        val interval = PerfSampleGate.intervalMs(false, ov, config, Random.nextInt(1000))
        // When sampling is off, the interval is logged as -1.
        perfLog.i {
            "event=perf_sample_gate on=" + (if (interval != null) 1 else 0) +
                " interval_ms=" + (interval ?: -1L) +
                " config_enabled=" + (if (config.enabled) 1 else 0) +
                " permille=" + config.prodPermille +
                " debug_override=" + (ov ?: "none")
        }
        return interval
    }
}
