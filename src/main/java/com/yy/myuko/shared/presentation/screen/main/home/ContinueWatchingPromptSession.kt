/*
 * Holds one process-wide flag, reached through the companion instance, so the continue-watching
 * prompt is claimed once. The compare-and-set in markConsumed lets only the first caller win.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import kotlinx.atomicfu.atomic

/** 续播提示的一次性机会：每次启动（进程）只弹一次。 */
class ContinueWatchingPromptSession {
    private val consumed = atomic(false)

    fun isConsumed(): Boolean = consumed.value

    /** 消费本次启动的提示机会；首次消费返回 true。 */
    fun markConsumed(): Boolean = consumed.compareAndSet(expect = false, update = true)

    companion object {
        val process: ContinueWatchingPromptSession = ContinueWatchingPromptSession()
    }
}
