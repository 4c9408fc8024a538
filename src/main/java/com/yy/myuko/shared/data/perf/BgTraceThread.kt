package com.yy.myuko.shared.data.perf

/**
 * 一个线程的栈快照。
 * - [id]：线程 id，用于与已知线程做差量。
 * - [name]：线程名。
 * - [group]：线程组名，可能为 null。
 * - [frames]：原始栈帧（顶在前），只作展示。
 */
data class BgTraceThread(
    val id: Long,
    val name: String,
    val group: String?,
    val frames: List<String>,
)
