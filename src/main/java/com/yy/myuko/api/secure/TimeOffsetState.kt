/*
 * Keeps the server-minus-local clock difference in an atomic, which correctedNow adds to the
 * clock. Each update also copies the offset and the local time into the shared ServerClockOffset.
 */
package com.yy.myuko.api.secure

import kotlinx.atomicfu.atomic

/**
 * 服务端时钟校正状态：记录服务端时间与本地时钟的差值，用于签名时间戳校正。
 *
 * @param clock 当前时间源（ms）
 */
class TimeOffsetState(private val clock: () -> Long) {
    /** 服务端与本地时钟的差值；未校正前为 null */
    private val offsetMsAtomic = atomic<Long?>(null)

    fun correctedNow(): Long {
        val offset = offsetMsAtomic.value
        return if (offset != null) clock() + offset else clock()
    }

    fun update(serverTime: Long) {
        val now = clock()
        // For example, server time 10_500 at local 10_000 gives an offset of 500, so a later local
        // 12_000 reads as 12_500.
        val offset = serverTime - now
        offsetMsAtomic.value = offset
        ServerClockOffset.offsetMs = offset
        ServerClockOffset.updatedAtMs = now
    }
}
