package com.yy.myuko.shared.presentation.screen.episode

/** 自动播放预热链接的决策结果。 */
internal data class AutoplayWarmDecision(
    /** 暖链接本身（可为 null）。 */
    val url: String?,
    /** 重拉原因；null 表示未重拉。 */
    val refetchCause: AutoplayWarmRefetchCause? = null,
    /** 重拉是否成功。 */
    val refetchOk: Boolean = false,
    /** 是否被闸门挡下。 */
    val guarded: Boolean = false,
)
