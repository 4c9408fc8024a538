package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.playback.PlayExchangeTtlDebug
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 预取产出的播放源：[Ready] 已解析为可直接播放的源，[Remote] 仍只有远端清晰度列表。
 */
sealed interface PreparedPlaySource {
    /** 已解析完成，[source] 可直接播放。 */
    data class Ready(
        val source: ResolvedPlaySource,
    ) : PreparedPlaySource

    /** 仍是远端，只含清晰度列表结果。 */
    class Remote(
        internal val qualityResult: QualityListResult,
        /** 产出本对象时的 epoch 毫秒。 */
        internal val preparedAtEpochMs: Long = currentTimeMillis(),
        /** 产出时按哪一档准备的；null = 未指定。 */
        internal val quality: VideoQuality? = null,
    ) : PreparedPlaySource {
        /**
         * 判断本 Remote 的交换令牌在 [nowMs] 时是否已过期。
         *
         * @param currentMs 默认取 [PlayExchangeTtlDebug.currentMs]。
         */
        internal fun isExchangeTokenExpired(
            nowMs: Long = currentTimeMillis(),
            currentMs: Long? = PlayExchangeTtlDebug.currentMs,
        ): Boolean =
            isExchangeTokenExpiredAt(
                qualityResult.expiresAt,
                preparedAtEpochMs,
                nowMs,
                currentMs,
            )

        /**
         * Prints only the quality codes, expiresAt and playMode. preparedAtEpochMs and the rest of
         * qualityResult are left out. Remote is not a data class, so equality is by identity.
         */
        override fun toString(): String =
            "Remote(qualities=${qualityResult.qualities.map { it.code }}, " +
                "expiresAt=${qualityResult.expiresAt}, playMode=${qualityResult.playMode})"
    }
}

/**
 * Whether an exchange token that expires at [expiresAtSeconds] (epoch seconds; 0 or less: never) is
 * expired at [nowMs]. A debug lifetime [debugTtlMs] counts from [preparedAtEpochMs] instead.
 */
internal fun isExchangeTokenExpiredAt(
    expiresAtSeconds: Long,
    preparedAtEpochMs: Long,
    nowMs: Long,
    debugTtlMs: Long?,
): Boolean = when {
    debugTtlMs != null -> nowMs >= preparedAtEpochMs + debugTtlMs
    expiresAtSeconds <= 0L -> false
    else -> nowMs >= expiresAtSeconds * 1000L
}
