/*
 * Enum of the two sources a speed change can come from.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

/** 倍速变化的来源：长按加速或倍速面板。 */
enum class PlayerSpeedChangeSource {
    LongPress,
    SpeedPanel,
}
