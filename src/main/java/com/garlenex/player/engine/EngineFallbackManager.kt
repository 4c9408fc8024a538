/*
 * Decides, for one playback session, when to give up on the current playback engine and what
 * should replace it. A host binds an engine with its selector choice, wires a factory and optional
 * hooks, then forwards play start, first frame, seek, pause, surface and error events. These
 * events update shared flags and two main-thread timers: a first-frame timeout and a surface-wait
 * cap. When a rule fires, the old engine's state is snapshotted, the engine is detached and
 * released, and the factory builds a replacement that restores the snapshot. The replacement is
 * the fallback engine, the same engine again, or IJK with software decoding. The first frame then
 * decides whether the engine that succeeded is written to the strategy cache.
 */
package com.garlenex.player.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.garlenex.player.PlayOption
import com.garlenex.player.config.SettingsManager
import com.garlenex.player.config.StrategyCache
import com.garlenex.player.engine.mao.MaoEngine
import com.garlenex.player.engine.mao.MaoPlayerNative
import com.garlenex.player.engine.mao.Mpeg4StreamCheck
import com.garlenex.player.internal.Connectivity
import com.garlenex.player.internal.IjkBridge
import com.garlenex.player.internal.NetworkMonitor
import com.garlenex.player.internal.NetworkType
import com.garlenex.player.monitor.PlaybackTracer
import com.garlenex.player.spec.GarlenexMediaSpec

import java.util.Locale

/**
 * EngineFallbackManager — 统一管理引擎故障转移：自动兜底、软解降级、同引擎重试与用户手动切换。
 */
class EngineFallbackManager internal constructor(
    private val context: Context,
    private val networkMonitor: NetworkMonitor,
    private val tracer: PlaybackTracer,
    private val strategyCache: StrategyCache,
    private val settingsManager: SettingsManager,
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() }
) {

    // Limits and side-effect-free predicates. Every decision in the instance methods goes through
    // these, so each rule depends only on its arguments.
    companion object {
        /** 超高清流（长边 ≥ [UHD_LONG_SIDE_MIN]）的首帧超时下限。 */
        internal const val FIRST_FRAME_TIMEOUT_UHD_MS = 12_000L
        /** Seek 重挂计时器的总上限 = 首帧超时的这一倍（自 playStartMs 起算）。 */
        internal const val SEEK_REARM_CAP_FACTOR = 2L
        /** 视为超高清的最小长边像素数。 */
        internal const val UHD_LONG_SIDE_MIN = 3200

        /**
         * MAO 解码器创建失败信息中含这些关键词时视为临时资源问题，
         * 不算确定性失败。
         */
        private val TRANSIENT_CODEC_HINTS = listOf(
            "surface", "no_memory", "insufficient", "resource", "reclaim"
        )

        /**
         * Prefix matching is literal and case-sensitive. Only messages that begin with this exact
         * text can count as deterministic MAO failures.
         */
        internal const val MAO_DECODER_CREATE_FAILED_PREFIX = "视频解码器创建失败"

        /** 否决兜底后重新挂起首帧计时器的间隔。 */
        internal const val FALLBACK_VETO_REARM_MS = 10_000L

        /** 最多允许否决（延后）兜底的次数。 */
        internal const val MAX_FALLBACK_VETOES = 2

        /** 否决兜底的累计延期上限。 */
        internal const val FALLBACK_VETO_TOTAL_CAP_MS = 20_000L

        /** 首帧窗口内读数至少增长这么多字节才视为有进展。 */
        internal const val FIRST_FRAME_PROGRESS_MIN_BYTES = 64L * 1024L

        /** 有进展时每次延长首帧窗口的时长。 */
        internal const val FIRST_FRAME_PROGRESS_EXTEND_MS = 4_000L

        /** 进度延期自计时起点起算的总上限。 */
        internal const val FIRST_FRAME_PROGRESS_TOTAL_CAP_MS = 21_000L

        /**
         * Same-engine retry limits. The retried engine gets at most the budget as its first-frame
         * window. That window shrinks as time since play start approaches the total cap. A retry
         * is refused when less than the minimum would remain.
         */
        internal const val SAME_ENGINE_RETRY_BUDGET_MS = 6_000L
        internal const val SAME_ENGINE_RETRY_MIN_MS = 3_000L
        internal const val SAME_ENGINE_RETRY_TOTAL_CAP_MS = 12_000L
        /**
         * Time the output surface may be missing while playback is not paused before the
         * surface-wait cap timer forces a fallback.
         */
        internal const val SURFACE_WAIT_CAP_MS = 30_000L

        /**
         * Values published through lastNoFallbackReason when onError declines to fall back.
         * Callers compare against these exact strings.
         */
        const val NO_FALLBACK_NETWORK = "network"
        const val NO_FALLBACK_OFFLINE = "offline"
        const val NO_FALLBACK_SOURCE_FAILING = "source_failing"
        const val NO_FALLBACK_UNSUPPORTED_SIZE = "unsupported_size"
        const val NO_FALLBACK_UNSUPPORTED_STREAM = "unsupported_stream"

        /**
         * Base timeout is 9 s on Wi-Fi and 12 s otherwise. When both dimensions are known and the
         * long side reaches UHD_LONG_SIDE_MIN, it is raised to at least the UHD floor. Example:
         * Wi-Fi at 3840x2160 gives max(9000, 12000) = 12000. Wi-Fi with an unknown 0x0 size stays
         * at 9000.
         */
        internal fun firstFrameTimeoutFor(wifi: Boolean, width: Int, height: Int): Long {
            val base = if (wifi) 9_000L else 12_000L
            if (width > 0 && height > 0 && maxOf(width, height) >= UHD_LONG_SIDE_MIN) {
                return maxOf(base, FIRST_FRAME_TIMEOUT_UHD_MS)
            }
            return base
        }

        /**
         * True only for a MAO error with code -9010 whose message starts with the decoder-create
         * prefix and contains none of the transient hints. Example: the prefix followed by text
         * containing "no_memory" counts as transient, so the result is false.
         */
        internal fun isDeterministicMaoFailure(fromEngine: EngineType, code: Int, lastErrorMessage: String): Boolean {
            if (fromEngine != EngineType.MAO) return false
            if (code != -9010) return false
            if (!lastErrorMessage.startsWith(MAO_DECODER_CREATE_FAILED_PREFIX)) return false
            // Locale.ROOT makes lowercasing independent of the device locale, so hint matching
            // does not change with the language setting.
            val lower = lastErrorMessage.lowercase(Locale.ROOT)
            return TRANSIENT_CODEC_HINTS.none { lower.contains(it) }
        }

        /**
         * onError checks this before anything else, so a MAO -9013 is reported without fallback
         * even when a fallback target exists.
         */
        internal fun isSourceStallWithoutFallback(fromEngine: EngineType, code: Int): Boolean {
            return fromEngine == EngineType.MAO && code == -9013
        }

        /**
         * Plain substring match on "unsupported size". This shares code -9010 with
         * isDeterministicMaoFailure, but onError checks this first and returns before any
         * fallback.
         */
        internal fun isUnsupportedSizeFailure(fromEngine: EngineType, code: Int, lastErrorMessage: String): Boolean {
            return fromEngine == EngineType.MAO && code == -9010 && lastErrorMessage.contains("unsupported size")
        }

        /**
         * Code -23 avoids fallback only when Mpeg4StreamCheck finds a sub-reason in the message.
         * Any other MAO -23 reaches shouldFallBackOnUnsupported and falls back.
         */
        internal fun isUnsupportedWithoutAlternative(fromEngine: EngineType, code: Int, message: String): Boolean {
            return fromEngine == EngineType.MAO && code == -23 && Mpeg4StreamCheck.subReasonIn(message) != null
        }

        /** 返回不写策略缓存的原因；null 表示可以写入。 */
        internal fun memoryWriteSkipReason(
            preferred: EngineType,
            paused: Boolean,
            fromCacheNoRefresh: Boolean,
            engine: EngineType,
            fellBackFrom: EngineType?,
            deterministicFailure: Boolean,
            codecDowngraded: Boolean
        ): String? {
            // Checks run in priority order: a forced preference beats everything, then pause, then
            // the fallback branch. The fallback branch returns before the cache and engine checks
            // are consulted.
            if (preferred != EngineType.AUTO) return "forced_${preferred.name}"
            if (paused) return "paused"
            if (fellBackFrom != null) {
                // After any fallback, the answer is settled here. A fallback away from MAO writes
                // only when the failure was deterministic. A fallback away from any other engine
                // always writes.
                return if (fellBackFrom == EngineType.MAO && !deterministicFailure) "mao_failure_not_deterministic" else null
            }
            if (fromCacheNoRefresh) return "from_cache_no_refresh"
            // Without a fallback, MEDIA3 never writes, IJK writes only after a software downgrade,
            // and any other engine writes. Example: AUTO, not paused, not cached, IJK without
            // downgrade yields "ijk_without_fallback".
            if (engine == EngineType.MEDIA3) return "media3_without_fallback"
            return if (engine == EngineType.IJK && !codecDowngraded) "ijk_without_fallback" else null
        }

        /** 读数有足够增长时返回延长后的首帧截止时间，否则返回 null。 */
        internal fun progressExtendedDeadlineMs(
            checkpoint: PlayEngine.ReadProgress?,
            current: PlayEngine.ReadProgress?,
            nowMs: Long,
            armedAtMs: Long,
            deadlineMs: Long
        ): Long? {
            // Extension requires both snapshots and the same engineId. This keeps bytes read by a
            // replaced engine from being compared against the new engine's checkpoint.
            if (checkpoint != null && current != null) {
                if (checkpoint.engineId != current.engineId) return null
                // Fewer than 64 KiB (65536 bytes) read since the checkpoint counts as no progress.
                if (current.bytes - checkpoint.bytes < FIRST_FRAME_PROGRESS_MIN_BYTES) return null
                // The new deadline is now + 4 s, clipped to armedAt + 21 s, and never earlier than
                // the current deadline. Example: armed at 0, deadline 9000, now 9000, 100 KB read
                // gives min(13000, 21000) = 13000. At now 19000 the result is min(23000, 21000) =
                // 21000.
                val extended = maxOf(
                    minOf(FIRST_FRAME_PROGRESS_EXTEND_MS + nowMs, armedAtMs + FIRST_FRAME_PROGRESS_TOTAL_CAP_MS),
                    deadlineMs
                )
                // Once the 21 s cap has passed, extended falls back to a deadline that is not
                // after now. Null then signals that the cap was reached.
                if (extended > nowMs) return extended
            }
            return null
        }

        internal fun sameEngineRetryBudgetMs(
            fromEngine: EngineType,
            code: Int,
            firstFrameRendered: Boolean,
            connectivity: Connectivity?,
            alreadyRetried: Boolean,
            sinceStartMs: Long
        ): Long? {
            // Offered only for MAO code -9011 before the first frame, at most once per bind. Only
            // VALIDATED connectivity qualifies; a null connectivity also refuses.
            if (fromEngine == EngineType.MAO && code == -9011 && !firstFrameRendered && !alreadyRetried) {
                if (connectivity != Connectivity.VALIDATED) return null
                // The budget is min(6000, 12000 - sinceStart), with a negative sinceStart treated
                // as 0. Example: sinceStart 4000 gives 6000. sinceStart 10000 gives 2000, which is
                // under the 3000 minimum, so the result is null.
                val budget = minOf(
                    SAME_ENGINE_RETRY_BUDGET_MS,
                    SAME_ENGINE_RETRY_TOTAL_CAP_MS - sinceStartMs.coerceAtLeast(0L)
                )
                if (budget >= SAME_ENGINE_RETRY_MIN_MS) return budget
            }
            return null
        }

        internal fun sameEngineRetrySinceStartMs(elapsedMs: Long, hostHeldMs: Long): Long {
            // Elapsed time minus host-held time, clamped to zero on both inputs and on the result.
            // Example: 9000 ms elapsed with 5000 ms held gives 4000.
            return (elapsedMs - hostHeldMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        }

        internal fun shouldFallBackOnPumpPanic(fromEngine: EngineType, code: Int): Boolean {
            return fromEngine == EngineType.MAO && code == -22
        }

        internal fun shouldFallBackOnUnsupported(fromEngine: EngineType, code: Int): Boolean {
            return fromEngine == EngineType.MAO && code == -23
        }

        internal fun shouldReportOfflineWithoutFallback(
            fromEngine: EngineType,
            code: Int,
            firstFrameRendered: Boolean,
            connectivity: Connectivity?
        ): Boolean {
            // Counterpart of the retry rule. The same MAO -9011 pre-first-frame error with OFFLINE
            // connectivity is reported instead of retried or fallen back.
            return fromEngine == EngineType.MAO && code == -9011 && !firstFrameRendered &&
                connectivity == Connectivity.OFFLINE
        }

        internal fun shouldRunFirstFrameTimer(
            playStarted: Boolean,
            firstFrameRendered: Boolean,
            hasFallenBack: Boolean,
            hasFallbackTarget: Boolean,
            paused: Boolean,
            hasSlot: Boolean
        ): Boolean {
            // The resume rule must hold, and in addition playback must not be paused and an output
            // slot must exist.
            return shouldRearmFirstFrameTimerOnResume(playStarted, firstFrameRendered, hasFallenBack, hasFallbackTarget) &&
                !paused && hasSlot
        }

        /** 还可以否决时返回本次重挂间隔，否则返回 null。 */
        internal fun vetoRearmDelayMs(
            count: Int,
            extendedMs: Long,
            rearmMs: Long = FALLBACK_VETO_REARM_MS,
            maxVetoes: Int = MAX_FALLBACK_VETOES,
            totalCapMs: Long = FALLBACK_VETO_TOTAL_CAP_MS
        ): Long? {
            // Example with defaults: count 0 and extended 0 gives min(10000, 20000) = 10000. Count
            // 1 and extended 10000 gives 10000. Count 2 returns null because MAX_FALLBACK_VETOES
            // is reached.
            if (count >= maxVetoes) return null
            val remaining = totalCapMs - extendedMs
            // A used-up total allowance or a non-positive rearm interval ends vetoing.
            if (remaining > 0L && rearmMs > 0L) return minOf(rearmMs, remaining)
            return null
        }

        internal fun resolveHandoffPositionMs(
            enginePositionMs: Long,
            overridePositionMs: Long,
            savedPositionMs: Long,
            requestedPositionMs: Long,
            live: Boolean,
            restart: Boolean,
            engineTrusted: Boolean
        ): Long {
            // Restart wins over everything and gives 0. After that, any non-negative override is
            // taken as is.
            if (restart) return 0L
            if (overridePositionMs >= 0L) return overridePositionMs
            // Because && binds tighter than ||, this branch runs for an untrusted VOD engine
            // position, or whenever the engine reports 0 or less. Example: VOD, untrusted, engine
            // 50000, saved 0, requested 30000 gives 30000.
            if (!live && !engineTrusted || enginePositionMs <= 0L) {
                if (savedPositionMs > 0L) return savedPositionMs
                // Live streams never use the requested position; they get the saved position or 0.
                if (!live && requestedPositionMs > 0L) return requestedPositionMs
                return 0L
            }
            return enginePositionMs
        }

        internal fun shouldFallBackOnPreFirstFrameError(
            firstFrameRendered: Boolean,
            elapsedMs: Long,
            paused: Boolean,
            surfaceMissing: Boolean
        ): Boolean {
            // Before the first frame, an error in the first second always qualifies. Later errors
            // qualify only while playing with a surface. Paused or surface-less errors after 1 s
            // are left to the counting path.
            return !firstFrameRendered && (elapsedMs < 1000L || !paused && !surfaceMissing)
        }

        internal fun shouldFallBackOnVideoStall(code: Int, firstFrameRendered: Boolean): Boolean {
            // After the first frame, code -9012 escalates directly, whatever the engine type.
            return firstFrameRendered && code == -9012
        }

        internal fun shouldRearmFirstFrameTimerOnResume(
            playStarted: Boolean,
            firstFrameRendered: Boolean,
            hasFallenBack: Boolean,
            hasFallbackTarget: Boolean
        ): Boolean {
            // Restarting the first-frame timer is only useful before the first frame, before any
            // fallback, and while a fallback target exists.
            return playStarted && !firstFrameRendered && !hasFallenBack && hasFallbackTarget
        }
    }

    // ==================== Types ====================

    /**
     * 故障转移事件
     */
    data class FallbackEvent(
        val reason: FallbackReason,
        val fromEngine: EngineType,
        val toEngine: EngineType,
        val savedPositionMs: Long,
        val url: String,
        val timestampMs: Long = SystemClock.elapsedRealtime(),
        /** 兜底触发时刻的引擎进度快照，供诊断与 listener 判断。 */
        val progress: FallbackProgress? = null
    )

    /**
     * 兜底时刻的读取进度快照；取不到的值为 -1。
     */
    data class FallbackProgress(
        val sinceStartMs: Long,
        val readBytes: Long,
        val readPackets: Long,
        val recentBytes: Long,
        val lastPacketAgoMs: Long,
        val extensions: Int
    )

    // Carried in FallbackEvent. CODEC_DOWNGRADE and SAME_ENGINE_RETRY events have equal from and
    // to engines. GL_STALL is the one reason that keeps the cached strategy on fallback and then
    // blocks the later cache write.
    enum class FallbackReason {
        INIT_FAILURE,
        CONSECUTIVE_ERRORS,
        FIRST_FRAME_TIMEOUT,
        BUFFERING_TIMEOUT,
        USER_SWITCH,
        CODEC_DOWNGRADE,
        HARDWARE_DECODE_FAIL,
        SAME_ENGINE_RETRY,
        GL_STALL
    }

    /**
     * 故障转移回调
     */
    interface FallbackListener {
        /** 故障转移前回调，返回 false 可拦截 */
        fun onBeforeFallback(event: FallbackEvent): Boolean

        /** 故障转移完成 */
        fun onFallbackCompleted(event: FallbackEvent)

        /** 故障转移失败 */
        fun onFallbackFailed(event: FallbackEvent, error: Exception)

    }

    // ==================== State ====================

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前绑定的引擎 */
    var currentEngine: PlayEngine? = null
        // Replaced by bind, fallback, codec downgrade, same-engine retry or user switch. release
        // sets it to null.
        private set

    /** 当前引擎类型 */
    var currentEngineType: EngineType = EngineType.IJK
        // A codec downgrade or same-engine retry rebuilds from this type and leaves it unchanged.
        private set

    /** 兜底引擎类型 */
    private var fallbackEngineType: EngineType? = null

    /** 当前媒体描述 */
    private var currentMediaSpec: GarlenexMediaSpec? = null

    /** 引擎工厂（外部注入） */
    private var engineFactory: ((EngineType) -> PlayEngine)? = null

    /** 最近一次 onError 未兜底的原因（NO_FALLBACK_*），没有则为 null。 */
    var lastNoFallbackReason: String? = null
        // Cleared at the start of every onError call, so it only reflects the most recent error.
        private set

    /**
     * 是否为强制单引擎：未配置兜底引擎且尚未发生过兜底。
     */
    val isForcedWithoutFallback: Boolean
        get() = !hasFallenBack && fallbackEngineType == null

    /** 错误计数器 */
    private var errorCount = 0

    /** 全局错误计数器（不随时间窗口重置） */
    private var globalErrorCount = 0

    /** 错误窗口起始时间 */
    private var errorWindowStartMs = 0L

    /** 是否已渲染首帧 */
    private var firstFrameRendered = false

    /** 是否已触发过兜底 */
    private var hasFallenBack = false

    /** 当前引擎开始的时间 */
    private var engineStartMs = 0L

    /** 首次播放请求时间 */
    private var playStartMs = 0L

    /** 是否已调用 onPlayStarted */
    private var playStarted = false

    /** 当前首帧计时器的截止时间（elapsedRealtime）。 */
    private var firstFrameDeadlineMs = 0L

    /** 首帧窗口因读取进度而延期的次数。 */
    private var firstFrameExtensions = 0

    /** 上一个首帧/延期窗口开始时的引擎进度；用于判断读数是否在涨。 */
    private var firstFrameProgressCheckpoint: PlayEngine.ReadProgress? = null

    /** 当前首帧计时窗口的起点。 */
    private var firstFrameArmedAtMs = 0L

    /** 首帧超时 Runnable（由 [onPlayStarted] 挂起）。 */
    private var firstFrameTimer: Runnable? = null

    /** 输出 Surface 是否缺失。 */
    private var outputSurfaceMissing = false

    /** 兜底被否决的次数。 */
    private var vetoCount = 0

    /** 兜底否决累计延期时长（见 [FALLBACK_VETO_TOTAL_CAP_MS]）。 */
    private var vetoExtendedMs = 0L

    /** 是否已试过同引擎重开一次（reset 时归零）。 */
    private var sameEngineRetried = false

    /** 上一次错误的 code 与 message。 */
    private var lastErrorCode = 0
    // Written only after onError's no-fallback checks pass. Feeds the deterministic-failure test
    // and the strategy cache reason text. Both values persist until reset.
    private var lastErrorMessage = ""

    /** 是否有暂停意图。 */
    private var pauseIntent = false

    /** Surface 缺失且未暂停时的累计等待；达到 30s 上限后触发兜底。 */
    private val surfaceWait = SurfaceWaitAccumulator(elapsedRealtimeMs)

    /** 首帧前因暂停或缺少 Surface 而挂起的累计时长。 */
    private val hostHeld = SurfaceWaitAccumulator(elapsedRealtimeMs)

    // Pending cap check. Its Runnable clears this field before running, so syncSurfaceWait can
    // post a replacement.
    private var surfaceWaitCapTimer: Runnable? = null

    private var listener: FallbackListener? = null

    // Supplies the PlayOption whose expected video size feeds firstFrameTimeoutMs. If the provider
    // throws, the size is treated as unknown.
    private var restoreOptionProvider: (() -> PlayOption)? = null

    // Hook that can postpone a first-frame-timeout fallback by returning a non-blank reason. How
    // often it can do so is limited by vetoRearmDelayMs.
    private var fallbackVeto: ((FallbackEvent) -> String?)? = null

    /** 切换引擎时修正交接位置的回调。 */
    private var handoffPositionResolver: ((Long) -> Long)? = null

    /** 兜底前的引擎类型（写入策略缓存的原因字段）。 */
    private var fellBackFrom: EngineType? = null

    /** 本轮兜底是否源于 MAO 确定性的解码器创建失败（决定策略缓存写入权）。 */
    private var fallbackWasDeterministic = false

    /** 本轮兜底是否因 Surface 等待达到上限而触发。 */
    private var fellBackAtSurfaceCap = false

    /** 本轮兜底是否来自 GL_STALL 重开；不是确定性能力失败，不写策略缓存。 */
    private var fellBackForGlStall = false

    /** 引擎选择是否来自缓存命中。 */
    private var choiceFromCache = false

    /** 用户偏好引擎，写缓存时判断是否为强制选择。 */
    private var preferredEngine: EngineType = EngineType.AUTO

    /** 是否已发生过软解降级。 */
    private var codecDowngraded = false

    // ==================== Bind ====================

    /**
     * 绑定到引擎
     */
    fun bind(engine: PlayEngine, choice: EngineSelector.EngineChoice, spec: GarlenexMediaSpec) {
        // reset comes first, so timers and counters from a previous session never carry over to
        // the new engine.
        reset()
        currentEngine = engine
        currentEngineType = choice.primary
        fallbackEngineType = choice.fallback
        currentMediaSpec = spec
        preferredEngine = choice.preferred
        // Any cachedCodecMode other than -1 marks the choice as a cache hit.
        choiceFromCache = choice.cachedCodecMode != -1
        (engine as? MaoEngine)?.let { mao ->
            mao.setNoBackupEngine { isForcedWithoutFallback }
            mao.setTraceHook { tag, msg -> tracer.log(tag, msg) }
        }
    }

    // Every engine-replacing path needs this factory. Without it, triggerFallback, codec
    // downgrade, same-engine retry and userSwitch all return without acting.
    fun setEngineFactory(factory: (EngineType) -> PlayEngine) {
        engineFactory = factory
    }

    // A null hook disables vetoing; consultFallbackVeto then always returns null.
    fun setFallbackVeto(fallbackVeto: ((FallbackEvent) -> String?)?) {
        this.fallbackVeto = fallbackVeto
    }

    // The resolver receives the engine's saved position. In snapshotForHandoff, its result is
    // clamped to at least 0 and its exceptions keep the engine value.
    fun setHandoffPositionResolver(handoffPositionResolver: ((Long) -> Long)?) {
        this.handoffPositionResolver = handoffPositionResolver
    }

    fun setListener(listener: FallbackListener) {
        this.listener = listener
    }

    fun setRestoreOptionProvider(restoreOptionProvider: (() -> PlayOption)?) {
        this.restoreOptionProvider = restoreOptionProvider
    }

    // ==================== Queries ====================

    fun currentEngineReadProgress(): PlayEngine.ReadProgress? = currentEngine?.readProgress()

    fun fallbackEngine(): EngineType? = fallbackEngineType

    fun hasFallenBack(): Boolean = hasFallenBack

    // Each engine query returns false when no engine is bound.
    fun isCurrentEngineNetLostTerminalReported(): Boolean = currentEngine?.isNetLostTerminalReported == true

    fun isCurrentEngineSourceFailing(): Boolean = currentEngine?.isSourceFailing == true

    fun isCurrentEngineSourceFailingForNetwork(): Boolean = currentEngine?.isSourceFailingForNetwork == true

    fun isCurrentEngineWaitingForNetwork(): Boolean = currentEngine?.isWaitingForNetwork == true

    fun isOutputSurfaceMissing(): Boolean = outputSurfaceMissing

    // ==================== Play Lifecycle ====================

    /**
     * 播放开始：启动首帧超时计时器与 Surface 等待计时。
     */
    fun onPlayStarted() {
        firstFrameRendered = false
        playStarted = true
        // playStartMs anchors the seek rearm cap, the 1 s early-error rule and the retry budget.
        // engineStartMs is moved again by every engine replacement.
        playStartMs = SystemClock.elapsedRealtime()
        engineStartMs = playStartMs
        // Both accumulators restart from zero, so waiting that happened before this play request
        // is not counted.
        surfaceWait.reset()
        hostHeld.reset()
        // The timer start is skipped internally when paused or surface-less. syncSurfaceWait then
        // starts whichever accumulators apply.
        startFirstFrameTimer()
        syncSurfaceWait()
    }

    /**
     * seek 后重新计首帧超时窗口。
     * 以 playStartMs 为锚，总时长不超过 [SEEK_REARM_CAP_FACTOR] 倍首帧超时；
     * 新截止时间不晚于当前截止时间时不重挂。
     */
    fun onUserSeek() {
        // Only extends a timer that is already pending. A seek while paused, surface-less or
        // before play start does nothing.
        if (firstFrameTimer == null ||
            !shouldRunFirstFrameTimer(
                playStarted, firstFrameRendered, hasFallenBack,
                fallbackEngineType != null, pauseIntent, !outputSurfaceMissing
            )
        ) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        val timeout = firstFrameTimeoutMs()
        // Example: timeout 9000, play start at 0, seek at 12000 gives min(21000, 18000) = 18000.
        // If the current deadline is already 18000 or later, nothing changes.
        val target = minOf(now + timeout, playStartMs + timeout * SEEK_REARM_CAP_FACTOR)
        if (target <= firstFrameDeadlineMs) {
            tracer.log("fallback_mgr", "first_frame_timer_seek_rearm_capped")
            return
        }
        // startFirstFrameTimer also resets the progress checkpoint, arm time and extension count.
        startFirstFrameTimer(target - now)
        tracer.log("fallback_mgr", "first_frame_timer_restarted_seek")
    }

    fun onFirstFrameRendered() {
        firstFrameRendered = true
        // The held accumulator needs "no first frame" to run, so this call stops it.
        syncHostHeld()
        cancelFirstFrameTimer()
        cancelSurfaceWaitCapTimer()
        val now = SystemClock.elapsedRealtime()
        tracer.log("fallback_mgr", "first_frame_ok, elapsed=${now - engineStartMs}ms sinceStart=${now - playStartMs}ms")
        // Runs on every first frame, including after a fallback, codec downgrade or same-engine
        // retry.
        updateSuccessfulStrategy()
    }

    fun release() {
        // Hooks are dropped after reset. The bound engine itself is neither stopped nor released
        // here.
        reset()
        currentEngine = null
        listener = null
        engineFactory = null
        handoffPositionResolver = null
        restoreOptionProvider = null
        fallbackVeto = null
    }

    // Clears per-session counters and flags. The engine, fallback target, media spec, hooks,
    // pauseIntent and outputSurfaceMissing are kept.
    fun reset() {
        cancelFirstFrameTimer()
        errorCount = 0
        globalErrorCount = 0
        errorWindowStartMs = 0L
        firstFrameRendered = false
        hasFallenBack = false
        playStartMs = 0L
        engineStartMs = 0L
        playStarted = false
        codecDowngraded = false
        sameEngineRetried = false
        lastErrorCode = 0
        lastErrorMessage = ""
        fellBackFrom = null
        fallbackWasDeterministic = false
        fellBackAtSurfaceCap = false
        fellBackForGlStall = false
        vetoCount = 0
        vetoExtendedMs = 0L
        surfaceWait.reset()
        hostHeld.reset()
        // With playStarted now false, syncSurfaceWait stops both accumulators and cancels the cap
        // timer.
        syncSurfaceWait()
    }

    // ==================== Error Handling ====================

    /**
     * 错误处理
     *
     * 决策流程：
     * 0. MAO 源持续失败 → 不兜底
     * 1. 尺寸不支持 / 所有引擎都不支持 / 首帧前系统离线 → 不兜底，记录原因
     * 2. MAO pump panic、MAO 不支持的流、首帧后视频卡顿 → 直接兜底
     * 3. 首帧前错误 → 条件满足时先同引擎重开一次，否则兜底
     * 4. 全局累计 ≥10 次 → 兜底
     * 5. 5 秒窗口内 ≥3 次 → IJK 硬解先降级软解，否则兜底
     *
     * @return true if handled, false if not handled
     */
    fun onError(code: Int, message: String): Boolean {
        lastNoFallbackReason = null
        // This check runs even after a fallback or when no target exists, unlike the checks that
        // follow.
        if (isSourceStallWithoutFallback(currentEngineType, code)) {
            Log.w("EngineFallback", "no fallback: source keeps failing ($message)")
            tracer.log("fallback_mgr", "skip_fallback source_failing")
            lastNoFallbackReason = NO_FALLBACK_SOURCE_FAILING
            return false
        }
        // Once a fallback has happened, or when no target exists, every later error returns false
        // without being recorded or counted.
        if (!hasFallenBack && fallbackEngineType != null) {
            if (isUnsupportedSizeFailure(currentEngineType, code, message)) {
                Log.w("EngineFallback", "no fallback: device cannot decode this size ($message)")
                tracer.log("fallback_mgr", "skip_fallback unsupported_size")
                lastNoFallbackReason = NO_FALLBACK_UNSUPPORTED_SIZE
                return false
            }
            if (isUnsupportedWithoutAlternative(currentEngineType, code, message)) {
                Log.w("EngineFallback", "no fallback: stream unsupported on every engine ($message)")
                tracer.log("fallback_mgr", "skip_fallback unsupported_stream msg=$message")
                // The timer is cancelled on this path and the offline path, so a later timeout
                // cannot fall back after the error has been reported.
                cancelFirstFrameTimer()
                lastNoFallbackReason = NO_FALLBACK_UNSUPPORTED_STREAM
                return false
            }
            if (shouldReportOfflineWithoutFallback(
                    currentEngineType, code, firstFrameRendered, connectivityOrNull()
                )
            ) {
                Log.w("EngineFallback", "no fallback: system offline before first frame ($message)")
                tracer.log("fallback_mgr", "skip_fallback offline")
                cancelFirstFrameTimer()
                lastNoFallbackReason = NO_FALLBACK_OFFLINE
                return false
            }
            lastErrorCode = code
            lastErrorMessage = message
            val now = SystemClock.elapsedRealtime()

            // Pump panic and -23 pick INIT_FAILURE before the first frame and CONSECUTIVE_ERRORS
            // after it, without touching the counters.
            if (shouldFallBackOnPumpPanic(currentEngineType, code)) {
                tracer.log("fallback_mgr", "pump_panic code=$code firstFrame=$firstFrameRendered")
                return triggerFallback(if (firstFrameRendered) FallbackReason.CONSECUTIVE_ERRORS else FallbackReason.INIT_FAILURE)
            }

            if (shouldFallBackOnUnsupported(currentEngineType, code)) {
                tracer.log(
                    "fallback_mgr",
                    "unsupported code=$code firstFrame=$firstFrameRendered msg=$message"
                )
                return triggerFallback(if (firstFrameRendered) FallbackReason.CONSECUTIVE_ERRORS else FallbackReason.INIT_FAILURE)
            }

            if (shouldFallBackOnVideoStall(code, firstFrameRendered)) {
                tracer.log("fallback_mgr", "video_stall_escalated code=$code")
                return triggerFallback(FallbackReason.CONSECUTIVE_ERRORS)
            }

            // Pre-first-frame errors bypass the counters. They lead either to one same-engine
            // retry or to an immediate INIT_FAILURE fallback.
            if (shouldFallBackOnPreFirstFrameError(
                    firstFrameRendered, now - playStartMs, pauseIntent, outputSurfaceMissing
                )
            ) {
                tracer.log(
                    "fallback_mgr",
                    "pre_first_frame_error code=$code elapsed=${now - playStartMs}ms"
                )
                // Held time is subtracted, so paused or surface-less waiting does not use up the
                // retry budget. Example: 9000 ms since start with 5000 ms held gives 4000, and
                // then a budget of min(6000, 8000) = 6000.
                val sinceStart = sameEngineRetrySinceStartMs(now - playStartMs, hostHeld.totalMs())
                val budget = sameEngineRetryBudgetMs(
                    currentEngineType, code, firstFrameRendered,
                    connectivityOrNull(), sameEngineRetried, sinceStart
                )
                // A rejected or failed retry falls through to the fallback engine.
                if (budget != null && retrySameEngine(budget)) return true
                return triggerFallback(FallbackReason.INIT_FAILURE)
            }

            // 重置错误窗口
            if (now - errorWindowStartMs > 5000L) {
                errorCount = 0
                errorWindowStartMs = now
            }
            errorCount++
            globalErrorCount++

            // 总量闸先于软解降级，避免降级后仍反复失败时无限循环。
            if (globalErrorCount >= 10) {
                // Example: ten counted errors spread over minutes reach this gate even though no
                // single 5 s window ever holds three.
                return triggerFallback(FallbackReason.CONSECUTIVE_ERRORS)
            }

            // Third error in one window: an IJK engine not yet in software mode is downgraded in
            // place. Anything else, or a downgrade that is rejected or fails, falls back.
            return if (errorCount >= 3) {
                val engine = currentEngine
                if (engine is IjkEngine && engine.codecMode != IjkBridge.CodecMode.SOFTWARE && triggerCodecDowngrade()) {
                    true
                } else {
                    triggerFallback(FallbackReason.CONSECUTIVE_ERRORS)
                }
            } else {
                false
            }
        }
        return false
    }

    /**
     * 硬件解码失败
     */
    fun onHardwareDecodeFailed(): Boolean {
        // Same guard as onError, but without counters or a retry; the fallback engine is tried
        // directly.
        return if (!hasFallenBack && fallbackEngineType != null) {
            triggerFallback(FallbackReason.HARDWARE_DECODE_FAIL)
        } else {
            false
        }
    }

    /**
     * 输出 Surface 丢失/恢复。
     *
     * 丢失时停止首帧超时计时器；恢复时若播放已开始、未出首帧、未兜底、有兜底目标且无暂停意图，
     * 重新启动计时器。
     */
    fun onOutputSurfaceChanged(hasSlot: Boolean) {
        val missing = !hasSlot
        // Repeated notifications with an unchanged state are ignored, so duplicates do not reset
        // the accumulator.
        if (outputSurfaceMissing == missing) return
        outputSurfaceMissing = missing
        // Reset on every transition. The cap therefore counts unpaused time within the current
        // missing-surface stretch only.
        surfaceWait.reset()
        if (!hasSlot) {
            // Surface 丢失时首帧出不来，停表改由 Surface 等待计时兜底
            if (firstFrameTimer != null) {
                cancelFirstFrameTimer()
                tracer.log("fallback_mgr", "first_frame_timer_stopped_no_surface")
            }
        } else {
            if (shouldRunFirstFrameTimer(
                    playStarted, firstFrameRendered, hasFallenBack,
                    fallbackEngineType != null, pauseIntent, hasSlot = true
                )
            ) {
                // A full fresh timeout is used, because the stopped timer's deadline was
                // discarded.
                startFirstFrameTimer()
                tracer.log("fallback_mgr", "first_frame_timer_restarted_surface")
            }
        }
        // Restarts or stops the surface-wait and held accumulators to match the new surface state,
        // and reposts the cap timer.
        syncSurfaceWait()
    }

    /**
     * 暂停意图变化。
     *
     * 暂停不算"超时没出首帧" → 停止首帧超时计时器；
     * 恢复时条件满足才重启计时器。
     */
    fun onPauseIntentChanged(paused: Boolean) {
        // Repeated notifications with the same intent are ignored.
        if (pauseIntent == paused) return
        pauseIntent = paused
        if (paused) {
            // 暂停 → 停止超时计时器
            if (firstFrameTimer != null) {
                cancelFirstFrameTimer()
                tracer.log("fallback_mgr", "first_frame_timer_stopped_paused")
            }
        } else {
            // 恢复 → 条件满足时重启计时器
            if (shouldRunFirstFrameTimer(
                    playStarted, firstFrameRendered, hasFallenBack,
                    fallbackEngineType != null, paused = false, !outputSurfaceMissing
                )
            ) {
                // Like the surface case, resuming arms a full fresh timeout, not the remainder of
                // the cancelled one.
                startFirstFrameTimer()
                tracer.log("fallback_mgr", "first_frame_timer_restarted_resumed")
            }
        }
        // Paused time stops counting toward the surface cap but counts as host-held time.
        syncSurfaceWait()
    }

    // ==================== Fallback Triggers ====================

    internal fun triggerFallback(reason: FallbackReason): Boolean {
        // Any missing piece aborts before side effects, and the caller then treats the event as
        // unhandled.
        val engine = currentEngine ?: return false
        val fallbackType = fallbackEngineType ?: return false
        val factory = engineFactory ?: return false

        // An override from EngineSelector, when set, replaces the native availability check.
        if (fallbackType == EngineType.IJK &&
            !(EngineSelector.ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable())
        ) {
            Log.w("EngineFallback", "fallback target IJK native unavailable (trimmed build), aborting fallback")
            tracer.log("fallback_mgr", "fallback_aborted_ijk_unavailable")
            // Clearing the target makes the manager single-engine. Later errors and timers stop
            // trying to fall back, until restoreFallbackEngine or triggerFallbackTo sets a target
            // again.
            fallbackEngineType = null
            return false
        }

        // Both timers are cancelled before the listener is consulted, and a rejection does not
        // rearm them.
        cancelFirstFrameTimer()
        cancelSurfaceWaitCapTimer()
        // Captured before the swap, so fellBackAtSurfaceCap reflects the condition that caused
        // this fallback.
        val atSurfaceCap = isSurfaceWaitCapReached
        val savedState = snapshotForHandoff(engine)
        val event = FallbackEvent(
            reason = reason,
            fromEngine = currentEngineType,
            toEngine = fallbackType,
            savedPositionMs = savedState.positionMs,
            url = savedState.url,
            progress = fallbackProgressSnapshot()
        )
        // Only an explicit false rejects; with no listener, the fallback proceeds.
        if (listener?.onBeforeFallback(event) == false) {
            Log.i("EngineFallback", "fallback rejected by listener reason=${reason.name} progress=${event.progress}")
            tracer.log("fallback_mgr", "fallback_listener_rejected reason=${reason.name} ${formatProgress(event.progress)}")
            return false
        }
        // Clears the cached strategy keyed by host, codec and size, except for GL_STALL. A URL
        // without a host uses "unknown".
        currentMediaSpec?.let { cachedMedia ->
            if (reason != FallbackReason.GL_STALL) {
                val host = Uri.parse(cachedMedia.url).host ?: "unknown"
                strategyCache.clearStrategy(host, cachedMedia.vCodec, cachedMedia.width, cachedMedia.height)
            }
        }
        // Evaluated against lastErrorCode and lastErrorMessage, which persist across calls until
        // reset, whatever the current reason is.
        val isDeterministicMaoFailure = isDeterministicMaoFailure(event.fromEngine, lastErrorCode, lastErrorMessage)
        Log.i(
            "EngineFallback",
            "fallback from=${event.fromEngine.name} to=${fallbackType.name} reason=${reason.name} " +
                "lastError=$lastErrorCode deterministic=$isDeterministicMaoFailure atSurfaceCap=$atSurfaceCap " +
                formatProgress(event.progress)
        )

        try {
            // 摘掉旧引擎的回调，忽略其销毁过程中的事件
            engine.setListener(null)
            // Exceptions from stop, release, the factory or restoreState go to onFallbackFailed
            // before any state field below is updated.
            engine.stop()
            engine.release()

            val fallbackEngine = factory(fallbackType)

            // The snapshot taken before release is handed to the new engine.
            fallbackEngine.restoreState(savedState)

            engineStartMs = SystemClock.elapsedRealtime()
            currentEngine = fallbackEngine
            currentEngineType = fallbackType
            // Clearing the target and setting hasFallenBack stop onError, both timers and
            // restoreFallbackEngine from trying another fallback.
            fallbackEngineType = null
            hasFallenBack = true
            fellBackFrom = event.fromEngine
            // These flags and fellBackFrom are read by updateSuccessfulStrategy on the next first
            // frame.
            fallbackWasDeterministic = isDeterministicMaoFailure
            fellBackAtSurfaceCap = atSurfaceCap
            fellBackForGlStall = reason == FallbackReason.GL_STALL

            listener?.onFallbackCompleted(event)
            return true
        } catch (e: Throwable) {
            // Non-Exception throwables are wrapped, so the listener always receives an Exception.
            listener?.onFallbackFailed(event, if (e is Exception) e else RuntimeException(e))
            return false
        }
    }

    /**
     * 定向兜底：直接切到 [target]。已是当前引擎或 MAO 不可用时不触发；
     * 切换失败时恢复原兜底目标。
     */
    internal fun triggerFallbackTo(target: EngineType, reason: FallbackReason): Boolean {
        // Unlike the onError path, this works even after an earlier fallback, because it supplies
        // its own target.
        if (currentEngine == null || target == currentEngineType) return false
        if (target == EngineType.MAO &&
            !(EngineSelector.maoAvailabilityOverride ?: MaoPlayerNative.isNativeAvailable())
        ) {
            tracer.log("fallback_mgr", "fallback_to_aborted_mao_unavailable reason=${reason.name}")
            return false
        }
        val previous = fallbackEngineType
        fallbackEngineType = target
        val triggered = triggerFallback(reason)
        // The previous target comes back only on failure. On success, triggerFallback has already
        // cleared it.
        if (!triggered) fallbackEngineType = previous
        return triggered
    }

    // Replaces IJK with a fresh IJK forced to software decoding. currentEngineType and the
    // fallback target stay as they are.
    private fun triggerCodecDowngrade(): Boolean {
        val engine = currentEngine ?: return false
        val factory = engineFactory ?: return false
        if (engine !is IjkEngine) return false

        val savedState = snapshotForHandoff(engine)
        // From and to are the same type, and no progress snapshot is attached.
        val event = FallbackEvent(FallbackReason.CODEC_DOWNGRADE, currentEngineType, currentEngineType, savedState.positionMs, savedState.url)
        if (listener?.onBeforeFallback(event) == false) {
            return false
        }
        currentMediaSpec?.let { cachedMedia ->
            val host = Uri.parse(cachedMedia.url).host ?: "unknown"
            strategyCache.clearStrategy(host, cachedMedia.vCodec, cachedMedia.width, cachedMedia.height)
        }

        try {
            // 摘掉旧引擎的回调，忽略其销毁过程中的事件
            engine.setListener(null)
            engine.stop()
            engine.release()

            val downgraded = factory(currentEngineType)
            if (downgraded is IjkEngine) {
                // Software decoding is forced before the saved state is restored.
                downgraded.forceSoftwareDecode()
            }
            downgraded.restoreState(savedState)

            engineStartMs = SystemClock.elapsedRealtime()
            currentEngine = downgraded
            codecDowngraded = true
            // A first frame is expected again from the new instance, so the timer is rearmed with
            // a full window.
            firstFrameRendered = false
            startFirstFrameTimer()
            syncSurfaceWait()
            listener?.onFallbackCompleted(event)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    // Rebuilds the same engine type once. The new instance has only budgetMs to produce a first
    // frame.
    private fun retrySameEngine(budgetMs: Long): Boolean {
        val oldEngine = currentEngine ?: return false
        val factory = engineFactory ?: return false
        val saved = snapshotForHandoff(oldEngine)
        val ev = FallbackEvent(
            FallbackReason.SAME_ENGINE_RETRY, currentEngineType, currentEngineType,
            saved.positionMs, saved.url
        )
        if (listener?.onBeforeFallback(ev) == false) return false
        // Set before the attempt, so even a failed retry uses up the single chance.
        sameEngineRetried = true
        cancelFirstFrameTimer()
        Log.i(
            "EngineFallback",
            "retry same engine=${currentEngineType.name} after err=$lastErrorCode " +
                "($lastErrorMessage) pos=${saved.positionMs}ms budget=${budgetMs}ms"
        )
        tracer.log(
            "fallback_mgr",
            "retry_same_engine engine=${currentEngineType.name} err=$lastErrorCode budget=$budgetMs"
        )
        return try {
            // 摘掉旧引擎的回调，忽略其销毁过程中的事件
            oldEngine.setListener(null)
            oldEngine.stop()
            oldEngine.release()
            val fresh = factory(currentEngineType)
            // If restoreState throws, the fresh instance is released before the error reaches the
            // outer handler.
            try {
                fresh.restoreState(saved)
            } catch (e: Throwable) {
                runCatching { fresh.release() }
                throw e
            }
            engineStartMs = SystemClock.elapsedRealtime()
            currentEngine = fresh
            firstFrameRendered = false
            // The window is the budget rather than the normal timeout. It is still not started
            // while paused or surface-less.
            startFirstFrameTimer(budgetMs)
            syncSurfaceWait()
            listener?.onFallbackCompleted(ev)
            true
        } catch (e: Throwable) {
            Log.w("EngineFallback", "retry same engine failed: ${e.message}")
            tracer.log("fallback_mgr", "retry_same_engine_failed error=${e.message}")
            // False here sends onError on to triggerFallback.
            false
        }
    }

    // Manual engine change. Unlike the automatic paths, it sets currentEngineType to the target
    // and recomputes the fallback target through EngineSelector. Returns the new engine, or null
    // on rejection or failure.
    fun userSwitch(targetEngine: EngineType): PlayEngine? {
        val engine = currentEngine ?: return null
        val factory = engineFactory ?: return null

        val savedState = snapshotForHandoff(engine)
        val event = FallbackEvent(FallbackReason.USER_SWITCH, currentEngineType, targetEngine, savedState.positionMs, savedState.url)
        if (listener?.onBeforeFallback(event) == false) {
            return null
        }

        try {
            // 摘掉旧引擎的回调，忽略其销毁过程中的事件
            engine.setListener(null)
            engine.stop()
            engine.release()

            val newEngine = factory(targetEngine)
            newEngine.restoreState(savedState)

            engineStartMs = SystemClock.elapsedRealtime()
            currentEngine = newEngine
            currentEngineType = targetEngine

            // 重新计算兜底
            fallbackEngineType = EngineSelector.getAvailableFallbackEngine(targetEngine)
            // Clearing hasFallenBack allows automatic fallback again for the new engine. Timers,
            // counters and the strategy flags are not touched here.
            hasFallenBack = false

            listener?.onFallbackCompleted(event)
            return newEngine
        } catch (e: Throwable) {
            listener?.onFallbackFailed(event, if (e is Exception) e else RuntimeException(e))
            return null
        }
    }

    // ==================== First Frame Timer ====================

    private fun firstFrameTimeoutMs(): Long {
        // Provider exceptions are caught and treated as an unknown size. Only the WIFI network
        // type gets the shorter base.
        val opt = try {
            restoreOptionProvider?.invoke()
        } catch (e: Exception) {
            // 取不到选项只影响本次超时估算
            Log.w("EngineFallback", "option provider failed: ${e.message}")
            null
        }
        return firstFrameTimeoutFor(
            wifi = networkMonitor.networkType() == NetworkType.WIFI,
            width = opt?.expectedVideoWidth ?: 0,
            height = opt?.expectedVideoHeight ?: 0
        )
    }

    // The default argument is evaluated per call, so the network type and options are read at arm
    // time.
    private fun startFirstFrameTimer(timeoutMs: Long = firstFrameTimeoutMs()) {
        // Cancels first, so any earlier timer is dropped even when no new one is started.
        cancelFirstFrameTimer()
        if (pauseIntent) {
            tracer.log("fallback_mgr", "first_frame_timer_not_started_paused")
            return
        }
        if (outputSurfaceMissing) {
            tracer.log("fallback_mgr", "first_frame_timer_not_started_no_surface")
            return
        }
        val now = SystemClock.elapsedRealtime()
        firstFrameArmedAtMs = now
        // Opens a new window: checkpoint, arm time and extension count are reset, and progress
        // extensions are measured from here.
        firstFrameProgressCheckpoint = currentEngine?.readProgress()
        firstFrameExtensions = 0
        scheduleFirstFrameTimer(now + timeoutMs)
    }

    // The deadline is stored apart from the Runnable so seek rearm and progress extension can
    // compare against it. A deadline already past posts with zero delay.
    private fun scheduleFirstFrameTimer(deadlineMs: Long) {
        firstFrameTimer?.let { mainHandler.removeCallbacks(it) }
        // Each schedule posts a new Runnable and remembers it, so cancelFirstFrameTimer removes
        // exactly the pending one.
        val timer = Runnable { onFirstFrameTimerFired() }
        firstFrameTimer = timer
        firstFrameDeadlineMs = deadlineMs
        mainHandler.postDelayed(timer, (deadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
    }

    private fun cancelFirstFrameTimer() {
        firstFrameTimer?.let { mainHandler.removeCallbacks(it) }
        // A null firstFrameTimer is how other methods detect that no timer is pending.
        // firstFrameDeadlineMs keeps its last value.
        firstFrameTimer = null
    }

    private fun cancelSurfaceWaitCapTimer() {
        surfaceWaitCapTimer?.let { mainHandler.removeCallbacks(it) }
        surfaceWaitCapTimer = null
    }

    private fun syncHostHeld() {
        // Counts held time only between play start and first frame, while paused or surface-less.
        hostHeld.setRunning(playStarted && !firstFrameRendered && (pauseIntent || outputSurfaceMissing))
    }

    /** 同步 Surface 等待计时，并按剩余额度挂起等待上限计时器。 */
    private fun syncSurfaceWait() {
        syncHostHeld()
        // Surface waiting counts only when not paused, so paused time never moves toward the 30 s
        // cap.
        surfaceWait.setRunning(playStarted && outputSurfaceMissing && !pauseIntent)
        cancelSurfaceWaitCapTimer()
        if (surfaceWait.isRunning && !firstFrameRendered && !hasFallenBack) {
            // The cap timer fires after the remaining allowance. Example: with 12000 ms
            // accumulated it posts after 18000 ms. A total at or over the cap posts immediately.
            val delayMs = (SURFACE_WAIT_CAP_MS - surfaceWait.totalMs()).coerceAtLeast(0L)
            val timer = Runnable {
                surfaceWaitCapTimer = null
                onSurfaceWaitCapTimer()
            }
            surfaceWaitCapTimer = timer
            mainHandler.postDelayed(timer, delayMs)
        }
    }

    /**
     * 首帧窗口内读数仍在增长时延长截止时间。
     *
     * @return 距新截止时间的剩余毫秒；不延期时返回 0
     */
    internal fun holdFirstFrameTimeoutForProgress(source: String = "watchdog"): Long {
        // Returns 0 when no timer is pending or a fallback is no longer possible. Callers read 0
        // as "no hold".
        if (firstFrameTimer == null || firstFrameRendered || hasFallenBack || fallbackEngineType == null) return 0L
        val now = SystemClock.elapsedRealtime()
        // An extension already in force is reported without reading progress again, so repeated
        // watchdog calls cannot stack extensions before the current one expires.
        if (firstFrameExtensions > 0 && firstFrameDeadlineMs > now) {
            return firstFrameDeadlineMs - now
        }
        val progress = currentEngine?.readProgress()
        val checkpoint = firstFrameProgressCheckpoint
        val extended = progressExtendedDeadlineMs(checkpoint, progress, now, firstFrameArmedAtMs, firstFrameDeadlineMs)
        if (extended == null) {
            // The cap is logged only when progress would have qualified or an extension already
            // happened, so plain stalls stay quiet.
            if (firstFrameExtensions > 0 ||
                checkpoint != null && progress != null &&
                progress.engineId == checkpoint.engineId &&
                progress.bytes - checkpoint.bytes >= FIRST_FRAME_PROGRESS_MIN_BYTES
            ) {
                tracer.log(
                    "fallback_mgr",
                    "first_frame_progress_cap source=$source waitedMs=${now - firstFrameArmedAtMs} " +
                        "extensions=$firstFrameExtensions"
                )
            }
            return 0L
        }
        // Both values are non-null here, because progressExtendedDeadlineMs only returns a value
        // when both are present.
        val recentBytes = progress!!.bytes - checkpoint!!.bytes
        // The checkpoint moves forward, so the next extension needs another 64 KiB of fresh data.
        firstFrameProgressCheckpoint = progress
        // An equal deadline means the clamp kept the old one. No reschedule happens and no
        // extension is counted, yet the positive remainder is still returned.
        if (extended != firstFrameDeadlineMs) {
            firstFrameExtensions++
            scheduleFirstFrameTimer(extended)
        }
        Log.i(
            "EngineFallback",
            "first frame timeout held by progress source=$source recentBytes=$recentBytes holdMs=${extended - now}"
        )
        tracer.log(
            "fallback_mgr",
            "first_frame_progress_extend source=$source recentBytes=$recentBytes holdMs=${extended - now} " +
                "sinceArmMs=${now - firstFrameArmedAtMs} extensions=$firstFrameExtensions"
        )
        return extended - now
    }

    // ==================== Veto + Timeout Handler ====================

    /**
     * 首帧计时器到点：读数仍在增长则延期；否则先征询兜底否决，
     * 被否决且额度未用完时重挂计时器，不然触发兜底。
     */
    private fun onFirstFrameTimerFired() {
        // Rechecks state at fire time. Any of these makes the firing a no-op without rearming.
        if (firstFrameRendered || hasFallenBack || fallbackEngineType == null || pauseIntent || outputSurfaceMissing) return
        // A positive hold means the timer was already rescheduled or is still in force, so this
        // firing ends here.
        if (holdFirstFrameTimeoutForProgress("timer") > 0L) return
        val vetoReason = consultFallbackVeto()
        if (vetoReason != null) {
            // Vetoes are counted only when a rearm is granted. Once the allowance is used up, the
            // hook's objection is logged and the fallback proceeds.
            val rearmMs = vetoRearmDelayMs(vetoCount, vetoExtendedMs)
            if (rearmMs != null) {
                vetoCount++
                vetoExtendedMs += rearmMs
                Log.i(
                    "EngineFallback",
                    "fallback_vetoed reason=$vetoReason count=$vetoCount rearmMs=$rearmMs " +
                        "extendedMs=$vetoExtendedMs ${formatProgress(fallbackProgressSnapshot())}"
                )
                tracer.log(
                    "fallback_mgr",
                    "fallback_vetoed reason=$vetoReason count=$vetoCount rearmMs=$rearmMs extendedMs=$vetoExtendedMs"
                )
                rearmFirstFrameTimerForVeto(rearmMs)
                return
            }
            Log.i(
                "EngineFallback",
                "fallback_veto_exhausted reason=$vetoReason count=$vetoCount extendedMs=$vetoExtendedMs"
            )
            tracer.log(
                "fallback_mgr",
                "fallback_veto_exhausted reason=$vetoReason count=$vetoCount extendedMs=$vetoExtendedMs"
            )
        }
        // Reached with no veto hook, a blank or failing veto, or a used-up allowance.
        triggerFallback(FallbackReason.FIRST_FRAME_TIMEOUT)
    }

    private fun onSurfaceWaitCapTimer() {
        // Needs the surface still missing and playback not paused. Otherwise this firing is stale
        // and does nothing.
        if (firstFrameRendered || hasFallenBack || fallbackEngineType == null || pauseIntent || !outputSurfaceMissing) return
        // If the accumulated time is still under the cap, syncSurfaceWait reposts for the
        // remainder.
        if (!isSurfaceWaitCapReached) {
            syncSurfaceWait()
            return
        }
        Log.w("EngineFallback", "no output surface for ${surfaceWait.totalMs()}ms (not paused), stop waiting")
        tracer.log("fallback_mgr", "first_frame_wait_surface_cap_reached")
        // Reported as FIRST_FRAME_TIMEOUT. triggerFallback reads isSurfaceWaitCapReached, which
        // sets fellBackAtSurfaceCap and later blocks the strategy write.
        triggerFallback(FallbackReason.FIRST_FRAME_TIMEOUT)
    }

    private fun rearmFirstFrameTimerForVeto(delayMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // Only the checkpoint is refreshed. Arm time and extension count stay, so the 21 s
        // progress cap is still measured from the original arm.
        firstFrameProgressCheckpoint = try {
            currentEngine?.readProgress()
        } catch (e: Exception) {
            null
        }
        scheduleFirstFrameTimer(now + delayMs)
    }

    /** 征询兜底否决；返回非空白原因表示本次兜底被否决。 */
    private fun consultFallbackVeto(): String? {
        // Without a hook, an engine or a target there is nothing to veto.
        val veto = fallbackVeto ?: return null
        val engine = currentEngine ?: return null
        val target = fallbackEngineType ?: return null
        // If saveState fails, the event uses position 0 and the media spec URL, or an empty
        // string.
        val state = try {
            engine.saveState()
        } catch (e: Exception) {
            null
        }
        val event = FallbackEvent(
            reason = FallbackReason.FIRST_FRAME_TIMEOUT,
            fromEngine = currentEngineType,
            toEngine = target,
            savedPositionMs = state?.positionMs ?: 0L,
            url = state?.url ?: currentMediaSpec?.url ?: "",
            progress = fallbackProgressSnapshot()
        )
        return try {
            // A blank string counts as no veto, and a hook that throws also lets the fallback
            // proceed.
            veto(event)?.takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            Log.w("EngineFallback", "fallback veto hook failed, fall back as usual: ${e.message}")
            null
        }
    }

    /** 有否决回调且仍可否决时，征询是否推迟看门狗触发的兜底。 */
    fun shouldDeferWatchdogFallback(): Boolean {
        // Lets an external watchdog ask the same veto hook. It only checks that allowance remains;
        // it neither increments vetoCount nor rearms anything.
        if (fallbackVeto == null || firstFrameRendered || hasFallenBack || firstFrameTimer == null) return false
        if (vetoRearmDelayMs(vetoCount, vetoExtendedMs) == null) return false
        val reason = consultFallbackVeto() ?: return false
        tracer.log("fallback_mgr", "watchdog_fallback_deferred_veto reason=$reason count=$vetoCount")
        return true
    }

    // Unavailable values are -1: no play start, no progress, or a checkpoint from another engine.
    // Example: checkpoint at 200000 bytes and 330000 now on the same engineId gives recentBytes
    // 130000.
    private fun fallbackProgressSnapshot(): FallbackProgress {
        val now = SystemClock.elapsedRealtime()
        val progress = try {
            currentEngine?.readProgress()
        } catch (e: Exception) {
            null
        }
        val checkpoint = firstFrameProgressCheckpoint
        return FallbackProgress(
            sinceStartMs = if (playStartMs > 0L) now - playStartMs else -1L,
            readBytes = progress?.bytes ?: -1L,
            readPackets = progress?.packets ?: -1L,
            recentBytes = if (progress != null && checkpoint != null && progress.engineId == checkpoint.engineId) {
                progress.bytes - checkpoint.bytes
            } else {
                -1L
            },
            lastPacketAgoMs = if (progress != null && progress.lastPacketAtMs >= 0L) now - progress.lastPacketAtMs else -1L,
            extensions = firstFrameExtensions
        )
    }

    private fun formatProgress(progress: FallbackProgress?): String {
        if (progress == null) return "progress=none"
        // Shared text form for log and tracer lines; readPackets is left out.
        return "sinceStartMs=${progress.sinceStartMs} readBytes=${progress.readBytes} " +
            "recentBytes=${progress.recentBytes} lastPktAgoMs=${progress.lastPacketAgoMs} " +
            "extensions=${progress.extensions}"
    }

    private fun connectivityOrNull(): Connectivity? {
        // Exceptions become null, which refuses a same-engine retry and never reports offline.
        return try {
            networkMonitor.connectivity()
        } catch (e: Exception) {
            null
        }
    }

    /** 保存当前引擎状态，若设置了交接位置回调则用其结果修正播放位置。 */
    private fun snapshotForHandoff(engine: PlayEngine): PlayEngine.PlaybackState {
        // saveState is called outside the resolver's error handling, so its exceptions reach the
        // caller.
        val saved = checkNotNull(engine.saveState()) { "engine has no state to hand off" }
        val resolver = handoffPositionResolver ?: return saved
        val resolved = try {
            resolver(saved.positionMs).coerceAtLeast(0L)
        } catch (e: Exception) {
            Log.w("EngineFallback", "handoff position resolver failed, keep engine position: ${e.message}")
            return saved
        }
        Log.i("EngineFallback", "handoff position: engine=${saved.positionMs}ms use=${resolved}ms")
        tracer.log("fallback_mgr", "handoff_position engine=${saved.positionMs} use=$resolved")
        // Returns the original object when unchanged, otherwise a copy with only positionMs
        // replaced.
        return if (resolved == saved.positionMs) saved else saved.copy(positionMs = resolved)
    }

    /** Surface 缺失且累计等待已达 [SURFACE_WAIT_CAP_MS]。 */
    val isSurfaceWaitCapReached: Boolean
        get() = outputSurfaceMissing && surfaceWait.totalMs() >= SURFACE_WAIT_CAP_MS

    private fun updateSuccessfulStrategy() {
        // The surface-cap and GL_STALL flags are checked first; they block the write whatever
        // memoryWriteSkipReason would say.
        if (fellBackAtSurfaceCap) {
            Log.i("EngineFallback", "strategy_cache not written: surface_wait_cap engine=${currentEngineType.name}")
            tracer.log("fallback_mgr", "strategy_cache_skip reason=surface_wait_cap engine=${currentEngineType.name}")
            return
        }
        if (fellBackForGlStall) {
            Log.i("EngineFallback", "strategy_cache not written: gl_stall_reopen engine=${currentEngineType.name}")
            tracer.log("fallback_mgr", "strategy_cache_skip reason=gl_stall_reopen engine=${currentEngineType.name}")
            return
        }
        // 是否写缓存由 memoryWriteSkipReason 统一判断：
        //   - 用户强制引擎或处于暂停时不写；
        //   - MAO 非确定性失败后的兜底不写；
        //   - 缓存命中且未降级时不重复写。
        val skipReason = memoryWriteSkipReason(
            preferredEngine, pauseIntent,
            choiceFromCache && !codecDowngraded, currentEngineType,
            fellBackFrom, fallbackWasDeterministic, codecDowngraded
        )
        if (skipReason != null) {
            Log.i("EngineFallback", "strategy_cache not written: $skipReason engine=${currentEngineType.name}")
            tracer.log("fallback_mgr", "strategy_cache_skip reason=$skipReason engine=${currentEngineType.name}")
            return
        }
        // Without a media spec there is no key for the entry, so this returns quietly.
        val media = currentMediaSpec ?: return
        val host = Uri.parse(media.url).host ?: "unknown"

        // codecMode 写入 IJK 解码模式的 ordinal
        val codecModeOrdinal = when (val e = currentEngine) {
            is IjkEngine -> e.codecMode.ordinal
            else -> 0 // 非 IJK 引擎写 0
        }
        // Reason text is "fallback_from_<engine>_err<code>" after a fallback, otherwise
        // "codec_downgrade" or "primary". Example: a fallback from MAO after code -9010 writes
        // "fallback_from_MAO_err-9010".
        val reason = fellBackFrom?.let { "fallback_from_${it.name}_err$lastErrorCode" }
            ?: if (codecDowngraded) "codec_downgrade" else "primary"
        // codecMode stores the live IJK engine's CodecMode ordinal, so reordering that enum
        // changes what stored entries mean. Other engines store 0.
        strategyCache.saveStrategy(
            host = host,
            variant = media.vCodec,
            width = media.width,
            height = media.height,
            engine = currentEngineType,
            codecMode = codecModeOrdinal,
            note = reason
        )
        Log.i("EngineFallback", "strategy_cache written: engine=${currentEngineType.name} codecMode=$codecModeOrdinal why=$reason")
        tracer.log("fallback_mgr", "strategy_cache_write engine=${currentEngineType.name} why=$reason")
    }

    // ==================== Restore Fallback Engine ====================

    /**
     * 未配置兜底时重新设定兜底目标。
     *
     * 已兜底、已有兜底目标、目标为当前引擎或 AUTO、目标引擎不可用时返回 false。
     */
    fun restoreFallbackEngine(target: EngineType): Boolean {
        // Applies only while no fallback has happened and none is configured. One such case is
        // after triggerFallback cleared an unavailable IJK target.
        if (currentEngine == null || hasFallenBack ||
            fallbackEngineType != null || target == currentEngineType
        ) return false
        if (target == EngineType.AUTO) return false
        // The same availability overrides as the fallback paths. Types other than IJK and MAO are
        // accepted without a check.
        if (target == EngineType.IJK &&
            !(EngineSelector.ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable())
        ) return false
        if (target == EngineType.MAO &&
            !(EngineSelector.maoAvailabilityOverride ?: MaoPlayerNative.isNativeAvailable())
        ) return false
        // Setting the target turns isForcedWithoutFallback false and lets onError fall back again.
        // The MAO no-backup lambda installed in bind sees this change.
        fallbackEngineType = target
        tracer.log("fallback_mgr", "fallback_restored target=${target.name} from=${currentEngineType.name}")
        return true
    }
}
