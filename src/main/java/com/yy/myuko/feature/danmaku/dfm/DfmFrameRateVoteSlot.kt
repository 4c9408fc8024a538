/*
 * Holds at most one frame-rate vote per owner. acquire resolves the target view and keeps it only
 * if the vote succeeds. release clears it before unvoting, so repeated calls do nothing.
 */
package com.yy.myuko.feature.danmaku.dfm

import android.view.View

/**
 * 一个归属者持有的 [DanmakuFrameRateVote] 槽（幂等 acquire/release，0/1 模型）。槽存
 * **目标 View**（[dfmFrameRateVoteView] 解析）。
 */
internal class DfmFrameRateVoteSlot {
    private var target: View? = null
    val voted: Boolean get() = target != null

    /** 幂等投票，返回是否已持有票。 */
    fun acquire(view: MyukoDanmakuTextureView, vote: (View) -> Boolean = { DanmakuFrameRateVote.acquire(it) }): Boolean {
        if (target != null) return true
        val t = dfmFrameRateVoteView(view)
        if (vote(t)) target = t
        return target != null
    }

    /** 幂等撤票（无票不动）。 */
    fun release(unvote: (View) -> Unit = { DanmakuFrameRateVote.release(it) }) {
        val t = target ?: return
        target = null
        unvote(t)
    }
}
