/*
 * Maps anomaly events to behavior events and sends them in one post call, then reports success as
 * a Boolean. The device id and network text are read once per batch, and a read that fails, or a
 * blank id, is left out.
 */
package com.yy.myuko.shared.data.network.report

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.behavior.api.BehaviorReportApiData
import com.yy.myuko.shared.data.behavior.model.BehaviorEventDto

/**
 * 通道异常经行为上报接口发出：每条 [ChannelAnomalyEvent] 转为一条 [BehaviorEventDto]（事件类型为其 status，
 * 字段并入 properties），由 [post] 发送。事件自身没有 net 字段时补上 [networkFields] 的当下值。
 */
class ChannelAnomalyBehaviorUploader(
    private val post: suspend (List<BehaviorEventDto>) -> Either<DomainError, BehaviorReportApiData>,
    private val networkFields: () -> String? = { null },
    private val deviceIdProvider: () -> String? = { null },
) {
    /** 发送成功（或无事件可发）时为 true。 */
    suspend fun upload(events: List<ChannelAnomalyEvent>): Boolean {
        if (events.isEmpty()) return true
        // Only a Right result counts as sent; a Left gives false.
        return post(toBehaviorEvents(events)).isRight()
    }

    fun toBehaviorEvents(events: List<ChannelAnomalyEvent>): List<BehaviorEventDto> {
        if (events.isEmpty()) return emptyList()
        val session = runCatching { deviceIdProvider() }.getOrNull()?.takeIf { it.isNotBlank() }
        val net = runCatching { networkFields() }.getOrNull()
        // clientTime takes lastAtMs, so a merged event carries the time of its latest occurrence.
        return events.map { event ->
            BehaviorEventDto(
                eventType = event.status,
                clientTime = event.lastAtMs,
                sessionId = session,
                source = event.module,
                scene = event.reason,
                properties = buildMap {
                    if (net != null) put("net", net)
                    putAll(event.network)
                    putAll(event.extra)
                    put("id", event.id)
                    put("reason", event.reason)
                    put("module", event.module)
                    put("first_at", event.firstAtMs.toString())
                    put("last_at", event.lastAtMs.toString())
                },
            )
        }
    }
}
