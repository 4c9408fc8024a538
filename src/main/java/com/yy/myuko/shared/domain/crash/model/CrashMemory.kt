package com.yy.myuko.shared.domain.crash.model

/** 采样当刻的内存快照。 */
data class CrashMemory(
    val heapUsed: Long? = null,
    val heapMax: Long? = null,
    val nativeHeap: Long? = null,
    val threads: Long? = null,
    val fds: Long? = null,
)
