/*
 * Describes the action button: a retry button that can be disabled, or a restart button.
 */
package com.yy.myuko.shared.presentation.app

/** 视觉模型：操作按钮变体 */
sealed interface MandatoryActionSlot {
    data class Retry(val label: String, val enabled: Boolean = true) : MandatoryActionSlot

    data class Restart(val label: String) : MandatoryActionSlot
}
