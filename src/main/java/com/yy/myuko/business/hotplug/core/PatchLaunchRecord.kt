/*
 * Immutable watchdog state that decidePatchLaunch and markPatchLaunchHealthy read and return as
 * new copies.
 */
package com.yy.myuko.business.hotplug.core

/**
 * 补丁冷启动看门狗状态。
 * [key]=当前补丁 key；[pending]=补丁下的启动尚未确认健康；[streak]=确定的崩溃次数；
 * [unconfirmed]=无法判定的异常退出次数；[startedAtMs]=本次启动时间。
 */
internal data class PatchLaunchRecord(
    val key: String?,
    val pending: Boolean,
    val streak: Int,
    val unconfirmed: Int = 0,
    val startedAtMs: Long = 0L
) {
    companion object {
        /**
         * A null key never equals a real key, so the next decision starts fresh.
         */
        val EMPTY = PatchLaunchRecord(key = null, pending = false, streak = 0)
    }
}
