/*
 * Both fields are volatile, so any thread sees the latest write.
 */
package com.yy.myuko.api.secure

/**
 * 进程内共享的服务端时钟差：最近一次校正的 [offsetMs]（服务端减本地，未校正为 null）与校正时刻。
 */
object ServerClockOffset {
    @Volatile
    var offsetMs: Long? = null

    @Volatile
    var updatedAtMs: Long = 0L
}
