/*
 * Passes each reply to two optional listeners in order, swallowing any exception either throws so
 * the other still runs.
 */
package com.yy.myuko.component.ktor.addressing.rdic

/**
 * 回程旁听：每个 RDIC 回复依次交给 [listener]（心跳）与 [statsListener]（压缩统计）；旁听失败不影响调用。
 */
object RdicReplyTap {
    @Volatile
    var listener: ((op: String, resp: RdicResponse) -> Unit)? = null

    @Volatile
    var statsListener: ((op: String, resp: RdicResponse) -> Unit)? = null

    fun observe(op: String, resp: RdicResponse) {
        // The volatile field is read once per call, so a listener set mid-call takes effect from
        // the next reply.
        listener?.let { runCatching { it(op, resp) } }
        statsListener?.let { runCatching { it(op, resp) } }
    }
}
