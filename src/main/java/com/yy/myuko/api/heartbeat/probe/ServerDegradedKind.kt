package com.yy.myuko.api.heartbeat.probe

/** 服务端降级事件类型；[wire] 为上报用的名称。 */
enum class ServerDegradedKind(val wire: String) {
    /** 节点连续失败。 */
    NODE_CONSECUTIVE_FAIL("node_consecutive_fail"),

    /** 节点恢复。 */
    NODE_RECOVERED("node_recovered"),
}

/** 接收 [ServerDegradedEvent] 的出口。 */
fun interface ServerDegradedSink {
    fun offer(event: ServerDegradedEvent)
}
