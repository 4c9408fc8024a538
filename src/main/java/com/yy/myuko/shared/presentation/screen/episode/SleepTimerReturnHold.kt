/*
 * Holds at most one episode tag in an atomic slot: onDeadlineStop sets it, clear empties it, and
 * holds is true only for a non-null tag equal to it.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.atomicfu.atomic

/** 被睡眠定时器停掉的集 tag。 */
class SleepTimerReturnHold {

    private val stoppedTag = atomic<String?>(null)

    /** 清除标记。 */
    fun clear() {
        stoppedTag.value = null
    }

    /** 该集是否为被定时器停掉的集。 */
    fun holds(tag: String?): Boolean {
        val value = stoppedTag.value
        return value != null && value == tag
    }

    /** 截止时刻停播：记录被停的集。 */
    fun onDeadlineStop(activeTag: String) {
        stoppedTag.value = activeTag
    }
}
