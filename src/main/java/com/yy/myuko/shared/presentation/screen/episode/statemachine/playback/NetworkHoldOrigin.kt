/*
 * Names why a network hold began; one cause exists so far.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** 断网保持的起因：未到片尾就结束播放。 */
enum class NetworkHoldOrigin {
    FinishNotNearEnd,
}
