package com.yy.myuko.shared.data.crash.model

import com.yy.myuko.shared.domain.crash.model.CrashMemory
import kotlinx.serialization.Serializable

/**
 * 文件级 DTO：[CrashMemory] 的本地持久化形态。`@Serializable`。
 *
 * 字段与领域模型一一对应；所有字段可缺省，缺省为 null。
 */
@Serializable
data class CrashMemoryData(
    val heapUsed: Long? = null,
    val heapMax: Long? = null,
    val nativeHeap: Long? = null,
    val threads: Long? = null,
    val fds: Long? = null,
) {
    /**
     * A counter missing from stored JSON stays null here, never zero.
     */
    fun toDomain(): CrashMemory = CrashMemory(
        heapUsed = heapUsed,
        heapMax = heapMax,
        nativeHeap = nativeHeap,
        threads = threads,
        fds = fds,
    )
}
