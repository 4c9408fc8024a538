package com.yy.myuko.shared.data.network.report

import com.yy.myuko.api.heartbeat.probe.ServerDegradedKind
import kotlinx.serialization.Serializable

/**
 * [ServerDegradedReporter] 落盘的状态：[seen] 为每日去重记录（去重键 → 记录时刻），[sent] 为滚动一小时内的
 * 发送时刻，[pending] 为被每小时上限挡住、待补发的事件。
 */
@Serializable
internal data class ServerDegradedLog(
    val seen: Map<String, Long> = emptyMap(),
    val sent: List<Long> = emptyList(),
    val pending: List<ChannelAnomalyEvent> = emptyList(),
)

/** [ServerDegradedKind] 只列出要上报的种类（节点连续失败与恢复），每一种都上报。 */
internal val ServerDegradedKind.reported: Boolean
    get() = true
