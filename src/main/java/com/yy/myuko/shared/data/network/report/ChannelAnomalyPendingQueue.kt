/*
 * Contract for the store of anomaly events awaiting upload, addressed by event id.
 */
package com.yy.myuko.shared.data.network.report

/** 待补上报的 [ChannelAnomalyEvent] 队列：按 [ChannelAnomalyEvent.id] 保存、列出与删除。 */
internal interface ChannelAnomalyPendingQueue {
    fun save(event: ChannelAnomalyEvent)

    fun list(): List<ChannelAnomalyEvent>

    fun delete(id: String)
}
