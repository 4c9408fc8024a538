/*
 * Holds an accepted word paired with a Long version, as immutable value-equal data.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

data class DanmakuBlockedWordAddConfirmation(
    val version: Long,
    val acceptedWord: String,
)
