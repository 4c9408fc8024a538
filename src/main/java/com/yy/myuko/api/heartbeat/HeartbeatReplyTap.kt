/*
 * Sets the single process-wide RdicReplyTap listener, so installing again replaces the earlier
 * one. Successful non-heartbeat RDIC replies mark the skip gate and feed the reply version watch.
 */
package com.yy.myuko.api.heartbeat

import com.yy.myuko.component.ktor.addressing.rdic.RdicReplyTap
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse

/**
 * 心跳回程落点：经 [RdicReplyTap] 装一个进程级监听，每次 RDIC 回程时回调。
 *
 * - 成功的非心跳回程 → [HeartbeatSkipGate.markOtherSuccess]。
 * - 同时把回程的 `zqVer`（可为 null）交给 [ReplyVersionWatch.onReply]。
 */
private val SUCCESS_STATUS = 200..299

/** 装上心跳回程监听；gate 与 watch 均为 null 时清除监听。 */
fun installReplyTap(gate: HeartbeatSkipGate?, watch: ReplyVersionWatch?) {
    // With both null there is nothing to notify, so the listener is removed instead of being left
    // as a no-op.
    if (gate == null && watch == null) {
        RdicReplyTap.listener = null
        return
    }
    RdicReplyTap.listener = { op: String, resp: RdicResponse -> onRdicReply(op, resp, gate, watch) }
}

internal fun onRdicReply(
    op: String,
    resp: RdicResponse,
    gate: HeartbeatSkipGate?,
    watch: ReplyVersionWatch?,
) {
    // 只处理成功的非心跳回程，排除 op="device.heartbeat" 自身。
    if (op != "device.heartbeat" && resp.status in SUCCESS_STATUS) {
        gate?.markOtherSuccess()
        // zqVer is passed on even when served is absent, so the watch receives null.
        watch?.onReply(resp.served?.zqVer)
    }
}
