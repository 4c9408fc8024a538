/*
 * Manages one process-wide p2p engine for playback. boot resolves a tracker address, checks the
 * disk tier and the cache dir, then prebuild installs the engine through P2pManager.engineFactory
 * and wraps it in a counting proxy. The live p2p switch is computed as wanted AND engineReady and
 * is written under one lock by applyFor, the config helpers and the commit step in prebuild. The
 * background gate drives quiesceForBackground and resumeFromBackground, which drop stale events by
 * a rising generation; quiesce tears the engine down behind a latch that bootIn waits on before
 * building again. Boot is lazy: scheduleBoot registers a launcher, the first play that wants p2p
 * fires it once, and a NO_TRACKER result can be retried when the default network comes back.
 */
package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.yy.myuko.core.io.CacheTierPolicy
import com.yy.myuko.core.platform.logger
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.SdkConfig
import com.garlenex.player.engine.mao.MaoPlayerNative
import com.garlenex.player.internal.p2p.P2pSwarmManager
import com.garlenex.player.p2p.NativeP2pEngine
import com.garlenex.player.p2p.P2pEngineHandle
import com.garlenex.player.p2p.P2pManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Android host 端的 p2p 接入层:
 *
 * - [boot] 启动期解析 tracker 并建引擎装 factory, 失败静默留 p2p off.
 * - [applyFor] 每次播放前拉起开关 + 记录 roomId.
 */
object P2pHost {

    private val log = logger("P2pHost")

    /**
     * Guards wanted, roomId, engine fields, bgGeneration, readyListeners and every write of
     * SdkConfig plus P2pManager.enabled, so the flag and the switch never disagree mid-update.
     */
    private val lock = Any()
    @Volatile private var wanted: Boolean = false
    @Volatile private var engineReady: Boolean = false
    @Volatile private var roomId: String? = null
    /**
     * Unwrapped engine, kept only so diagValue can ask a NativeP2pEngine whether it is online;
     * cleared together with countingEngine on background.
     */
    @Volatile private var rawEngine: P2pEngineHandle? = null
    /**
     * Proxy handed out by engineFactory; this is the instance shut down on background.
     */
    @Volatile private var countingEngine: P2pCountingEngine? = null
    /**
     * Set by quiesce, cleared by resume; while true, bootIn and requestBootForPlay bail out and
     * prebuild discards any engine it just built.
     */
    @Volatile private var suspendedForBackground: Boolean = false
    /**
     * Non-null only while a background shutdown is running; counted down in a finally block.
     */
    @Volatile private var pendingShutdown: CountDownLatch? = null
    /**
     * Zero means no resume is waiting to have its rebuild time logged.
     */
    @Volatile private var resumedAtNs: Long = 0L
    /**
     * Read and written only under lock, so it is not volatile; events whose generation is not
     * above it are ignored.
     */
    private var bgGeneration: Long = 0L

    /** [prebuild] 只建一次引擎的门; 后台化或重新布防时复位. */
    private val bootStarted = atomic(false)

    /** [scheduleBoot] 注册的启动入口, 由 wanted=true 的 [applyFor] 触发. */
    private val bootLauncher = atomic<(() -> Unit)?>(null)

    /** 启动入口是否已触发; [cancelScheduledBoot] 可撤销, 允许重新安排. */
    private val bootRequested = atomic(false)

    /** 调试用: >0 时前 N 次 tracker lookup 强制视为 miss, 用于验证降级路径. */
    private val debugMisses = atomic(0)

    /** 引擎启动状态, 供诊断与重试判断. */
    @Volatile private var bootState: P2pBootState = P2pBootState.PENDING

    /**
     * 在锁内变换 SdkConfig; p2p_enabled feature flag 始终跟随 engineReady.
     * 与 [applyFor] 串行.
     */
    internal fun applyHostConfig(transform: (com.garlenex.player.config.SdkConfig) -> com.garlenex.player.config.SdkConfig) {
        // Runs the caller's transform, then overrides p2p_enabled with engineReady; e.g.
        // wanted=false, engineReady=true gives flag p2p_enabled=true but P2pManager.enabled=false.
        synchronized(lock) {
            val current = ConfigManager.getConfig()
            val transformed = transform(current)
            val now = shouldEnable(wanted = wanted, engineReady = engineReady)
            val patched = transformed.copy(
                featureFlags = transformed.featureFlags + ("p2p_enabled" to engineReady),
            )
            ConfigManager.applyConfig(patched)
            P2pManager.enabled = now
        }
    }

    /**
     * 每次开播触发, 开关取 wanted AND engineReady.
     *
     * @param wanted 播放业务层面判定 p2p 是否应该开
     * @param roomId 当前房间 id, 仅用于诊断
     * @param background true = 以当前累计流量作为本场诊断基线, 新开播放时传.
     */
    fun applyFor(wanted: Boolean, roomId: String? = null, background: Boolean = false) {
        // wanted and roomId are stored and the switch recomputed in one locked step, so a
        // concurrent prebuild commit sees a consistent wanted value.
        val now = synchronized(lock) {
            this.wanted = wanted
            this.roomId = roomId
            // 新开播放: 重置诊断流量基线.
            if (background) playBaseline = counters.snapshot()
            val active = shouldEnable(wanted = wanted, engineReady = engineReady)
            P2pManager.enabled = active
            active
        }
        // Logged only when the switch actually turned on, i.e. the engine was already ready.
        if (now) log.i { "p2p_host enabled for this play" }
        // 只有需要 p2p 的播放才触发启动.
        if (wanted) requestBootForPlay()
    }

    /**
     * 启动期建引擎: 调试 tracker 优先, 否则按组解析 tracker, 拿到则装引擎, 否则保持 p2p off.
     */
    fun boot(context: Context, initConfigB64: String, appId: String) {
        // The install lambda runs inside prebuild, so the tracker lookup happens at most once per
        // opening of the bootStarted gate.
        bootIn(
            appCacheDir = context.cacheDir,
            initConfigB64 = initConfigB64,
            appId = appId,
            install = { cacheDir ->
                val debugTracker = debugTrackerOf(
                    PlayerDebugProperties.read(context, ""),
                )
                var tracker = if (debugTracker != null) {
                    // A valid debug tracker skips the native addressing lookup entirely.
                    log.i { "p2p_host debug tracker=$debugTracker" }
                    debugTracker
                } else {
                    // A throwing lookup is logged and becomes null, so resolveTracker moves on to
                    // the next group.
                    resolveTracker { group ->
                        runCatching {
                            // Takes the same config and app id that bootIn already checked for
                            // blank.
                            MaoPlayerNative.nativeAddressingEndpoint(initConfigB64, appId, group)
                        }.onFailure {
                            log.w { "p2p_host tracker lookup failed: group=$group ${it::class.simpleName}" }
                        }.getOrNull()
                    }
                }
                // 调试: 强制本次 lookup 视为 miss, 走 NO_TRACKER 降级路径.
                if (debugMissLookup(PlayerDebugProperties.read(context, ""))) {
                    // The forced miss overrides even a tracker that was found, so the NO_TRACKER
                    // path can be exercised.
                    tracker = null
                    log.i { "p2p_host debug tracker miss" }
                }
                adoptTracker(tracker) { adopted ->
                    P2pSwarmManager.Companion.configure(adopted)
                    // After a null tracker nothing is installed, prebuild then finds no engine and
                    // keeps the NO_TRACKER state set by adoptTracker.
                    P2pManager.useNativeEngine(cacheDir, adopted)
                }
            },
        )
    }

    /**
     * [boot] 的主体. [install] 接收引擎缓存目录. [freeBytes] 决定磁盘分层: 空间不足不装引擎 (LOW_SPACE).
     */
    internal fun bootIn(
        appCacheDir: File,
        initConfigB64: String,
        appId: String,
        freeBytes: Long = runCatching { appCacheDir.usableSpace }.getOrDefault(0L),
        install: (engineCacheDir: String) -> Unit,
    ) {
        // Clearing bootRequested lets resumeFromBackground fire the launcher again later.
        if (suspendedForBackground) {
            log.i { "p2p_host boot skip: background" }
            bootRequested.value = false
            return
        }
        pendingShutdown?.let { shutdownDone ->
            val waitStartNs = System.nanoTime()
            // Waits at most 10 s for a background shutdown; on timeout it returns with bootState
            // untouched and bootRequested cleared, so a later play can try again.
            val drained = shutdownDone.await(10_000L, TimeUnit.MILLISECONDS)
            log.i { "p2p_host boot waited shutdown ms=${(System.nanoTime() - waitStartNs) / 1_000_000} done=$drained" }
            if (!drained) {
                bootRequested.value = false
                return
            }
        }
        // NO_CONFIG is terminal here: retryBootOn only acts on NO_TRACKER.
        if (appId.isBlank() || initConfigB64.isBlank()) {
            log.i { "p2p_host boot skip: addressing config missing" }
            bootState = P2pBootState.NO_CONFIG
            return
        }
        // freeBytes falls back to 0 when usableSpace throws, which lands in the lowest tier.
        val limits = CacheTierPolicy.limitsFor(freeBytes)
        log.i { CacheTierPolicy.logLine(freeBytes, limits, "p2p") }
        if (!limits.p2pDiskAllowed) {
            log.i { "p2p_host boot skip: low_space tier=${limits.tier.label}" } // 整块 p2p 引擎不装
            bootState = P2pBootState.LOW_SPACE
            return
        }
        val engineCacheDir = engineCacheRoot(appCacheDir)
        if (engineCacheDir == null) {
            log.w { "p2p_host boot skip: engine cache dir unavailable" }
            bootState = P2pBootState.NO_ENGINE
            return
        }
        // prebuild's gate makes a second bootIn after a successful build a no-op.
        prebuild { install(engineCacheDir.absolutePath) }
    }

    /** 引擎缓存目录 appCacheDir/p2p; 无法创建时返回 null. */
    internal fun engineCacheRoot(appCacheDir: File): File? =
        File(appCacheDir, "p2p").takeIf { it.mkdirs() || it.isDirectory }

    /** 注册启动入口: 触发时在 [scope] 中运行 [boot]. 由 [requestBootForPlay] 调起. */
    fun scheduleBoot(scope: CoroutineScope, boot: suspend () -> Unit) {
        // Calling the launcher only starts a coroutine; failures inside boot surface in scope, not
        // in requestBootForPlay.
        bootLauncher.value = { scope.launch { boot() } }
    }

    /** 撤销已注册的启动入口, 允许重新安排. */
    fun cancelScheduledBoot() {
        bootLauncher.value = null
        // Without this reset the compare-and-set in requestBootForPlay would block any new
        // launcher.
        bootRequested.value = false
    }

    /** 让后台门忘记 [owner] 的前后台上报. */
    fun forgetHostBackground(owner: Any) {
        backgroundGate.forget(owner)
    }

    /** 上报 [owner] 的前后台状态给后台门. */
    fun reportHostBackground(owner: Any, background: Boolean?) {
        backgroundGate.report(owner, background)
    }

    internal fun isEngineReady(): Boolean = engineReady

    /**
     * Order matters: "p2p" is tried before "p2ptracker".
     */
    private val TRACKER_GROUPS = listOf("p2p", "p2ptracker")

    /** 依次尝试各 tracker 组, 返回首个非空结果; 全部缺失返回 null. */
    internal fun resolveTracker(lookup: (group: String) -> String?): String? {
        // Blank results count as misses, same as null.
        TRACKER_GROUPS.forEach { group ->
            val tracker = lookup(group)
            if (!tracker.isNullOrBlank()) {
                log.i { "p2p_host tracker resolved: group=$group" }
                return tracker
            }
        }
        log.w { "p2p_host tracker missing: tried=$TRACKER_GROUPS" }
        return null
    }

    /** 有 tracker 则安装引擎, 否则记为 NO_TRACKER (p2p 保持 off). */
    internal fun adoptTracker(tracker: String?, install: (String) -> Unit) {
        if (tracker != null) install(tracker) else bootState = P2pBootState.NO_TRACKER
    }

    /** 调试 tracker 覆盖: 仅接受 http(s) 地址. */
    internal fun debugTrackerOf(raw: String?): String? {
        // Surrounding spaces are trimmed before the prefix check and the trimmed value is
        // returned; a bare host without a scheme yields null.
        val value = raw?.trim() ?: return null
        return if (value.startsWith("http://") || value.startsWith("https://")) value else null
    }

    /** 调试: 配置值为正整数 N 时, 前 N 次调用返回 true. */
    internal fun debugMissLookup(raw: String?): Boolean {
        // Example: raw "2" makes the first two calls return true and later ones false; the counter
        // is never reset, and "0", negatives or non-numbers return false without touching it.
        val limit = raw?.trim()?.toIntOrNull() ?: return false
        return limit > 0 && debugMisses.getAndIncrement() < limit
    }

    /** 首个需要 p2p 的播放触发已注册的启动入口; 启动失败时允许再次触发. */
    internal fun requestBootForPlay(): Boolean {
        // Checks run in this order so a missing launcher or background state does not consume the
        // one-shot bootRequested flag.
        if (suspendedForBackground) return false
        val launcher = bootLauncher.value ?: return false
        // Only one launch until something clears bootRequested: cancelScheduledBoot, a bootIn
        // skip, quiesce, a discarded prebuild or a failed launch.
        if (!bootRequested.compareAndSet(false, true)) return false
        log.i { "p2p_host boot on first p2p play" }
        return runCatching { launcher() }.onFailure {
            bootRequested.value = false
            log.w { "p2p_host boot launch failed: ${it::class.simpleName}" }
        }.isSuccess
    }

    /** 后台化延迟任务用的单线程守护执行器. */
    private val quiesceWorker: ScheduledExecutorService by lazy {
        // Daemon thread so pending delayed tasks never keep the process alive.
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "p2p-bg-quiesce").apply { isDaemon = true }
        }
    }

    /**
     * The gate receives a delay scheduler returning a Cancellable; cancel(false) will not
     * interrupt an action that is already running.
     */
    private val backgroundGate = P2pBackgroundGate(
        { d, action ->
            val f = quiesceWorker.schedule(Runnable { action() }, d, TimeUnit.MILLISECONDS)
            P2pBackgroundGate.Cancellable { f.cancel(false) }
        },
        ::quiesceForBackground,
        ::resumeFromBackground,
    )

    /**
     * 进入后台: 按 generation 单调去重, 关闭 p2p 并关停引擎.
     * 关停期间 [pendingShutdown] 让 [bootIn] 等待其完成.
     */
    internal fun quiesceForBackground(bgGeneration: Long) {
        var latch: CountDownLatch? = null
        val shutdown = synchronized(lock) {
            // The generation is advanced before the suspended check, so a repeated background
            // report still consumes its generation.
            if (bgGeneration <= this.bgGeneration) return
            this.bgGeneration = bgGeneration
            if (suspendedForBackground) return
            suspendedForBackground = true
            P2pManager.enabled = false
            // With no ready engine nothing is reset; a boot still in flight is caught by
            // prebuild's commit check instead.
            if (!engineReady) {
                null
            } else {
                val destroy = countingEngine
                engineReady = false
                rawEngine = null
                countingEngine = null
                P2pManager.engineFactory = null
                // Reopens both gates so that after resume a fresh boot can build a new engine.
                bootStarted.value = false
                bootRequested.value = false
                bootState = P2pBootState.PENDING
                // The latch exists only when the proxy hands back a shutdown action; otherwise
                // bootIn has nothing to wait for.
                val claim = destroy?.claimShutdown()
                if (claim != null) {
                    latch = CountDownLatch(1)
                    pendingShutdown = latch
                }
                // Rewrites config so p2p_enabled follows engineReady=false.
                applyHostConfigLocked { it }
                claim
            }
        }

        if (shutdown != null) {
            val startNs = System.nanoTime()
            try {
                // Shutdown runs outside the lock so a slow engine does not block applyFor or
                // config updates.
                runCatching(shutdown).onFailure {
                    log.w { "p2p_host background shutdown failed: ${it::class.simpleName}" }
                }
            } finally {
                // Counted down even on failure so a waiting bootIn wakes up.
                latch?.countDown()
                synchronized(lock) {
                    // Identity check clears only this call's latch, never one installed later.
                    if (pendingShutdown === latch) pendingShutdown = null
                }
            }
            log.i { "p2p_host background quiesce engine=shutdown gen=$bgGeneration ms=${(System.nanoTime() - startNs) / 1_000_000}" }
        } else {
            log.i { "p2p_host background quiesce engine=none gen=$bgGeneration" }
        }
    }

    /** 回到前台: 同样按 generation 去重; 记录 resumedAtNs 供重建耗时日志, wanted 时重新触发启动. */
    internal fun resumeFromBackground(bgGeneration: Long) {
        // Generation check mirrors quiesce; a resume with no prior quiesce is ignored.
        val rewarm = synchronized(lock) {
            if (bgGeneration <= this.bgGeneration) return
            this.bgGeneration = bgGeneration
            if (!suspendedForBackground) return
            suspendedForBackground = false
            resumedAtNs = System.nanoTime()
            // Boot is re-requested only if the last applyFor wanted p2p; otherwise the next wanted
            // play triggers it.
            wanted
        }
        log.i { "p2p_host background resume rewarm=$rewarm gen=$bgGeneration shutdown_pending=${pendingShutdown != null}" }
        if (rewarm) requestBootForPlay()
    }

    /** 仅在 NO_TRACKER 且不在后台时复位为 PENDING, 允许再次 [prebuild]. */
    internal fun rearmAfterNoTracker(): Boolean = synchronized(lock) {
        // Reopening both bootState and bootStarted is what lets the next prebuild run install
        // again.
        if (suspendedForBackground || bootState != P2pBootState.NO_TRACKER) return false
        bootState = P2pBootState.PENDING; bootStarted.value = false; true
    }

    /** 网络可用时对 NO_TRACKER 的启动进行重试. */
    suspend fun retryBootOnNetwork(context: Context, initConfigB64: String, appId: String) {
        retryBootOn(defaultNetworkAvailable(context)) { boot(context, initConfigB64, appId) }
    }

    /**
     * [retryBootOnNetwork] 的主体: 每次网络可用延迟 3s 后重试, 直到状态不再是 NO_TRACKER.
     */
    internal suspend fun retryBootOn(networkAvailable: Flow<Unit>, retry: () -> Unit) {
        // Returns at once unless the last boot ended in NO_TRACKER.
        if (bootState != P2pBootState.NO_TRACKER) return
        // conflate collapses bursts of network events during the delay; first stops collecting
        // when the predicate holds, which closes the callback flow.
        networkAvailable.conflate().first {
            // Waits 3 s after each availability signal before retrying.
            delay(3_000)
            // Rearm fails when backgrounded or the state changed; then the state is only
            // re-checked.
            if (rearmAfterNoTracker()) {
                log.i { "p2p_host boot retry on network" }
                retry()
            }
            // retry runs boot synchronously here, so this reads the outcome of that attempt; still
            // NO_TRACKER waits for the next network event.
            bootState != P2pBootState.NO_TRACKER
        }
    }

    /** 默认网络每次可用时发出一个 Unit. */
    private fun defaultNetworkAvailable(context: Context): Flow<Unit> = callbackFlow {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Without a ConnectivityManager the flow closes with no events.
        if (manager == null) { close(); return@callbackFlow }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(Unit)
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        // Unregisters when the collector stops, including when first completes.
        awaitClose { runCatching { manager.unregisterNetworkCallback(callback) } }
    }

    // ───────────────────────── diag + baseline ─────────────────────────
    private val counters = P2pDiagCounters { log.i { statsLogLine(diagValue(null), peerConns()) } }

    /** 本场播放的流量基线; [diagValue] 报告相对它的增量. */
    @Volatile private var playBaseline: P2pTraffic = P2pTraffic()

    fun diagValue(peerDiag: String?): String {
        // Traffic is reported relative to playBaseline, which applyFor resets for a new play.
        val traffic = counters.snapshot().minus(playBaseline)
        // Online state is null when no engine exists or it is not the native kind.
        val raw = rawEngine as? NativeP2pEngine
        return p2pDiagValue(bootState, wanted, roomId, peerDiag, traffic, raw?.isOnline())
    }

    /**
     * A negative connection count is printed as "?".
     */
    internal fun statsLogLine(diag: String, conns: Int): String =
        "p2p_host stats[KB,peer=\u5bf9\u7aef\u6765\u7684\u5b57\u8282\u975e\u5bf9\u7aef\u6570,conns=\u5bf9\u7aef\u8fde\u63a5\u6570\u540c\u5185\u6838peers] " +
            "$diag,conns=${if (conns < 0) "?" else conns}"

    /** 当前 peer 连接数. */
    internal fun peerConns(): Int = counters.peerConns()

    /**
     * 执行 [install] 并通过 engineFactory 建引擎; 仅首次调用生效 (AtomicBoolean 门).
     * 成功则标记 READY、应用配置并通知 ready 监听者; 期间已进入后台则丢弃引擎.
     */
    internal fun prebuild(install: () -> Unit): Boolean {
        // Only the first caller since the gate was last reset proceeds; others get false.
        if (!bootStarted.compareAndSet(false, true)) return false
        // install and the factory call share one runCatching, so an exception in either yields a
        // null engine.
        runCatching {
            install()
            P2pManager.engineFactory?.invoke()
        }.onFailure { log.w { "p2p_host prebuild failed: ${it::class.simpleName}" } }
            .getOrNull().let { engine ->
                if (engine == null) {
                    // Clears the factory so players do not reach a half-installed engine.
                    P2pManager.engineFactory = null
                    log.w { "p2p_host prebuild no engine, p2p stays off" }
                    // 保留 NO_TRACKER, 以便网络恢复后可重试.
                    if (bootState != P2pBootState.NO_TRACKER) bootState = P2pBootState.NO_ENGINE
                    return false
                }
                // The proxy feeds traffic into counters; both the factory and background shutdown
                // use it.
                val proxiedEngine = P2pCountingEngine(engine, counters)
                // Background state is re-checked under lock because quiesce may have run while
                // install was in progress.
                val commit = synchronized(lock) {
                    if (suspendedForBackground) {
                        P2pManager.engineFactory = null
                        bootStarted.value = false
                        bootRequested.value = false
                        false
                    } else {
                        // The factory returns this same proxy on every call.
                        P2pManager.engineFactory = { proxiedEngine }
                        rawEngine = engine
                        countingEngine = proxiedEngine
                        bootState = P2pBootState.READY
                        engineReady = true
                        applyHostConfigLocked { it }
                        true
                    }
                }
                if (!commit) {
                    // The discarded engine is shut down outside the lock.
                    runCatching { proxiedEngine.shutdown() }
                    log.i { "p2p_host engine dropped: background" }
                    return false
                }
                // Rebuild time since resume is logged once, then the marker is cleared.
                val resumeStartNs = resumedAtNs
                if (resumeStartNs != 0L) {
                    resumedAtNs = 0L
                    log.i { "p2p_host background rebuild ready ms=${(System.nanoTime() - resumeStartNs) / 1_000_000}" }
                }
                log.i { "p2p_host engine ready" }
                // Listeners are copied under lock and called outside it, so a listener may add or
                // remove listeners without deadlocking.
                val listeners = synchronized(lock) { readyListeners.values.toList() }
                listeners.forEach { onReady ->
                    runCatching(onReady).onFailure {
                        log.w { "p2p_host ready listener failed: ${it::class.simpleName}" }
                    }
                }
                return true
            }
    }

    /**
     * Keyed by owner in insertion order; accessed only under lock.
     */
    private val readyListeners = LinkedHashMap<Any, () -> Unit>()

    /** 引擎 ready 时回调 [onReady]; 同一 [owner] 覆盖旧回调. */
    internal fun addEngineReadyListener(owner: Any, onReady: () -> Unit) = synchronized(lock) {
        readyListeners[owner] = onReady
    }

    internal fun removeEngineReadyListener(owner: Any) {
        synchronized(lock) {
            readyListeners.remove(owner)
        }
    }

    /**
     * Same work as applyHostConfig; the caller must already hold lock.
     */
    private fun applyHostConfigLocked(transform: (com.garlenex.player.config.SdkConfig) -> com.garlenex.player.config.SdkConfig) {
        val current = ConfigManager.getConfig()
        val transformed = transform(current)
        val now = shouldEnable(wanted = wanted, engineReady = engineReady)
        val patched = transformed.copy(
            featureFlags = transformed.featureFlags + ("p2p_enabled" to engineReady),
        )
        ConfigManager.applyConfig(patched)
        P2pManager.enabled = now
    }

    internal fun shouldEnable(wanted: Boolean, engineReady: Boolean): Boolean = wanted && engineReady
}
