package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot
import com.yy.myuko.feature.videoplayer.player.isOnline
import com.yy.myuko.shared.domain.playback.AutoQualityLevel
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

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
    // This is computed once, so every level gets the same free-reexchange verdict.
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
    // The selected quality is always kept in the level table, even when include would drop it,
    // such as when it is locked or too heavy to decode.
    val current = selectedQuality.quality
    // For the in-flight source, the queued request wins, then the applying switch, then the
    // outcome, then the plain request.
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
    // This never ends on its own; it stops only when the collector is cancelled.
    while (true) {
        // The delay comes first, so the first tick arrives one period after collection starts, not
        // immediately.
        delay(periodMs)
        // This is read before emitting because emit suspends until the collector has handled the
        // tick, and the foreground state can change during that time.
        val wasForeground = appForeground.value
        emit(Unit)
        if (!appForeground.value) {
            // The state flipped to background while the previous tick was being handled, so one
            // more tick goes out so the collector still sees a tick after the app left the
            // foreground. If the app was already in the background before the tick, no extra tick
            // is sent.
            if (wasForeground) emit(Unit)
            // This suspends until the app is back in the foreground, and returns at once if it
            // already is. The next tick then waits a full period.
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
