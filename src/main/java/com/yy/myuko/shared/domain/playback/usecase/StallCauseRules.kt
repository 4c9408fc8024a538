/*
 * Attributes a playback stall to a cause, such as client, decode, DNS/connect/TLS, CDN path, CDN,
 * origin, local network, bandwidth or unknown, using a StallEvidence snapshot of recent segment
 * fetches and player metrics. The classify entry point uses in-flight segments only to measure the
 * current wait. It passes the settled segments to classifyCore, an ordered decision tree where the
 * first matching rule returns. The resulting verdict then gets probe and device tags, and for
 * network causes a slowest-segment marker, each added only within a 40-character evidence budget.
 * The remaining public functions are stateless time and string helpers, and the object holds no
 * mutable state.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.feature.videoplayer.data.SegCacheHit
import com.yy.myuko.feature.videoplayer.data.SegFetch

/**
 * 卡顿归因决策树的纯规则。
 *
 * 核心判据:T ≥ R → 客户端侧;T < R → 网络侧;再按 ttfb/子段耗时/缓存命中细分 origin/cdn/conn/…。
 */

internal object StallCauseRules {

    // 归因落在这些网络类原因时,evidence 末尾追加最慢段标记。
    private val NETWORK_CAUSES = setOf(
        StallCause.CdnPath, StallCause.Dns, StallCause.Connect, StallCause.Tls,
        StallCause.Cdn, StallCause.Origin, StallCause.CdnOrOrigin,
        StallCause.LocalNet, StallCause.Bandwidth, StallCause.Unknown,
    )

    /** 多 ip 中有的慢(ttfb ≥1s)、有别的 ip 快 ⇒ 单路径坏节点;单 ip 或 ip 全慢均不判。 */
    private fun badIp(usable: List<SegFetch>): Boolean {
        // Only fetches with both an ip and a ttfb take part; slowIps are the ips seen with at
        // least one ttfb of 1s or more.
        val slow = usable.filter { it.ip != null && it.ttfbMs != null }
        val slowIps = slow.filter { it.ttfbMs!! >= 1_000L }.map { it.ip }.toSet()
        if (slowIps.isEmpty() || slow.isEmpty()) return false
        // The result is true only when another ip, never seen slow, has a fast fetch. For example,
        // A at 1200ms and B at 300ms gives true, while A at 1200ms and A at 300ms gives false.
        return slow.any { it.ip !in slowIps && it.ttfbMs!! < 1_000L }
    }

    /**
     * Rules run in a fixed order and the first match returns, so moving a block changes
     * attributions. gapMs is the longest current wait on in-flight media segments, supplied by
     * classify.
     */
    private fun classifyCore(e: StallEvidence, gapMs: Long): StallVerdict {
        val all = e.segs
        val media = all.filter { !it.key }
        val key = all.filter { it.key }
        // clean drops cut and refetched media segments; usable further drops failed segments that
        // never got a ttfb.
        val clean = media.filter { it.cut == null && !it.refetch }
        val usable = clean.filterNot { it.failed && it.ttfbMs == null }
        // T and ttfbMed come from at most the last three usable segments, so older history never
        // affects them.
        val bps = usable.takeLast(3)
        val T = median(bps.mapNotNull { it.bps })
        val ttfbMed = median(bps.mapNotNull { it.ttfbMs })
        // A failed segment's ttfb counts as time without data, which feeds dataGap and liveGap.
        val headlessSpan = bps.maxOfOrNull { s -> if (s.failed) s.ttfbMs ?: 0L else 0L } ?: 0L
        val dataGap = maxOf(e.noDataMs ?: 0L, headlessSpan)
        val liveGap = maxOf(dataGap, gapMs)
        // Once set, this flag blocks both the recent-operation rule and the whole no-origin-error
        // branch further down.
        val suppressNoMetric = (ttfbMed ?: 0L) >= 1_000L || liveGap >= 3_000L
        // Uses actual bitrate, then declared, then 2,048,000 b/s, scaled by playback speed. A null
        // or non-positive speed counts as 1.0; for example, 2,000,000 at speed 1.5 gives
        // 3,000,000.
        val effectiveRate = ((e.actualBps ?: e.declaredBps ?: 2_048_000L) * (e.speed?.takeIf { it > 0.0 } ?: 1.0)).toLong()

        // 刚有切换操作且段指标正常、吞吐不低于码率 → 归因于该操作
        val recentOpNt = e.recentOp
        // Needs at least one clean segment; an unknown T counts as keeping up with the rate.
        if (recentOpNt != null && clean.isNotEmpty() && !suppressNoMetric &&
            (T == null || T >= effectiveRate)
        ) {
            val T0 = T
            return verdict(StallCause.Client, recentOpNt.sub, listOfNotNull(recentOpNt.ev, T0?.let { "T=${mb(it)}" }).joinToString(","))
        }
        // (1) decode:buffer ≥2s 时看掉帧/慢帧;无帧指标时看卡顿前吞吐
        val stall: Long? = if ((e.bufferMs ?: -1L) >= 2_000L) {
            // With frame metrics present, Decode needs drop ≥10% or ≥5 slow frames; otherwise
            // stall stays null and classification continues.
            if (e.dropPct != null || e.slowFrames != null) {
                if ((e.dropPct ?: 0.0) >= 10.0 || (e.slowFrames ?: 0) >= 5) {
                    return verdict(StallCause.Decode, null, "drop=${e.dropPct?.pct()},slow=${e.slowFrames ?: "-"}")
                }
                null
            } else {
                // 无帧指标:吞吐缺失或已达码率 → unknown
                val credible = (e.stallSpeedBps ?: T)?.takeIf { it > 0L }
                if (credible == null || credible >= effectiveRate) {
                    return verdict(StallCause.Unknown, null, "ev=nometric,buf=${e.bufferMs}")
                }
                credible
            }
        } else {
            null
        }
        // (2) 纯网络:没有已完成的段
        if (all.isEmpty()) {
            // Segments were sent with no settled segments and a wait of 3s or more. A missing
            // signal level counts as 4, and probeReachable must be exactly false to count as
            // unreachable.
            if (gapMs >= 3_000L) {
                val lowSignal = (e.signalLevel ?: 4) <= 1
                val net = e.probeReachable == false || e.netChanged || lowSignal
                val nd = "nd=$gapMs"
                val netchg = if (net && e.netChanged) "netchg" else null
                val low = if (net && lowSignal) "sig=${e.signalLevel}" else null
                val evidence = listOfNotNull(nd, "fly", netchg, low, recentOpNt?.ev).joinToString(",")
                return if (net) {
                    verdict(StallCause.LocalNet, "fly", evidence)
                } else {
                    verdict(StallCause.CdnPath, null, evidence)
                }
            }
            if (stall != null) return slowNoMetricVerdict(e, stall, effectiveRate)
            return verdict(StallCause.Unknown, null, "segs=0")
        }
        // 下载窗口受限:会话吞吐明显高于实际吞吐
        val actual = e.actualBps
        val sessionBps = e.sessionBps
        // Integer arithmetic: with actual at 1,000,000, session must be at least 1,200,000 and
        // winCapPct at least 50.
        if ((e.winCapPct ?: 0) >= 50 && sessionBps != null && actual != null &&
            sessionBps >= actual * 12 / 10
        ) {
            return verdict(StallCause.Client, "cap", "win=${e.winCapPct},S=${mb(sessionBps)},R=${mb(actual)}")
        }
        // 客户端空闲未拉流
        if ((e.idleMs ?: 0L) >= 3_000L && (e.bufferMs ?: 0L) < 2_000L && gapMs < 3_000L) {
            return verdict(StallCause.Client, "idle", "idle=${e.idleMs},buf=${e.bufferMs ?: "-"}")
        }
        // Only the last two media segments, cut ones included, are checked, and the later
        // refetched one is reported.
        media.takeLast(2).lastOrNull { it.refetch }?.let { refetched ->
            return verdict(StallCause.Client, "refetch", "re=${refetched.pathTail ?: "-"}")
        }
        // 密钥请求:慢且重复拉取 → 客户端
        val keyMs = key.maxOfOrNull { it.ttfbMs ?: spanMs(it) ?: 0L } ?: 0L
        val keyFetches = key.maxOfOrNull { it.keyFetchNo } ?: 0
        if (keyMs >= 1_000L && keyFetches > 1) {
            return verdict(StallCause.Client, "key_refetch", "key=$keyMs,kre=$keyFetches")
        }
        // Media exists, but every segment is cut or refetched, so no throughput rule can apply.
        if (media.isNotEmpty() && clean.isEmpty()) {
            if (recentOpNt != null) {
                return verdict(StallCause.Client, recentOpNt.sub, "cut")
            }
            return verdict(StallCause.Unknown, null, "usable=0")
        }
        // 慢密钥请求:与媒体段不同 host → origin,否则按缓存命中归因
        val slowKey = key.filter { (it.ttfbMs ?: 0L) >= 1_000L }
            .maxByOrNull { it.ttfbMs ?: 0L }
            ?.takeIf { keyFetches <= 1 }
        if (slowKey != null) {
            val keyEvidence = "key=${slowKey.ttfbMs}"
            // Compared against the last clean media segment's host; any mismatch, including a null
            // on one side, gives Origin.
            if (slowKey.host != clean.lastOrNull()?.host) {
                return verdict(StallCause.Origin, "key", keyEvidence)
            }
            val keyCause = when (slowKey.cache) {
                SegCacheHit.Miss -> StallCause.Origin
                SegCacheHit.Hit -> StallCause.Cdn
                SegCacheHit.Unknown -> StallCause.CdnOrOrigin
            }
            // fromKey tells classify to keep key segments in the worst-segment pool.
            return verdict(keyCause, null, keyEvidence).copy(fromKey = true)
        }
        val ev = recentOpNt?.ev
        // 长时间无数据且吞吐低:探测可达、网络未变、信号正常 → CDN 路径,否则本地网络
        if (liveGap >= 3_000L && (T == null || T < 819_200L)) {
            val lowSignal = (e.signalLevel ?: 4) <= 1
            if (e.probeReachable != false && !e.netChanged && !lowSignal) {
                return verdict(
                    StallCause.CdnPath, null,
                    listOfNotNull(T?.let { "T=${kb(it)}" }, "nd=$liveGap", ev).joinToString(","),
                )
            }
            // The fly tag appears only when the in-flight wait itself reached 3s, not merely
            // dataGap.
            val fly = gapMs >= 3_000L
            return verdict(
                StallCause.LocalNet, if (fly) "fly" else null,
                listOfNotNull(
                    T?.let { "T=${kb(it)}" }, "nd=$liveGap", if (fly) "fly" else null,
                    if (e.netChanged) "netchg" else null, if (lowSignal) "sig=${e.signalLevel}" else null, ev,
                ).joinToString(","),
            )
        }
        // 仅 404/5xx 算源站错误
        val status = clean.takeLast(3).lastOrNull { isOriginError(it.status) }?.status
        if (!suppressNoMetric && status == null) {
            if (stall != null) return slowNoMetricVerdict(e, stall, effectiveRate)
            val preStall = e.preStallSpeedBps?.takeIf { it > 0L }
            // With a pre-stall speed, this counts as a bottleneck when the better of it and T
            // stays under 1.1× the rate. For example, at a rate of 3,000,000, preStall 2,500,000
            // with T 3,400,000 gives null because 3,400,000 ≥ 3,300,000.
            val bottleneck = if (preStall != null) {
                maxOf(preStall, T ?: 0L).takeIf { it * 10 < 11 * effectiveRate }
            } else if (sessionBps != null && sessionBps * 10 < 11 * effectiveRate &&
                (T == null || T * 10 >= sessionBps * 7)
            ) {
                sessionBps
            } else {
                null
            }
            if (bottleneck != null) {
                return verdict(
                    StallCause.Bandwidth, null,
                    listOfNotNull(
                        "S=${mb(bottleneck)}", "R=${mb(effectiveRate)}", if (e.atMinQuality) "minq" else null, ev,
                    ).joinToString(","),
                )
            }
            val refBps = preStall ?: sessionBps
            // A shortfall means T is below the rate and either there is no reference or T is under
            // 70% of the reference.
            val shortfall = ttfbMed != null && T != null && T < effectiveRate &&
                (refBps == null || T * 10 < refBps * 7 || ttfbMed >= 1_000L)
            // A drop means T fell below half the reference speed.
            val drop = T != null && refBps != null && T * 2 < refBps
            val lowSignal = (e.signalLevel ?: 4) <= 1
            if (!shortfall && !drop && !e.netChanged && !lowSignal) {
                // The starve check compares against the higher of the effective rate and the
                // speed-scaled media bitrate.
                val srcBitRate = e.actualMediaBps?.let { (it * (e.speed?.takeIf { s -> s > 0.0 } ?: 1.0)).toLong() } ?: 0L
                val bitRate = maxOf(effectiveRate, srcBitRate)
                if (T != null && T >= bitRate && recentOpNt == null) {
                    return verdict(StallCause.Client, "starve", "T=${mb(T)},R=${mb(bitRate)},buf=${e.bufferMs ?: "-"}")
                }
                return verdict(
                    StallCause.Unknown, null,
                    listOfNotNull(ttfbMed?.let { "ttfb=$it" }, T?.let { "T=${mb(it)}" }).joinToString(","),
                )
            }
            // The drop tag is shown only when the shortfall did not already explain the verdict.
            return verdict(
                StallCause.LocalNet, null,
                listOfNotNull(
                    ttfbMed?.let { "ttfb=$it" }, T?.let { "T=${mb(it)}" }, "R=${mb(effectiveRate)}",
                    if (drop && !shortfall) "drop" else null, if (e.netChanged) "netchg" else null,
                    if (lowSignal) "sig=${e.signalLevel}" else null, ev,
                ).joinToString(","),
            )
        }
        // (3) origin/cdn — 最近 ≤3 个可用段中慢或失败的段,没有则取全部
        val recent = usable.takeLast(3).filter { (it.ttfbMs ?: 0L) >= 1_000L || it.failed }
            .ifEmpty { usable.takeLast(3) }
        slowPhase(recent)?.let { (slowCause, ms) ->
            return verdict(
                slowCause, null,
                listOfNotNull("${slowCause.wire}=$ms", ttfbMed?.let { "ttfb=$it" }, ev).joinToString(","),
            )
        }
        val hit = recent.count { it.cache == SegCacheHit.Hit }
        val miss = recent.count { it.cache == SegCacheHit.Miss }
        // An error status takes precedence, then a strict majority. For example, 2 misses out of 3
        // gives Origin, while 1 hit and 1 miss out of 2 gives CdnOrOrigin.
        val baseCause = when {
            status != null -> StallCause.Origin
            miss * 2 > recent.size -> StallCause.Origin // CDN 未命中落源
            hit * 2 > recent.size -> StallCause.Cdn
            else -> StallCause.CdnOrOrigin
        }
        // Checks the whole usable list, not just the recent window.
        val ipBad = badIp(usable)
        val evidence = listOfNotNull(
            status?.let { "http=$it" }, ttfbMed?.let { "ttfb=$it" },
            if (dataGap >= 3_000L) "nd=$dataGap" else null,
            if (miss > 0) "miss=$miss/${recent.size}" else null,
            if (hit > 0) "hit=$hit/${recent.size}" else null,
            if (ipBad) "ip_bad" else null,
            ev,
        ).joinToString(",")
        // 坏节点只把 CdnOrOrigin 收窄为 Cdn
        val verdictCause = if (ipBad && baseCause == StallCause.CdnOrOrigin) {
            StallCause.Cdn
        } else {
            baseCause
        }
        return verdict(verdictCause, null, evidence)
    }

    private fun isOriginError(code: Int?): Boolean =
        code != null && (code == 404 || code in 500..599)

    /**
     * Avoids a leading comma when the existing evidence is empty.
     */
    private fun join(head: String, part: String): String =
        if (head.isEmpty()) part else "$head,$part"

    /** 没有段指标时按卡顿吞吐 T 与码率归因:此前速度不足码率 → bandwidth,否则 local net。 */
    private fun slowNoMetricVerdict(e: StallEvidence, T: Long, effectiveRate: Long): StallVerdict {
        // Pre-stall speed is preferred over session speed. When neither is known, the verdict is
        // LocalNet.
        val bn = e.preStallSpeedBps ?: e.sessionBps
        val ln = e.recentOp?.ev
        if (bn != null && bn * 10 < 11 * effectiveRate) {
            return verdict(
                StallCause.Bandwidth, null, listOfNotNull(
                    "S=${mb(T)}", "R=${mb(effectiveRate)}",
                    if (e.atMinQuality) "minq" else null,
                    "nometric", ln,
                ).joinToString(","),
            )
        }
        return verdict(StallCause.LocalNet, null, listOfNotNull("T=${mb(T)}", "R=${mb(effectiveRate)}", "nometric", ln).joinToString(","))
    }

    /** 最慢段里 dns/conn/tls 中最大的子段 ≥1s 且占 ttfb ≥60% 才升级为该子段原因。 */
    private fun slowPhase(segs: List<SegFetch>): Pair<StallCause, Long>? {
        // The worst segment is picked by ttfb, falling back to the full span.
        val worst = segs.maxByOrNull { it.ttfbMs ?: spanMs(it) ?: 0L } ?: return null
        // Returns null when the worst segment has neither a ttfb nor an end time.
        val wAt = worst.ttfbMs ?: spanMs(worst) ?: return null
        val candidates = listOfNotNull(
            worst.dnsMs?.let { StallCause.Dns to it },
            worst.connMs?.let { StallCause.Connect to it },
            worst.tlsMs?.let { StallCause.Tls to it },
        )
        val (cause, ms) = candidates.maxByOrNull { it.second } ?: return null
        val slow = cause to ms
        // Example: with wAt of 2000 and connect at 1300, 1,300,000 ≥ 1,200,000, so the result is
        // Connect; connect at 1100 would fail the 60% share test.
        return slow.takeIf { ms >= 1_000L && ms * 1_000 >= wAt * 600 }
    }

    /**
     * Returns null while the segment has not ended; a negative span is clamped to 0.
     */
    private fun spanMs(seg: SegFetch): Long? =
        seg.endedAtMs?.let { (it - seg.startedAtMs).coerceAtLeast(0L) }

    // evidence 截断到 40 字符
    private fun verdict(cause: StallCause, sub: String?, evidence: String): StallVerdict =
        StallVerdict(cause, sub, evidence.take(40))

    /** 追加设备侧标记(窄带/发热/解码帧率),每项仅在总长 ≤40 时加入。 */
    private fun withHost(v: StallVerdict, e: StallEvidence): StallVerdict {
        val nb = if (e.narrowband) "nb=1" else null
        // Thermal status is tagged at level 3 or higher, and render fps only for Decode verdicts.
        val th = e.thermalStatus?.takeIf { it.toInt() >= 3 }?.let { "th=${it.toInt()}" }
        val rf = e.renderFps?.takeIf { v.cause == StallCause.Decode }?.let { "rf=${it.toInt()}" }
        val merged = listOfNotNull(nb, th, rf).fold(v.evidence) { acc, tag ->
            val next = if (acc.isEmpty()) tag else "$acc,$tag"
            if (next.length <= 40) next else acc
        }
        return v.copy(evidence = merged)
    }

    // 追加探测结果;超出 40 字符则不加。
    private fun withProbe(v: StallVerdict, probe: String?): StallVerdict {
        if (probe == null) return v
        val merged = if (v.evidence.isEmpty()) probe else "${v.evidence},$probe"
        return if (merged.length <= 40) v.copy(evidence = merged) else v
    }

    /** 追加最慢段 "w=kind:ms@requestId 片段",放不下时依次退化,总长 ≤40。 */
    private fun withWorst(evidence: String, worst: Worst): String {
        // Takes the text between the first '=' and the next ';' (for example, "id=abc;x" gives
        // "abc"). Without '=' it keeps the whole string, and an empty result becomes "-".
        val rid = worst.seg.requestId?.substringAfter('=')?.substringBefore(';')?.takeIf { it.isNotEmpty() } ?: "-"
        val head = "w=${worst.kind}:${worst.ms}@"
        val sep = if (evidence.isEmpty()) 0 else 1
        // room is the space left for the id after the separator and head. Because rid is never
        // empty, passing the check means room ≥1 and the result fits in 40.
        val room = 40 - evidence.length - sep - head.length
        if (room >= minOf(rid.length, 16)) {
            return join(evidence, head + rid.take(room))
        }
        // Example: with 20 characters of evidence and head "w=ttfb:1500@", room is 7, which is too
        // small for a 10-character id. The fallback then appends "@" plus the id for a total of
        // 32.
        val shortRid = rid.take(16)
        if (evidence.length + sep + 1 + shortRid.length <= 40) {
            return join(evidence, "@$shortRid")
        }
        // If even the short form does not fit, the marker is dropped and the evidence is kept.
        if (evidence.isNotEmpty()) return evidence.take(40)
        return (head + shortRid).take(40)
    }

    /** 最慢段及其耗时类别(ttfb 或整段跨度 gap)。 */
    data class Worst(val kind: String, val ms: Long, val seg: SegFetch)

    /** 最慢的未截断、非重取段;有 ttfb 用 ttfb,否则用整段跨度。 */
    private fun worstOf(usable: List<SegFetch>): Worst? =
        usable.filter { it.cut == null && !it.refetch }
            .mapNotNull { s ->
                s.ttfbMs?.let { Worst("ttfb", it, s) }
                    ?: spanMs(s)?.let { Worst("gap", it, s) }
            }
            .maxByOrNull { it.ms }

    /** 拼接尾部,总长 ≤80:保留前两节(';' 分隔),从第三节尾部截取并丢掉被截断的半项。 */
    fun appendTail(value: String, tail: String): String {
        val combined = value + tail
        if (combined.length <= 80) return combined
        val head = value.split(';', limit = 3).take(2).joinToString(";")
        val rest = value.removePrefix(head).removePrefix(";")
        // One character is reserved for the ';' between head and rest, so the result is at most
        // 80.
        val room = 79 - head.length - tail.length
        if (room > 0 && rest.isNotEmpty()) {
            val kept = rest.takeLast(room)
            // Dropping everything up to the first comma discards an item that takeLast may have
            // cut in half.
            return head + ";" + (if (kept.contains(',')) kept.substringAfter(',') else kept) + tail
        }
        // Used when the head plus tail leave no room or nothing follows the first two sections.
        return (head + tail).take(80)
    }

    /** 入口:在途段只用于求当前空等时长,归因只看已结束的段。 */
    fun classify(e: StallEvidence): StallVerdict {
        // The wait for an in-flight media segment is its idleMs, else its span while no ttfb has
        // arrived, else 0.
        val gapMs = e.segs.filter { it.inFlight && !it.key && it.cut == null }
            .maxOfOrNull { it.idleMs ?: (if (it.ttfbMs == null) spanMs(it) ?: 0L else 0L) } ?: 0L
        val settled = e.segs.filter { !it.inFlight }
        // The probe result is appended before host tags, so it gets priority within the
        // 40-character budget.
        val verdict = withHost(withProbe(classifyCore(e.copy(segs = settled), gapMs), e.probe), e)
        if (verdict.cause in NETWORK_CAUSES) {
            // Key segments are excluded unless the verdict came from a slow key.
            val pool = if (verdict.sub != "key" && !verdict.fromKey) e.segs.filter { !it.key } else e.segs
            worstOf(pool)?.let { worst ->
                return verdict.copy(evidence = withWorst(verdict.evidence, worst))
            }
        }
        return verdict
    }

    /** 短于 500ms 的卡顿不归因。 */
    fun classifyStall(e: StallEvidence): StallVerdict? {
        // A missing stall duration is not filtered out.
        if ((e.stallMs ?: Long.MAX_VALUE) < 500L) return null
        return classify(e)
    }

    /** 卡顿前 [fromMs, stallAtMs) 内没有请求在进行的累计时长;缓冲 ≥2s、无请求或期间有失败/残缺段时为 null。 */
    fun idleBeforeStallMs(fetches: List<SegFetch>, bufferMs: Long?, fromMs: Long, stallAtMs: Long): Long? {
        if (bufferMs == null || bufferMs >= 2_000L) return null
        val sorted = fetches.sortedBy { it.startedAtMs }
        val first = sorted.firstOrNull() ?: return null
        if (sorted.any { (it.failed || it.partial) && (it.endedAtMs ?: it.startedAtMs) >= fromMs }) return null
        // Time before the first fetch starts is never counted; a fetch without an end counts as
        // instantaneous.
        var cursor = maxOf(fromMs, first.startedAtMs)
        var idle = 0L
        for (f in sorted) {
            if (f.startedAtMs >= stallAtMs) break
            // Example: from 0 to 1000 with fetches 100–300 and 500–600, the gap 300–500 adds 200
            // and the tail 600–1000 adds 400, for 600 in total.
            if (f.startedAtMs > cursor) idle += f.startedAtMs - cursor
            cursor = maxOf(cursor, f.endedAtMs ?: f.startedAtMs)
        }
        return idle + (stallAtMs - cursor).coerceAtLeast(0L)
    }

    /**
     * Null line ids are written as "-".
     */
    fun lineSwitchTail(fromLine: Long?, fromMs: Long, toLine: Long?, toMs: Long): String =
        ";sw=${fromLine ?: "-"}/$fromMs>${toLine ?: "-"}/$toMs"

    /** "on" 开头且 peer=/local= 计数非 0 时视为由 P2P 通道提供。 */
    fun p2pServedFromChannel(summary: String?): Boolean {
        if (summary == null || !summary.startsWith("on")) return false
        // "on,peer=3" gives true; "on,peer=0,local=0" and "off,peer=3" give false.
        return summary.split(',').any { part ->
            (part.startsWith("peer=") || part.startsWith("local=")) && part.substringAfter('=') != "0"
        }
    }

    private fun median(xs: List<Long>): Long? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        val m = s.size / 2
        // An even count uses the floored average of the middle pair, so [1, 4] gives 2.
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    /**
     * Converts bits per second to whole kilobytes per second using integer division.
     */
    private fun kb(v: Long) = "${v / 8 / 1024}K"

    /** b/s → 一位小数 Mb。 */
    private fun mb(v: Long): String {
        // Adds 50,000 to round to the nearest tenth; for example, 1,250,000 gives 13 and prints
        // "1.3M".
        val t = (v + 50_000) / 100_000 // 0.1M 单位
        return "${t / 10}.${t % 10}M"
    }

    /**
     * Truncates toward zero rather than rounding.
     */
    private fun Double.pct() = toInt().toString()
}
