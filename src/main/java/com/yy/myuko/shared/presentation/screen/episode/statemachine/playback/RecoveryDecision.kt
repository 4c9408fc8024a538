/*
 * Describes the result of classifying a playback failure as one choice from a closed set of
 * recovery steps. Retry and hold variants carry a delay in milliseconds, and quality variants
 * carry a target VideoQualityUi. Every Fail variant ends recovery and carries a message. Because
 * both interfaces are sealed, a `when` over a decision can be exhaustive, so every such `when`
 * must handle any new variant.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 失败分类后给出的恢复决策。
 */
sealed interface RecoveryDecision {
    /** 广告拦截后重试。 */
    data object AdGateRetry : RecoveryDecision

    /** 延迟后重新解析，默认 2 秒。 */
    data class ResolveRetry(val delayMs: Long = 2_000L) : RecoveryDecision

    /** 等待网络恢复。 */
    data class HoldForNetwork(val delayMs: Long) : RecoveryDecision

    /** 刷新 exchange token。 */
    data object RefreshExchangeToken : RecoveryDecision

    /** 需要登录。 */
    data object LoginRequired : RecoveryDecision

    /** 延迟后回收解码器并重试。 */
    data class ReclaimDecoderRetry(val delayMs: Long) : RecoveryDecision

    /** 切到软件解码重试。 */
    data object SoftwareDecodeRetry : RecoveryDecision

    /** 起播缓慢时重新解析。 */
    data object SlowStartReResolve : RecoveryDecision

    /** 等回到前台后再恢复。 */
    data object HoldUntilForeground : RecoveryDecision

    /** 降到指定画质。 */
    data class DowngradeQuality(val quality: VideoQualityUi, val network: Boolean = false) : RecoveryDecision

    /** 起播缓慢时降到指定画质。 */
    data class SlowStartDowngrade(val quality: VideoQualityUi) : RecoveryDecision

    /** 重新解析。 */
    data object ReResolve : RecoveryDecision

    /** 跳过坏片段：在 errorAtMs 出错后从 resumeAtMs 继续播放。 */
    data class SkipBadSegment(val errorAtMs: Long, val resumeAtMs: Long) : RecoveryDecision

    /** 换另一画质重试。 */
    data class RetryOtherQuality(val quality: VideoQualityUi) : RecoveryDecision

    /** 终态失败。 */
    sealed interface Fail : RecoveryDecision {
        /**
         * Every Fail variant must supply this text, so a caller can show it without matching the
         * subtype.
         */
        val message: String

        data class AdRequired(override val message: String) : Fail

        /**
         * Unlike the other Fail cases, this one also carries the membership requirement that
         * blocked playback.
         */
        data class VipRequired(
            override val message: String,
            val requirement: PlaybackMembershipRequirement,
        ) : Fail

        /**
         * Both flags default to false and are independent, so a source failure can be a broken
         * line, offline, both or neither.
         */
        data class Source(
            override val message: String,
            val lineBroken: Boolean = false,
            val offline: Boolean = false,
        ) : Fail

        data class Playback(override val message: String) : Fail

        /** 当前设备不支持该片源规格。 */
        data class DecodeUnsupported(
            override val message: String = "当前设备不支持该片源规格",
        ) : Fail

        data class Unavailable(override val message: String) : Fail
    }
}
