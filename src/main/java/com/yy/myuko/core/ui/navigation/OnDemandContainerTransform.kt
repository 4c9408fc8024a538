package com.yy.myuko.core.ui.navigation

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * 按需点亮的容器变换：通过 [arm] 增加计数，计数大于 0 时视为已点亮；
 * token 由 seed 与位置片段延迟生成。
 */
@Stable
class OnDemandContainerTransform(private val seed: Any?, private val positionKey: Any?) {
    /**
     * 被点亮的次数。
     *
     * Backed by snapshot state, so composables reading armed or armCount recompose when it
     * changes. The setter is private; it is only called from arm, so the count never decreases
     * within this class.
     */
    var armCount: Int by mutableIntStateOf(0)
        private set

    val armed: Boolean
        get() = armCount > 0

    /** Same format as containerTransformToken. It is built once per instance on first read. */
    val token: String by lazy { containerTransformToken(seed, positionKey) }

    /**
     * 点亮一次：计数加一。
     */
    fun arm() {
        armCount = armCount + 1
    }
}
