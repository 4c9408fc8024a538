/*
 * Saves each allowed event through the reporter's store, logging any single failure and continuing
 * with the next event.
 */
package com.yy.myuko.shared.data.network.report

/** 逐条保存允许上报的事件；单条保存失败只记日志。 */
internal suspend fun ChannelAnomalyReporter.saveAllowedEvents(allowed: List<ChannelAnomalyEvent>) {
    for (event in allowed) {
        runCatching { store.save(event) }.onFailure { throwable ->
            log.w(throwable) { "channel_anomaly save failed id=${event.id}" }
        }
    }
}
