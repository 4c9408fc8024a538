/*
 * Each pair becomes one string key, e.g. video "abc" episode 3 is "abc#3"; mark swaps in a new set
 * atomically, and marking twice keeps one entry.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

/**
 * 记录已通过广告门的 (videoId, 集序号) 组合，线程安全。
 */
@StabilityInferred(parameters = 0)
class AdGatePassedLedger {
    private val passed = atomic<Set<String>>(emptySet())

    private fun key(videoId: String, episodeIndex: Int) = "${videoId}#$episodeIndex"
    fun contains(videoId: String, episodeIndex: Int): Boolean = key(videoId, episodeIndex) in passed.value
    fun mark(videoId: String, episodeIndex: Int) {
        passed.update { it + key(videoId, episodeIndex) }
    }
}
