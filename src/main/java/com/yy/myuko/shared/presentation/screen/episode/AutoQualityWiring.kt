/*
 * Connects the episode screen's playback state to an adaptive-quality controller. Extension
 * helpers turn a `Playing` state into a filtered level list and a facts bundle, and turn the
 * player's byte-rate network snapshot into a bit-rate snapshot. `autoQualityTickFlow` paces
 * polling and pauses while the app is in the background. `AutoQualityWiring` keeps per-episode
 * state across ticks: it resets on an episode change, syncs levels and mode, reconciles the
 * previous step in `settle`, then asks the controller for a decision and turns it into a switch
 * action. Buffering callbacks arrive between ticks, and the wiring forwards them so the controller
 * sees each stall interval.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot
import com.yy.myuko.feature.videoplayer.player.isOnline
import com.yy.myuko.shared.domain.playback.AutoQualityController
import com.yy.myuko.shared.domain.playback.AutoQualityDecision
import com.yy.myuko.shared.domain.playback.AutoQualityLevel
import com.yy.myuko.shared.domain.playback.AutoQualityMode
import com.yy.myuko.shared.domain.playback.AutoQualityReason
import com.yy.myuko.shared.domain.playback.AutoQualitySnapshot
import com.yy.myuko.shared.domain.playback.AutoQualitySwitchPolicy
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import com.yy.myuko.shared.presentation.screen.episode.component.smoothAlternative
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Shared logger for the structured `event=... key=value` lines written by the wiring below.
 */
internal val abrLog = logger("AutoQuality")

/** 字节/秒换算为比特/秒；null 原样返回。 */
internal fun Long?.bytesPerSecToBitsPerSec(): Long? = this?.let { it * 8L }

/** 把 [PlaybackNetworkSnapshot] 映射为 ABR 决策用的 [AutoQualitySnapshot]。 */
internal fun PlaybackNetworkSnapshot.toAutoQualitySnapshot(nowEpochMs: Long): AutoQualitySnapshot =
    AutoQualitySnapshot(
        atMs = nowEpochMs,
        throughputBps = throughputBps.bytesPerSecToBitsPerSec(),
        bufferAheadMs = bufferAheadMs,
        noDataMs = noDataDurationMs,
    )

/**
 * 自动档档位映射：`include` 为调用点的档位过滤，保留下来的档位经
 * [AutoQualitySwitchPolicy.levelOf] 转为 [AutoQualityLevel]。
 */
internal fun PlaybackState.Playing.autoQualityLevels(
    nowEpochMs: Long,
    sameEpisodeReexchangeUsed: Boolean,
    include: (QualityOptionUiModel) -> Boolean,
): List<AutoQualityLevel> {
    // This is evaluated once, before mapping, so every level in the returned list uses the same
    // re-exchange answer.
    val reexchangeFreeNow = reexchangeFreeNow(sameEpisodeReexchangeUsed)
    return qualityOptions
        .filter(include)
        .map { option ->
            AutoQualitySwitchPolicy.levelOf(
                code = option.quality.code,
                rank = parseQualityRank(option.quality.code),
                playUrl = option.playUrl,
                expiresAtEpochMs = option.urlExpiresAtEpochMs,
                isLocal = option.isLocal,
                nowEpochMs = nowEpochMs,
                sameEpisodeReexchangeFreeNow = reexchangeFreeNow,
            )
        }
}

/**
 * 汇总自动档决策所需的事实：当前选中档始终计入档位表，其余档位按 `include` 过滤；
 * 任一切档请求/结果/应用中/排队请求存在即视为切档进行中，来源取最新的那一个请求。
 */
internal fun PlaybackState.Playing.autoQualityFacts(
    nowEpochMs: Long,
    sameEpisodeReexchangeUsed: Boolean,
    include: (QualityOptionUiModel) -> Boolean,
): AutoQualityFacts {
    // The current selection bypasses `include`, so the controller can still find the current code
    // among the levels even when the filter would reject it.
    val current = selectedQuality.quality
    return AutoQualityFacts(
        selection,
        autoQualityLevels(nowEpochMs, sameEpisodeReexchangeUsed) { it.quality.sameCodeAs(current) || include(it) },
        current.code,
        autoQuality,
        autoQualityCapRank,
        qualitySelectionRequest != null || qualitySelectionOutcome != null ||
            qualitySwitchApplying != null || queuedQualityRequest != null,
        (
            queuedQualityRequest
                ?: qualitySwitchApplying?.request
                ?: qualitySelectionOutcome?.request
                ?: qualitySelectionRequest
            )?.source,
        autoQualityDecided,
        userQualityPickSeq,
    )
}

/** 自动档可选档位：未被用户锁定，且解码能力不判定为过重。 */
internal fun PlaybackState.Playing.autoQualityIncludes(
    option: QualityOptionUiModel,
    capability: DecodeCapability,
): Boolean = !isQualityLockedForUser(option.quality) &&
    !capability.isTooHeavy(parseQualityRank(option.quality.code))

/**
 * 匀速轮询闸门：每隔 [periodMs] 发一拍；发完若已转入后台、且发拍前仍在前台，则补发一拍，
 * 随后挂起直到 [appForeground] 回到前台，再继续计时。
 */
internal fun autoQualityTickFlow(periodMs: Long, appForeground: StateFlow<Boolean>): Flow<Unit> = flow {
    // The loop has no exit of its own and ends only when the collector is cancelled; `delay` and
    // `first` are the cancellable suspension points.
    while (true) {
        delay(periodMs)
        // This is read before `emit` because the collector runs inside `emit`. If the app goes to
        // the background while that tick is handled, one extra tick follows. If the app was
        // already in the background before the tick, no extra tick is sent.
        val wasForeground = appForeground.value
        emit(Unit)
        if (!appForeground.value) {
            if (wasForeground) emit(Unit)
            // This suspends until foreground returns. The loop then restarts `delay`, so the next
            // tick comes a full `periodMs` after resuming.
            appForeground.first { it }
        }
    }
}

/** 从 [options] 中取此刻可切换的档位，交给 [smoothAlternative] 选出 [current] 的流畅替代档。 */
internal fun freeDowngradeAlternative(
    current: VideoQualityUi,
    options: List<QualityOptionUiModel>,
    capability: DecodeCapability,
    switchable: (QualityOptionUiModel) -> Boolean,
): VideoQualityUi? = smoothAlternative(current, options.filter(switchable).map { it.quality }, capability)

/** 当前选中档的免费降档目标：仅考虑自动档可选且此刻可自动切换的档位。 */
internal fun PlaybackState.Playing.freeDowngradeQuality(
    nowEpochMs: Long,
    sameEpisodeReexchangeUsed: Boolean,
    capability: DecodeCapability,
): VideoQualityUi? = freeDowngradeAlternative(selectedQuality.quality, qualityOptions, capability) { option ->
    autoQualityIncludes(option, capability) && autoSwitchableNow(option, nowEpochMs, sameEpisodeReexchangeUsed)
}

/** ABR 切档原因的稳定诊断码：枚举名由驼峰转为小写下划线形式。 */
internal fun AutoQualityReason.getDiagnosticName(): String =
    name.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

/**
 * 同集重协商是否免费：交给 [AutoQualitySwitchPolicy.sameEpisodeReexchangeFree]，入参依次为是否已用过、
 * 当前可播放项是否离线、是否存在非本地且播放地址非空的档位。
 */
internal fun PlaybackState.Playing.reexchangeFreeNow(sameEpisodeReexchangeUsed: Boolean): Boolean =
    AutoQualitySwitchPolicy.sameEpisodeReexchangeFree(
        sameEpisodeReexchangeUsed,
        !isOnline(currentPlayable),
        qualityOptions.any { !it.isLocal && it.playUrl.isNotBlank() },
    )

/** 该档位此刻能否自动切换（由 [AutoQualitySwitchPolicy.canAutoSwitchTo] 按地址、过期时间与是否本地判定）。 */
internal fun PlaybackState.Playing.autoSwitchableNow(
    option: QualityOptionUiModel,
    nowEpochMs: Long,
    sameEpisodeReexchangeUsed: Boolean,
): Boolean = AutoQualitySwitchPolicy.canAutoSwitchTo(
    playUrl = option.playUrl,
    expiresAtEpochMs = option.urlExpiresAtEpochMs,
    isLocalSelection = option.isLocal,
    nowEpochMs = nowEpochMs,
    sameEpisodeReexchangeFreeNow = reexchangeFreeNow(sameEpisodeReexchangeUsed),
)

/** 自动档轮询周期。 */
internal const val AUTO_QUALITY_TICK_MS = 2_000L

/**
 * 详情页的自动画质：播放中每一拍把播放事实与播放器的传输快照交给 [AutoQualityController]，
 * 返回要发出的切档（[EpisodeAction.InternalAutoQualitySwitch]）；切档的落地 / 失败、缓冲起止与用户点档回执给控制器。
 * 自动画质开关（[PlaybackState.Playing.autoQualityEnabled]）关闭时不动作。
 */
internal class AutoQualityWiring(
    private val capability: () -> DecodeCapability,
    /** 同集重协商的配置开关：关闭时重协商一律不免费。 */
    private val sameEpisodeReexchangeFree: () -> Boolean,
) {
    /** 应用是否在前台；后台时 [autoQualityTickFlow] 停拍。 */
    val appForeground = MutableStateFlow(true)

    private val controller = AutoQualityController()
    private val chargeDedup = AutoQualityChargeDedup()
    /**
     * Identity of the episode seen on the last tick, compared with `!=` against `facts.episode` to
     * detect an episode change.
     */
    private var episode: Any? = null
    private var mode: AutoQualityMode? = null
    /**
     * Last seen user pick sequence. A different value on a later tick means the user chose a
     * quality in between.
     */
    private var userPickSeq = 0
    private var lastCode: String? = null
    /**
     * Set when a step depends on the free same-episode re-exchange. It is cleared only on an
     * episode change.
     */
    private var reexchangeUsed = false
    /**
     * Step returned on an earlier tick and not yet reconciled by `settle`. `pendingFrom` keeps the
     * code that was current when that step was emitted.
     */
    private var pending: AutoQualityStep? = null
    private var pendingFrom: String? = null

    /** 进行中的缓冲从何时起；换集后交给控制器接着算。 */
    private var bufferingSinceMs: Long? = null

    fun onBufferingStart(nowMs: Long) {
        // Only the first start is recorded, so repeated starts keep the earliest time for replay
        // into a new episode.
        if (bufferingSinceMs == null) bufferingSinceMs = nowMs
        controller.onBufferingStart(nowMs)
    }

    fun onBufferingEnd(nowMs: Long) {
        // Clearing this keeps a stall that has already ended from being replayed to the controller
        // after an episode change.
        bufferingSinceMs = null
        controller.onBufferingEnd(nowMs)
    }

    /** 一拍：返回要发出的切档，无则 null。 */
    fun onTick(
        videoId: String,
        playing: PlaybackState.Playing,
        network: PlaybackNetworkSnapshot?,
        nowMs: Long,
    ): EpisodeAction.InternalAutoQualitySwitch? {
        // When auto quality is disabled, nothing is updated, including any pending step, which
        // waits for a later enabled tick.
        if (!playing.autoQualityEnabled) return null
        val cap = capability()
        // Re-exchange counts as used if it was already spent this episode or if the config switch
        // is off. For example, with the switch off and `reexchangeUsed` false, `used` is true.
        val used = reexchangeUsed || !sameEpisodeReexchangeFree()
        val facts = playing.autoQualityFacts(nowMs, used) { playing.autoQualityIncludes(it, cap) }
        // 自动档自动升降；用户定过档只降不升；未表态且非自动时不管。
        val factMode = when {
            facts.autoQuality -> AutoQualityMode.Auto
            facts.modeDecided -> AutoQualityMode.Manual
            else -> null
        }
        // On an episode change, all per-episode state is reset and the controller restarts,
        // defaulting to Manual when no mode is decided. No decision is made on this tick.
        if (facts.episode != episode) {
            episode = facts.episode
            reexchangeUsed = false
            pending = null
            userPickSeq = facts.userPickSeq
            lastCode = facts.currentCode
            mode = factMode
            controller.startEpisode(facts.levels, facts.currentCode, factMode ?: AutoQualityMode.Manual, facts.capRank)
            // Replays an ongoing stall into the freshly started controller with its original start
            // time.
            bufferingSinceMs?.let(controller::onBufferingStart)
            return null
        }
        controller.updateLevels(facts.levels)
        // `mode` is stored even when null, so going from Auto to undecided and back to Auto calls
        // `setMode(Auto)` again.
        if (factMode != null && factMode != mode) controller.setMode(factMode)
        mode = factMode
        // While any switch request is in flight, `settle` is skipped, so a pending step waits
        // until the switch has finished.
        if (facts.switching) return null
        // Runs before the mode check, so user picks and external switches are reconciled even when
        // no mode is decided.
        settle(facts, nowMs)
        if (factMode == null) return null
        val decision = controller.onSnapshot(
            network?.toAutoQualitySnapshot(nowMs) ?: AutoQualitySnapshot(nowMs, null, null, null),
        )
        // Hold leaves no step. A downgrade that should notify the user is tagged
        // `ManualDowngrade`, and every other step is tagged `Auto`.
        val step = when (decision) {
            AutoQualityDecision.Hold -> return null
            is AutoQualityDecision.StepUp -> AutoQualityStep(decision.target, decision.reason, up = true)
            is AutoQualityDecision.StepDown -> AutoQualityStep(
                decision.target,
                decision.reason,
                up = false,
                source = if (decision.notifyUser) PlaybackQualitySelectionSource.ManualDowngrade else PlaybackQualitySelectionSource.Auto,
            )
        }
        // Targets are matched without regard to case. If no option matches, the controller is told
        // the switch failed, so it does not wait for a switch that will never come.
        val option = playing.qualityOptions.firstOrNull { it.quality.code.equals(step.target, ignoreCase = true) }
        if (option == null) {
            controller.onSwitchFailed()
            return null
        }
        // 手里的直链不能用、要靠这次免费重协商才可切：本集的免费重协商就此用掉。
        if (!option.isLocal && !AutoQualitySwitchPolicy.canAutoSwitchTo(option.playUrl, option.urlExpiresAtEpochMs, false, nowMs, false)) {
            reexchangeUsed = true
            // The `canAutoSwitchTo` check above passes false for the free re-exchange, so it asks
            // whether the stored URL works by itself. The re-exchange is marked used each time,
            // but the log line is written once per video, episode and target.
            if (chargeDedup.claim(videoId, playing.selection.episodeNum, step.target)) {
                abrLog.i { "event=auto_quality_reexchange videoId=$videoId ep=${playing.selection.episodeNum} to=${step.target}" }
            }
        }
        // Recording the step lets the next tick that has no switch in flight settle it as landed,
        // failed or overridden by the user.
        pending = step
        pendingFrom = facts.currentCode
        abrLog.i {
            "event=auto_quality_step from=${facts.currentCode} to=${step.target} up=${step.up} " +
                "reason=${step.reason.getDiagnosticName()} source=${step.source} ${controller.debugLine(nowMs)}"
        }
        return EpisodeAction.InternalAutoQualitySwitch(option.quality, step.source)
    }

    /** 切档结束后的回执：发出的切档落地或失败；其余换档（用户点档、外部降档）同步给控制器。 */
    private fun settle(facts: AutoQualityFacts, nowMs: Long) {
        val step = pending
        if (step != null) {
            pending = null
            // A user pick made during the switch takes priority and is reported to the controller
            // as a manual switch. The logged result still reflects only whether the current code
            // matches the target.
            val landed = facts.currentCode.equals(step.target, ignoreCase = true)
            if (facts.userPickSeq != userPickSeq) {
                controller.onManualSwitch(facts.currentCode)
            } else if (landed) {
                controller.onSwitchApplied(facts.currentCode, nowMs)
            } else {
                controller.onSwitchFailed()
            }
            val settled = AutoQualitySettled(
                from = pendingFrom.orEmpty(),
                to = facts.currentCode,
                reason = step.reason,
                source = step.source,
                result = if (landed) "applied" else "failed",
                locked = controller.isLocked(),
            )
            abrLog.i {
                "event=auto_quality_settled mode=${settled.mode} from=${settled.from} to=${settled.to} " +
                    "reason=${settled.reason.getDiagnosticName()} result=${settled.result} locked=${settled.locked}"
            }
        } else if (facts.userPickSeq != userPickSeq) {
            controller.onManualSwitch(facts.currentCode)
        } else if (facts.currentCode != lastCode) {
            controller.onExternalSwitch(facts.currentCode, nowMs)
        }
        // Both baselines advance on every settle, so each pick or code change is reported once.
        userPickSeq = facts.userPickSeq
        lastCode = facts.currentCode
    }
}
