/*
 * Holds swipe-seek limits as an immutable value, with Default sharing one all-defaults instance.
 */
package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.runtime.Immutable

/**
 * 滑动seek配置参数
 */
@Immutable
data class SwipeSeekerConfig(
    val maxSeekDurationRatio: Float = 0.1f,
    val maxSeekSeconds: Int = 600,
    val minSeekSeconds: Int = 3,
) {
    companion object {
        val Default = SwipeSeekerConfig()
    }
}
