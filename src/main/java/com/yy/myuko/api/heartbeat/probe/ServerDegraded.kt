package com.yy.myuko.api.heartbeat.probe

import com.yy.myuko.api.heartbeat.ProbeTickReport

/**
 * 新建独立 [ServerDegradedDetector]、接上 [sink] 的 tick 接收方工厂：每拍把检出的事件逐个 offer 到 [sink]。
 */
fun serverDegradedObserver(
    tenant: String,
    sink: ServerDegradedSink,
): (ProbeTickReport) -> Unit {
    // Built once per observer, so every tick this lambda receives goes to the same detector, never
    // shared with other observers.
    val detector = ServerDegradedDetector(tenant = tenant)
    return { report ->
        detector.detect(report).forEach(sink::offer)
    }
}
