package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * 章末激励弹窗期间的播放 hold：弹窗未结束时记下本应开始播放的 tag，弹窗结束后据此决定是否恢复播放。
 *
 * heldTag 的读写由 [lock] 保护。
 */
internal class IncentivePromptPlaybackHold {

    private val lock = Any()

    /** true = 弹窗已开始且尚未结束。 */
    private val promptPending = MutableStateFlow(false)
    private var heldTag: String? = null

    /** 弹窗是否仍未结束。 */
    fun isPromptPending(): Boolean = promptPending.value

    /** 弹窗开始：置 pending。 */
    fun onPromptStarted() {
        promptPending.value = true
    }

    /**
     * 播放器开始播放：若弹窗未结束，登记 [tag] 并返回 true（调用方应暂缓播放）；否则返回 false。
     */
    fun onPlayerPlaying(tag: String): Boolean = synchronized(lock) {
        // Checking pending and setting the tag under one lock keeps a finish from slipping in
        // between.
        if (!promptPending.value) return@synchronized false
        heldTag = tag
        true
    }

    /** 弹窗结束：清 pending 与 hold；返回被 hold 的 tag 是否为 [currentTag]。 */
    fun onPromptFinished(currentTag: String): Boolean {
        synchronized(lock) {
            // Cleared inside the lock, so onPlayerPlaying cannot register a tag after this point.
            promptPending.value = false
            val t = heldTag
            heldTag = null
            // A tag held for another episode gives false, so that playback is not resumed.
            return t != null && t == currentTag
        }
    }

    /** 弹窗取消：清 pending，返回并清除被 hold 的 tag。 */
    fun onPromptCancelled(): String? {
        synchronized(lock) {
            promptPending.value = false
            val held = heldTag
            heldTag = null
            return held
        }
    }

    /** 用户暂停：清掉已登记的 hold。 */
    fun onUserPauseIntent() {
        synchronized(lock) { heldTag = null }
    }

    /** 挂起直到弹窗结束（promptPending=false）。 */
    suspend fun awaitPromptCleared() {
        // Returns at once when no prompt is pending, since StateFlow emits its current value
        // first.
        promptPending.first { !it }
    }
}
