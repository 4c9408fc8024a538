package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 一次清晰度自动降级的结果。
 *  - [episodeFallback]=true:按单集可用档位降级。
 *  - [network]=true:由弱网触发的降级。
 */
data class QualityAutoDowngrade(
    val from: VideoQualityUi,
    val to: VideoQualityUi,
    val retries: Int,
    val episodeFallback: Boolean = false,
    val network: Boolean = false,
) {
    /** 标志位为 true 时在末尾追加对应标记 */
    override fun toString(): String =
        "QualityAutoDowngrade(from=$from, to=$to, retries=$retries)" +
            (if (episodeFallback) "[episode-fallback]" else "") +
            (if (network) "[network]" else "")
}
