/*
 * Enum of the two interaction forms the player can take.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

/** 播放器的交互形态：普通，或嵌在兑换面板中。 */
enum class PlayerInteractionMode {
    Normal,
    ExchangeEmbedded,
}
