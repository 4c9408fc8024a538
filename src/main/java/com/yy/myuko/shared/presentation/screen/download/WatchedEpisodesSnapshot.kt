/*
 * Maps each video id to its watched episode numbers and flags a failed load.
 */
package com.yy.myuko.shared.presentation.screen.download

data class WatchedEpisodesSnapshot(
    val byVideo: Map<Long, Set<Int>> = emptyMap(),
    val loadFailed: Boolean = false,
)
