package com.yy.myuko.shared.domain.ad

/** Why the app holds back ad requests of a scene for a while; [traceReason] goes into the logs. */
enum class AdLocalThrottleReason(val traceReason: String) {
    SdkThrottle("sdk_throttle"),
    NoFill("no_fill"),
    Cooldown("cooldown"),
}

/**
 * 本地广告请求限流：按场景（slot code）记下最近一次限流原因与时刻，
 * 在该原因的退避时长内拦下同场景的请求。
 */
class AdLocalThrottle {
    private val lock = Any()
    private val marks = mutableMapOf<Pair<String, AdLocalThrottleReason>, Long>()

    fun record(scene: String, reason: AdLocalThrottleReason, nowMs: Long) = synchronized(lock) {
        marks[scene to reason] = nowMs
    }

    fun clear(scene: String) = synchronized(lock) {
        marks.keys.removeAll { it.first == scene }
    }

    /** The first of [reasons] still blocking [scene] at [nowMs] under its [backoffMs], else null. */
    fun blockedReasonAmong(
        scene: String,
        nowMs: Long,
        reasons: List<AdLocalThrottleReason>,
        backoffMs: (AdLocalThrottleReason) -> Long,
    ): AdLocalThrottleReason? = synchronized(lock) {
        reasons.firstOrNull { reason ->
            val at = marks[scene to reason] ?: return@firstOrNull false
            nowMs - at in 0 until backoffMs(reason)
        }
    }
}
