/*
 * Decides on each check whether a segment download is trickling. It runs a first-byte timeout,
 * then a time limit scaled by playback speed, then a sliding-window byte rate compared against a
 * floor derived from the bitrate. Every call moves lastCheckMs forward, and the elapsed delta is
 * added to loading time and active time only under the conditions below. The samples deque of
 * (activeMs, totalBytes) pairs is the rate window; it is cleared whenever the link is paused or
 * healthy. The time and rate verdicts are both dropped while this link keeps up with the peer
 * link.
 */
package com.yy.myuko.feature.videoplayer.player

/**
 * 分片下载卡顿（trickle）检测：按 [segmentDurationMs] 计算“时间下限” [limitMs]，
 * 按 [bitrateBps] × rateFactor 计算“码率下限” [minBytesPerSecond]。
 *
 *  - 只统计“活动链路时间”：暂停（[active] 为 false）或健康（[urgent] 为 false）期间不计入；
 *  - 码率抽样做“滑动窗口”而非自分片起点起算，慢启动不会把偏低码率长期拉低；
 *  - 越过时间/码率下限时，还必须落后于对等链路（[peerBps]）才算卡顿。
 */
internal class HlsTrickleGuard(
    private val config: HlsTrickleConfig,
    private val segmentDurationMs: Long,
    /** 视频码率（bps），码率下限的基准；≤0 表示未知。 */
    private val bitrateBps: () -> Long,
    /** 播放速度：时间下限按倍率缩短，码率下限按倍率提高。 */
    private val speed: () -> Float,
    /** 为 false 时暂停计时并清空采样窗口。 */
    private val active: () -> Boolean,
    /** 本链路正处于“饿”状态；为 false 时视为健康并清空采样窗口。 */
    private val urgent: () -> Boolean,
    /** 对等链路近期速率（bytes/s）。 */
    private val peerBps: () -> Long,
    private val firstByteCheck: Boolean,
    private var lastCheckMs: Long,
) {
    /**
     * Trickle carries a reason tag ("firstByte", "time" or "rate") and a detail string holding the
     * numbers that tripped it.
     */
    sealed interface Verdict {
        data object Ok : Verdict
        data class Trickle(val reason: String, val detail: String) : Verdict
    }

    /**
     * Counts only urgent, unpaused time; the first tick after a pause or a healthy spell is
     * excluded.
     */
    private var activeMs = 0L
    private var loadingMs = 0L
    private var idle = false
    private var paused = false
    /**
     * Seeded with (0, 0) so the first window starts at the segment start. After a clear, the next
     * urgent tick becomes the new base.
     */
    private val samples = ArrayDeque<Pair<Long, Long>>().apply { addLast(0L to 0L) }

    /** 速度按 0.5x～3x 钳制；非有限值按 1x。 */
    private fun speedFactor(): Double =
        speed().toDouble().takeIf { it.isFinite() }?.coerceIn(0.5, 3.0) ?: 1.0

    /**
     * @param nowMs 当前时间（ms）
     * @param totalBytes 本分片已下载字节数
     * @return 越线时返回 [Verdict.Trickle]，否则 [Verdict.Ok]
     */
    fun check(nowMs: Long, totalBytes: Long): Verdict {
        // Updated even when disabled, paused or healthy, so a later delta never spans that gap. A
        // clock that goes backward yields 0.
        val deltaMs = (nowMs - lastCheckMs).coerceAtLeast(0L).also { lastCheckMs = nowMs }
        if (!config.enabled) return Verdict.Ok
        if (!active()) {
            // 暂停：清空窗口，恢复后从干净基线重新抽样。
            samples.clear()
            paused = true
            return Verdict.Ok
        }
        val wasPaused = paused
        paused = false
        // 刚从暂停恢复的这一轮不计入加载时长。
        if (!wasPaused) loadingMs += deltaMs
        if (!urgent()) {
            // 健康：清空窗口丢弃可能存在的等待空洞，下次转饿时从现在重新起算码率窗口（不算等待期间）。
            samples.clear()
            idle = true
            return Verdict.Ok
        }
        // `idle` means the previous check saw a healthy link, so waiting time is not counted as
        // active.
        if (!wasPaused && !idle) activeMs += deltaMs
        idle = false
        samples += activeMs to totalBytes

        // Uses loadingMs, which also includes healthy waiting time, so a link that is healthy but
        // silent can still fail on first byte.
        if (config.firstByteEnabled && firstByteCheck && totalBytes == 0L && loadingMs >= config.firstByteMs) {
            return Verdict.Trickle(reason = "firstByte", detail = "loadingMs=$loadingMs")
        }
        // With first-byte checking off, zero bytes never trips the time or rate checks.
        if (totalBytes == 0L && !config.firstByteEnabled) return Verdict.Ok

        val peerBps = peerBps()
        // 时间下限：活动时间超过 limitMs 且未跟上对等链路即判卡顿。
        limitMs()?.let { limit ->
            if (activeMs > limit && !keepingUpWith(peerBps, if (activeMs > 0) totalBytes * 1000 / activeMs else 0)) {
                // The time check compares the whole-segment average against the peer. For example,
                // 300000 bytes over 6000 ms gives 50000 B/s; against a peer at 120000, 100000 <
                // 120000, so it counts as trickle.
                return Verdict.Trickle(
                    reason = "time",
                    detail = "activeMs=$activeMs limitMs=$limit bytes=$totalBytes peerBps=$peerBps",
                )
            }
        }
        if (totalBytes == 0L) return Verdict.Ok

        // 码率下限：滑动窗口内的下载码率低于下限才算慢流。
        val floorBps = minBytesPerSecond() ?: return Verdict.Ok
        // Keeps as base the newest sample that still spans rateWindowMs. With a 3000 ms window,
        // samples at 0, 1000, 2000 and 4000, and activeMs 4000, the 0 sample is dropped and 1000
        // stays.
        while (samples.size >= 2 && activeMs - samples[1].first >= config.rateWindowMs) samples.removeFirst()
        val (baseMs, baseBytes) = samples.first()
        val windowMs = activeMs - baseMs
        // After a clear, the window needs rateWindowMs of fresh active time before any rate
        // verdict.
        if (windowMs < config.rateWindowMs) return Verdict.Ok // 窗口未满，视为慢启动样本不作判定
        // For example, 150000 new bytes over 3000 ms gives 50000 B/s.
        val bps = (totalBytes - baseBytes) * 1000 / windowMs
        if (bps < floorBps && !keepingUpWith(peerBps, bps)) {
            return Verdict.Trickle(
                reason = "rate",
                detail = "bps=$bps floorBps=$floorBps windowMs=$windowMs bytes=$totalBytes peerBps=$peerBps",
            )
        }
        return Verdict.Ok
    }

    /** 单分片限时（ms）：以标称时长为基准、按速度缩放，再乘宽限系数，不低于 minLimitMs。 */
    fun limitMs(): Long? =
        if (segmentDurationMs <= 0) null
        else maxOf(config.minLimitMs, (segmentDurationMs / speedFactor() * config.limitFactor).toLong())

    /** 当前码率下限（bytes/s）；分片时长或视频码率未知时为 null。 */
    fun minBytesPerSecond(): Long? {
        if (segmentDurationMs <= 0) return null
        val videoBitrateBps = bitrateBps().takeIf { it > 0 } ?: return null
        // For example, 2000000 × speed 1.5 × a rateFactor of 0.1 gives 300000. Speed is clamped
        // first, so 5x counts as 3x.
        return (videoBitrateBps * speedFactor() * config.rateFactor).toLong()
    }

    /** 本链路速率不低于对等链路的一半即视为跟上；对等速率为 0 时不算跟上。 */
    private fun keepingUpWith(peerBytesPerSecond: Long, myBytesPerSecond: Long): Boolean =
        peerBytesPerSecond > 0 && myBytesPerSecond * 2 >= peerBytesPerSecond
}
