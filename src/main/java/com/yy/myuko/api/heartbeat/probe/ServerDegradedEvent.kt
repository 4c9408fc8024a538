package com.yy.myuko.api.heartbeat.probe

/**
 * 服务端不可用降级事件 —— [ServerDegradedDetector] 的检测产物，是一个**纯数据** value object。
 *
 * @property kind 事件类型。
 * @property node 目标端点编码。
 * @property failKind 故障类型。
 * @property tenant 租户标识。
 * @property available 可用端点数快照。
 * @property total 注册端点总数快照。
 * @property failCount 累计失败次数。
 * @property firstFailAgoMs 首次失败距现在的毫秒。
 * @property lastFailAgoMs 末次失败距现在的毫秒。
 * @property downMs 不可用累计时长(毫秒)。
 * @property probeKind 探测种类。
 * @property rttMs 本轮心跳 RTT 毫秒。
 */
data class ServerDegradedEvent(
    val kind: ServerDegradedKind,
    val node: String,
    val failKind: String,
    val tenant: String,
    val available: Int?,
    val total: Int?,
    val failCount: Int?,
    val firstFailAgoMs: Long?,
    val lastFailAgoMs: Long?,
    val downMs: Long?,
    val probeKind: String,
    val rttMs: Long?,
) {
    /** 去重键：`kind.wire|node`。 */
    val dedupKey: String get() = "${kind.wire}|$node"

    /**
     * The empty companion lets extension functions be declared on ServerDegradedEvent.Companion
     * and called as ServerDegradedEvent.name(...) without an instance.
     */
    companion object
}
