package com.yy.myuko.api.heartbeat

import com.yy.myuko.api.heartbeat.probe.ProbeChallenge
import com.yy.myuko.api.heartbeat.probe.ProbeServed
import com.yy.myuko.api.heartbeat.probe.ProbeVerdict

/**
 * 一次心跳交互的产物：响应 + 探测判定 + 探测挑战 + 服务态。
 */
data class HeartbeatExchange(
    val response: HeartbeatResponse,
    val probe: ProbeVerdict,
    /** 服务端本轮下发的挑战；可为 null。 */
    val challenge: ProbeChallenge?,
    /** 服务态；可为 null。 */
    val served: ProbeServed?,
)
