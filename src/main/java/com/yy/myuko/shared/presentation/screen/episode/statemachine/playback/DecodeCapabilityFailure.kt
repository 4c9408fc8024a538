/*
 * Decides from an error message whether the platform cannot decode the stream, using substring
 * checks and an AVC codec regex. It also judges a decode alarm by comparing a probe's position
 * with a baseline.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** 消息是否为"平台解码能力"故障；已渲染过帧、空串或 null 时为否。 */
internal fun isDecodeCapabilityFailure(message: String?, lastFrameRendered: Boolean): Boolean {
    // A rendered frame is checked first, so a message after any shown frame is never treated as a
    // capability failure.
    if (lastFrameRendered || message.isNullOrBlank()) return false
    // ① 强制约束违规。
    if (message.contains("NO_EXCEEDS_CAPABILITIES") || message.contains("NO_UNSUPPORTED_SUBTYPE")) return true
    // ② 尺寸类拒收。
    if (message.contains("unsupported size")) return true
    // ③ configure 阶段返回 -22（EINVAL）。
    if (message.contains("CONFIGURING") && message.contains("-22")) return true
    // ④ AVC profile 为 6E/7A/F4（High 10 / High 4:2:2 / High 4:4:4 Predictive）。
    return UnsupportedAvcProfileCodecs.containsMatchIn(message)
}

/** 依据探针判定解码告警：内核报错即确认；相对基线已推进 ≥500ms 视为仍在播放；未暂停且未卡顿则确认，否则待定。 */
internal fun judgeDecodeAlarm(baselineMs: Long, probe: DecodeAlarmProbe): DecodeAlarmVerdict {
    if (probe.kernelError) return DecodeAlarmVerdict.Confirmed
    // Example: baseline 10_000 and position 10_600 give 600 ≥ 500, so the result is Alive even if
    // paused or stalled.
    if (probe.positionMs - baselineMs >= 500L) return DecodeAlarmVerdict.Alive
    if (!probe.pausedByUser && !probe.stalled) return DecodeAlarmVerdict.Confirmed
    return DecodeAlarmVerdict.Undetermined
}

/**
 * With IGNORE_CASE, lowercase profile and hex digits also match. Exactly four hex digits must
 * follow the profile byte.
 */
private val UnsupportedAvcProfileCodecs = Regex("avc1\\.(6E|7A|F4)[0-9A-F]{4}", RegexOption.IGNORE_CASE)
