/*
 * Loads, saves and clears one optional record for resuming a cast.
 */
package com.yy.myuko.shared.domain.cast

/** 投屏续播记录（进程重启后恢复投屏）。 */
interface CastResumeStore {
    fun load(): CastResumeRecord?

    fun save(record: CastResumeRecord)

    fun clear()
}
