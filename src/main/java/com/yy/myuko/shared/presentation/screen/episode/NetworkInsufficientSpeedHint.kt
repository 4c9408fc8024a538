/*
 * Builds downgrade suggestions and hint texts for slow network or decode lag, and picks the
 * quality to reopen at. lowThroughputReopenTarget matches a verdict's episode, code and pickSeq
 * against the current ones, then looks up its target among the candidates.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipTwoLine
import com.yy.myuko.shared.presentation.screen.episode.component.smoothAlternative
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 网速不足时建议降到的档位。
 */
internal fun networkInsufficientDowngrade(
    current: VideoQualityUi,
    qualities: List<VideoQualityUi>,
    capability: DecodeCapability,
): VideoQualityUi? = smoothAlternative(current, qualities, capability)

/**
 * 网速不足提示文案。
 */
internal fun networkInsufficientHintText(target: VideoQualityUi): String =
    "当前网络较慢，切到${target.display}更流畅"

/**
 * 本机倍速播放吃力的降档提示文案。
 */
internal fun decodeLagHintText(target: VideoQualityUi): String =
    "本机倍速播放吃力，换${target.display}更流畅"

/**
 * 线路不稳定时建议换线的提示文案。
 */
internal fun outageLineHintText(lineName: String): String =
    "当前线路不稳定，可切换到$lineName"

internal fun outageLineHintTwoLine(lineName: String): PlayerTipTwoLine =
    PlayerTipTwoLine("当前线路不稳定", "可切到", lineName)

/**
 * 低吞吐重开目标档：判定须与当前集、当前档和选档序号一致，
 * 再从候选里取与判定目标同码且非 VIP 专属的档。
 */
internal fun lowThroughputReopenTarget(
    verdict: NetInsufficientVerdict?,
    episodeKey: String,
    fromCode: String?,
    pickSeq: Int,
    qualities: List<VideoQualityUi>,
): VideoQualityUi? {
    val v = verdict ?: return null
    // A null current code never matches. Codes ignore case.
    if (v.episodeKey != episodeKey || fromCode == null ||
        !v.fromCode.equals(fromCode, ignoreCase = true)
    ) {
        return null
    }
    // The pickSeq must equal the one recorded with the verdict.
    if (v.pickSeq != pickSeq) return null
    // Returns null when the target code is missing or only a VIP-only entry has it.
    return qualities.firstOrNull { it.code.equals(v.target.code, ignoreCase = true) && !it.isVipOnly }
}

/**
 * 低吞吐重开后的提示文案。
 */
internal fun lowThroughputReopenToast(target: VideoQualityUi): String =
    "网速较慢，已切到${target.display}"
