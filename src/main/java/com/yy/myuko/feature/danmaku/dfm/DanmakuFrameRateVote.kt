package com.yy.myuko.feature.danmaku.dfm

import android.os.Build
import android.view.View
import java.util.WeakHashMap

/**
 * Votes for a high display frame rate while danmaku scroll on a view (Android 15+, through the
 * view's requested frame rate). Several owners may vote on one view; the vote is taken back when
 * the last of them releases. Main thread only.
 */
internal object DanmakuFrameRateVote {
    private val votes = WeakHashMap<View, Int>()

    /** Votes for [view]; false when the platform takes no vote. */
    fun acquire(view: View): Boolean {
        if (Build.VERSION.SDK_INT < 35) return false
        val count = votes[view] ?: 0
        if (count == 0) view.requestedFrameRate = View.REQUESTED_FRAME_RATE_CATEGORY_HIGH
        votes[view] = count + 1
        return true
    }

    /** Takes one vote for [view] back. */
    fun release(view: View) {
        val count = votes[view] ?: return
        if (count > 1) {
            votes[view] = count - 1
            return
        }
        votes.remove(view)
        if (Build.VERSION.SDK_INT >= 35) view.requestedFrameRate = View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
    }
}
