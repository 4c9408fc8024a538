/*
 * Routes popup events to an output. None drops them. The behavior implementation flattens each
 * event into a PopupBehaviorRecord stamped with the client version code.
 */
package com.yy.myuko.shared.data.popup

import com.yy.myuko.shared.data.app.ClientBuildInfo

/** 自定义弹窗埋点的出口。 */
fun interface CustomPopupTelemetry {
    fun report(event: CustomPopupEvent)

    /** 未装配上报时：丢弃。 */
    object None : CustomPopupTelemetry {
        override fun report(event: CustomPopupEvent) = Unit
    }
}

/** 把 [CustomPopupEvent] 转为行为打点条目交给 [sink]；sink 抛错只丢本条。 */
internal class BehaviorCustomPopupTelemetry(
    private val sink: (PopupBehaviorRecord) -> Unit,
) : CustomPopupTelemetry {
    override fun report(event: CustomPopupEvent) {
        // The duration is clamped to 0..Int.MAX_VALUE before narrowing, so it cannot wrap. For
        // example, 3_000_000_000 becomes 2147483647 and -5 becomes 0.
        val record = PopupBehaviorRecord(
            eventType = event.eventType,
            durationMs = event.durationMs?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt(),
            extra = event.extra(),
            appVersion = ClientBuildInfo.versionCode.toString(),
        )
        // runCatching swallows anything the sink throws, so report never throws from the sink.
        runCatching { sink(record) }
    }
}
