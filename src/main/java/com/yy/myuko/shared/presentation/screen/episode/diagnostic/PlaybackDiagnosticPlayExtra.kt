/*
 * Builds the compact diagnostic strings attached to playback reports: a "play" value that packs
 * speed, position, render-path frame stats, device info, quality events and `sentAt` into
 * `;`-joined segments, plus separate values for network, source, request failures, audio, danmaku
 * backpressure and local network. Free text goes through `sanitized` first, so it cannot add extra
 * `;` segments or line breaks, and most values are held to about 256 characters. `build` trims
 * optional segments in a fixed order until the scene plus a reserved engine segment fits.
 * `fitP2pKey` can later shrink the map `build` returns, and `sceneOf`/`engineOf` and
 * `networkOf`/`sourceOf` split combined values back on `;engine=` and '|'.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.feature.danmaku.dfm.DanmakuBackpressureStats
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineInfo
import com.yy.myuko.shared.domain.playback.model.QualityExchangeFallback
import com.yy.myuko.shared.domain.playback.usecase.PlaybackRequestFailure

object PlaybackDiagnosticPlayExtra {

    /**
     * Rounds to hundredths by adding 0.5 before truncating, e.g. 1.25 gives 125 cents and "1.25",
     * 1.5 gives 150 and "1.5", 2.0 gives "2.0"; `build` only passes positive speeds.
     */
    private fun formatSpeed(v: Float): String {
        val cents = (v * 100f + 0.5f).toInt()
        val intPart = cents / 100
        val frac = cents % 100
        return buildString {
            // One decimal when the hundredths digit is zero, otherwise two digits padded, so 5
            // cents shows as ".05" rather than ".5".
            if (frac % 10 == 0) append(intPart).append('.').append(frac / 10)
            else append(intPart).append('.').append(frac.toString().padStart(2, '0'))
        }
    }

    /**
     * Replaces the `;` separator and CR/LF with spaces and trims, so a value stays inside one
     * segment on one line.
     */
    private fun sanitized(s: String): String =
        s.replace(';', ' ').replace('\n', ' ').replace('\r', ' ').trim()

    /**
     * 画质标签
     * 空格与逗号都改下划线
     */
    private fun qualityLabel(v: String): String =
        sanitized(v).replace(' ', '_').replace(',', '_').take(16)

    /**
     * 片首画质快照
     */
    data class QualityStart(
        val source: String?,
        val autoEnabled: Boolean,
        val promptEnabled: Boolean,
    )

    /**
     * [QualityStart] 编码 source auto prompt
     */
    private fun qualityStartSegment(start: QualityStart): String =
        "${start.source?.let { qualityLabel(it) }.orEmpty()}${if (start.autoEnabled) 1 else 0}${if (start.promptEnabled) 1 else 0}"

    /**
     * Same cleanup as `qualityLabel` but allows 24 characters; used for reasons and outcomes,
     * which run longer than labels.
     */
    private fun relayReason(v: String): String =
        sanitized(v).replace(' ', '_').replace(',', '_').take(24)

    /**
     * 画质切换超时事件
     */
    data class QualitySwitchTimeout(
        val from: String,
        val to: String,
        val waitMs: Long,
        val result: String,
        val count: Int,
    )

    /**
     * 自动同画质换源接力事件
     */
    data class QualityRelay(
        val outcome: String,
        val reason: String?,
        val waitMs: Long,
        val count: Int,
        val thenSoft: Boolean,
    )

    /**
     * 自动切换画质事件
     * last=a>b 记录最近一次切换
     */
    data class AutoQuality(
        val mode: String,
        val from: String,
        val to: String,
        val reason: String,
        val result: String,
        val count: Int,
        val locked: Boolean,
    )

    /**
     * 播放卡顿处置面板事件
     */
    data class StallPrompt(
        val outcome: String,
        val from: String,
        val to: String?,
        val by: String,
        val action: String? = null,
        val result: String? = null,
        val postCount: Int? = null,
        val postMs: Long = 0L,
    )

    /**
     * 卡顿处置面板段编码 逗号分隔
     */
    private fun stallPromptSegment(event: StallPrompt): String {
        // Order is outcome, from>to (only when `to` is set, so `from` is dropped otherwise), act,
        // res, by, post; e.g. outcome "shown", 720P to 480P, by "auto" gives
        // "shown,720P>480P,auto". Commas are safe here because each part has its commas replaced.
        val parts = mutableListOf<String>()
        parts += relayReason(event.outcome)
        if (event.to != null) parts += "${qualityLabel(event.from)}>${qualityLabel(event.to)}"
        if (event.action != null) parts += "act=${qualityLabel(event.action)}"
        if (event.result != null) parts += "res=${relayReason(event.result)}"
        parts += qualityLabel(event.by)
        // Negative `postMs` is clamped, so `post=2/-5` is written as `post=2/0`.
        if (event.postCount != null) parts += "post=${event.postCount}/${event.postMs.coerceAtLeast(0)}"
        return parts.joinToString(",")
    }

    /**
     * Lowercased `deviceSoc` values in this set always get the full frame segments.
     */
    private val FULL_REPORT_SOCS = setOf("kirin980", "kirin710")

    /**
     * 引擎后端字段
     * `;`分隔 超出长度上限时截短切换原因
     */
    private fun engineValue(info: PlaybackEngineInfo?, reasonLimit: Int): String? {
        // Returns null without info or an active engine; otherwise
        // `engine[;pinned][;from=..;why=..;count]`.
        info ?: return null
        val engine = info.activeEngine ?: return null
        fun compose(reasonLength: Int): String =
            buildList {
                add(engine)
                if (info.pinnedByEarlierFallback) add("pinned")
                val last = info.lastSwitch
                if (last != null) {
                    add("from=${last.from}")
                    add("why=${sanitized(last.reason).take(reasonLength)}")
                    add("${info.switchCount}")
                }
            }.joinToString(";")
        // First tries the reason at 160 characters; on overflow the reason is cut by the excess,
        // e.g. full length 300 with limit 250 gives reason length 110. `build` passes
        // Int.MAX_VALUE to measure the untrimmed length.
        val full = compose(160)
        if (full.length <= reasonLimit) return full
        val trimmed = compose((160 - (full.length - reasonLimit)).coerceAtLeast(0))
        // Null when cutting the reason is not enough, e.g. a 20-character reason in a
        // 300-character value stays at 300, above a 250 limit.
        return trimmed.takeIf { it.length <= reasonLimit }
    }

    data class PageAdGate(
        val totalMs: Long,
        val outcome: String,
        val waitMs: Long? = null,
    )

    /** 网络类型切换事件 atElapsedMs 为切换时刻 */
    data class NetworkChange(
        val from: String,
        val to: String,
        val atElapsedMs: Long,
    )

    /**
     * `detailAllowance` is passed straight to `detailSegments`; `present` prefers the
     * presented/released pair, else the released count from split stats when they carry no
     * presented value and it is non-negative.
     */
    private fun renderModeSegments(info: PlaybackEngineInfo?, detailAllowance: Int): List<String> {
        info ?: return emptyList()
        val path = info.renderPath?.takeIf { it.isNotBlank() }?.let { "${it.take(24)}" }
        val presentedReleased = info.framesPresentedReleased
        val droppedFrames = info.droppedFrames
        val splitStats = info.splitPathFrameStats
        val present = presentedReleased?.let { "${it.first}/${it.second}" }
            ?: splitStats?.takeIf { it.presented == null }?.released?.takeIf { it >= 0 }?.let { "$it" }
        val dropped = droppedFrames?.let { "${it.first}/${it.second}" }
        val handoff = info.legacyFramesPresentedReleased?.let { "${it.first}/${it.second}" }
        val stats = PlaybackDiagnosticFrameStats
        val frameSegs = stats.coreSegments(splitStats)
        val frameDetail = stats.detailSegments(splitStats, info.renderPathSwitchStats, detailAllowance)
        val fullFrames = listOfNotNull(handoff) + frameSegs + frameDetail
        val glStats = mutableListOf<String>().apply {
            info.glStall?.let { add("gl_stall=$it") }
            info.glWait?.let { add("gl_wait=$it") }
            info.glTex?.let { add("$it") }
        }
        val renderMode = info.renderMode?.takeIf { it.isNotBlank() }
        /**
         * With a render mode, `full` decides between full and core frame segments; without one,
         * full frame segments are always sent.
         */
        val segs = if (renderMode != null) {
            mutableListOf<String>().apply {
                add("mode=${renderMode.take(8)}")
                // Only the exact sources "user" and "remote" add a `src=` tag and also force full
                // frames.
                val userPinned = info.renderModeSource == "user"
                val remotePinned = info.renderModeSource == "remote"
                if (userPinned) add("src=user")
                if (remotePinned) add("src=remote")
                path?.let { add(it) }
                // `dxSkip` keeps only non-negative fallback counts. In the test below, 3 of 100
                // dropped gives 300 >= 100 (at least 1%) and 94 of 100 presented gives 9400 < 9500
                // (under 95%); either one alone selects full frames.
                val dxSkip = info.directOutFallbacks?.takeIf { it >= 0 }
                // 指定模式、指定机型或帧数据异常时带完整帧段
                val full = userPinned || remotePinned ||
                    info.deviceSoc?.lowercase() in FULL_REPORT_SOCS ||
                    (droppedFrames != null && droppedFrames.second > 0 &&
                        droppedFrames.first * 100 >= droppedFrames.second) ||
                    (presentedReleased != null && presentedReleased.second > 0 &&
                        presentedReleased.first * 100 < presentedReleased.second * 95) ||
                    (dxSkip != null && dxSkip > 0) ||
                    stats.jankAnomalous(splitStats) ||
                    (info.directOutEligible == true && info.renderPath != null && info.renderPath != "direct")
                // The fallback count is written only in full mode.
                if (full && dxSkip != null) add("$dxSkip")
                present?.let { add(it) }
                dropped?.let { add(it) }
                addAll(if (full) fullFrames else frameSegs)
                // Spaces in the switch text become commas so it stays one compact token, capped at
                // 24.
                info.renderModeSwitch?.let { sanitized(it).replace(' ', ',') }
                    ?.takeIf { it.isNotBlank() }?.let { add(it.take(24)) }
                if (info.renderModePromptShown) add("")
                addAll(glStats)
            }
        } else {
            // Without a render mode no mode, source, fallback count or switch segment is written.
            listOfNotNull(path, present, dropped) + fullFrames + glStats
        }
        return segs
    }

    /**
     * Keeps changes whose age `now - atElapsedMs` is 0..300000 ms, so future-stamped ones are
     * dropped, then the last four in list order. The offset is negative, e.g. a change at 9000
     * with now 10000 gives "@-1000"; null when none remain.
     */
    fun networkValue(changes: List<NetworkChange>, now: Long): String? {
        val recent = changes.filter { now - it.atElapsedMs in 0..300_000 }
        val parts = recent.takeLast(4).map { c ->
            "${sanitized(c.from).take(16)}>${sanitized(c.to).take(16)}@${c.atElapsedMs - now}"
        }
        return parts.joinToString(";").takeIf { it.isNotEmpty() }
    }

    /**
     * Puts p2p text just before the trailing `sentAt` segment. `grouped` (p2p sent under its own
     * key) skips the full form.
     */
    private fun withP2p(base: String, sentAtSeg: String, info: PlaybackEngineInfo?, wire: Int, grouped: Boolean): String {
        val p2p = info?.p2p ?: return base
        // 放不下完整 p2p 时只带首段 且须仍给 engine 留位
        val payload = "$p2p;".takeIf { !grouped && base.length + it.length + wire <= 256 }
            ?: "${p2p.substringBefore(',')};".takeIf {
                // The full p2p text goes in only if base, payload and the reserved engine length
                // fit 256. Otherwise only its first comma piece goes in, and only if an engine
                // value still fits the rest; 8 is the length of ";engine=".
                engineValue(info, 256 - base.length - it.length - 8) != null
            }
            ?: return base
        // Removing and re-adding `sentAtSeg` keeps `sentAt` as the last scene segment.
        return base.removeSuffix(sentAtSeg) + payload + sentAtSeg
    }

    /**
     * Env is cleaned, capped at 32 and placed before the recent network changes; null when both
     * are empty.
     */
    fun networkValue(env: String?, changes: List<NetworkChange>, now: Long): String? {
        val base = env?.let { sanitized(it) }?.takeIf { it.isNotEmpty() }?.let { "env=${it.take(32)}" }
        return listOfNotNull(base, networkValue(changes, now)).joinToString(";").takeIf { it.isNotEmpty() }
    }

    /**
     * `quality` and `mode` are written as given without cleanup; blank lines and non-positive
     * expiries are skipped.
     */
    fun sourceValue(line: String?, mode: String?, expMs: Long?, url: String?, quality: String?): String? {
        val body = buildList {
            line?.takeIf { it.isNotBlank() }?.let { add("line=${sanitized(it).take(48)}") }
            mode?.let { add("mode=$it") }
            quality?.let { add("$it") }
            expMs?.takeIf { it > 0 }?.let { add("exp=$it") }
        }
        // Only URLs with an http or https scheme (case-insensitive) go past this check; otherwise
        // the body alone is returned, or null when empty.
        val host = url?.takeIf { u ->
            (u.startsWith("http://", true) || u.startsWith("https://", true)) &&
                u.substringAfter("://").let { !it.startsWith("") && !it.startsWith("localhost") }
        }?.replace('\n', ' ')?.replace('\r', ' ') ?: return body.joinToString(";").takeIf { it.isNotEmpty() }
        // `head` ends in "url=" so the URL follows directly; it is kept whole while the total is
        // at most 256.
        val head = (body + "url=").joinToString(";")
        if (head.length + host.length <= 256) return head + host
        // 超长时截短 url
        val shortHead = (body + "" + "url=").joinToString(";")
        // The URL is cut to whatever room remains after `shortHead`, so the result stays within
        // 256 when the head does.
        return shortHead + host.take((256 - shortHead.length).coerceAtLeast(0))
    }

    /**
     * Age is clamped to zero or more; the message, when present, goes last and is cut so the value
     * stays within 256, e.g. a 100-character head leaves 256 - 105 = 151 characters.
     */
    fun requestValue(failure: PlaybackRequestFailure, ageMs: Long): String {
        val head = buildList {
            add("${sanitized(failure.op).take(48)}")
            add("kind=${failure.kind}")
            failure.code?.let { add("code=$it") }
            add("age=${ageMs.coerceAtLeast(0)}")
            failure.traceId?.takeIf { it.isNotBlank() }?.let { add("trace=${sanitized(it).take(64)}") }
        }.joinToString(";")
        val msg = failure.message?.let { sanitized(it) }?.takeIf { it.isNotEmpty() } ?: return head
        val room = (256 - "$head;msg=".length).coerceAtLeast(0)
        return "$head;msg=${msg.take(room)}"
    }

    /**
     * A blank or missing patch becomes "none"; its commas become spaces.
     */
    fun audioValue(err: String?, patch: String?): String {
        val audioTag = "patch=" + (patch?.let { sanitized(it).replace(',', ' ').takeIf { s -> s.isNotBlank() }?.take(48) } ?: "none")
        // Error text is limited to 255 minus the tag length so that "err;tag" is at most 256, e.g.
        // "patch=none" leaves 245.
        val room = (255 - audioTag.length).coerceAtLeast(0)
        val e = err?.let { sanitized(it) }?.takeIf { it.isNotBlank() }?.take(room)
        return if (e.isNullOrEmpty()) audioTag else "$e;$audioTag"
    }

    /**
     * Returns a map with "play" and, when p2p sharing applies, a separate p2p entry.
     * `composeScene` flags default down the chain, so `composeScene(false)` drops timeout, relay
     * and autoQuality, and `composeScene(true, false)` keeps only timeout.
     */
    fun build(
        info: PlaybackEngineInfo?,
        speedFactor: Float?,
        sentAt: Long,
        positionMs: Long?,
        elapsedMs: Long?,
        networkChangeMs: Long?,
        pageAdGate: PageAdGate?,
        bufferUnderRun: Boolean,
        switchTimeout: QualitySwitchTimeout?,
        relay: QualityRelay?,
        autoQuality: AutoQuality?,
        qualityPrompt: StallPrompt?,
        qualityStart: QualityStart?,
        qualityExchangeFallback: QualityExchangeFallback?,
        shareP2p: Boolean,
    ): Map<String, String> = buildMap {
        // Null or non-positive speeds are left out.
        val cleanSpeed = speedFactor?.takeIf { it > 0f }
        fun composeScene(
            withTimeout: Boolean,
            withRelay: Boolean = withTimeout,
            withAutoQuality: Boolean = withRelay,
            detailDrop: Int = PlaybackDiagnosticFrameStats.DETAIL_DROP_ORDER.size,
            withPrompt: Boolean = true,
        ): String = buildList {
            cleanSpeed?.let { add("speed=${formatSpeed(it)}") }
            positionMs?.takeIf { it >= 0 }?.let { add("played=$it") }
            elapsedMs?.takeIf { it >= 0 }?.let { add("age=$it") }
            // Only network-change ages of 0..60000 ms are reported.
            networkChangeMs?.takeIf { it in 0..60000 }?.let { add("$it") }
            if (bufferUnderRun) add("")
            addAll(renderModeSegments(info, detailDrop))
            if (info?.streamHdr == true) {
                add("")
                info.displayHdrTypes?.takeIf { it.isNotBlank() }?.let { add("$it".take(24)) }
            }
            info?.deviceSoc?.let { sanitized(it) }?.replace(',', ' ')?.takeIf { it.isNotBlank() }
                ?.let { add("$it".take(24)) }
            info?.deviceSdk?.takeIf { it > 0 }?.let { add("sdk=$it") }
            info?.deviceTier?.let { sanitized(it) }?.takeIf { it.isNotBlank() }
                ?.let { add("tier=${it.take(16)}") }
            // Written as gate=total,outcome[,wait]; the commas in the outcome are replaced so the
            // three fields stay apart.
            pageAdGate?.let {
                val outcome = sanitized(it.outcome).replace(',', ' ').take(24)
                add(
                    listOfNotNull(it.totalMs.coerceAtLeast(0), outcome, it.waitMs?.coerceAtLeast(0))
                        .joinToString(",", prefix = "gate=")
                )
            }
            // Event fields are joined with spaces to stay one `;` segment; the repeat count is
            // shown only above 1.
            if (withTimeout) switchTimeout?.let { event ->
                add(
                    buildList {
                        add("qsw=timeout")
                        add("from=${qualityLabel(event.from)}")
                        add(qualityLabel(event.to))
                        add("waitMs=${event.waitMs.coerceAtLeast(0)}")
                        add("result=${qualityLabel(event.result)}")
                        if (event.count > 1) add("${event.count}")
                    }.joinToString(" ")
                )
            }
            // Written as outcome[:reason], then optional then=soft and the clamped wait.
            if (withRelay) relay?.let { event ->
                val out = qualityLabel(event.outcome) + (event.reason?.let { ":${relayReason(it)}" } ?: "")
                add(
                    buildList {
                        add(out)
                        if (event.thenSoft) add("then=soft")
                        add("waitMs=${event.waitMs.coerceAtLeast(0)}")
                        if (event.count > 1) add("${event.count}")
                    }.joinToString(" ")
                )
            }
            if (withAutoQuality) autoQuality?.let { event ->
                add(
                    buildList {
                        add("autoQuality=${qualityLabel(event.mode)}")
                        if (event.count > 1) add("${event.count}")
                        add("last=${qualityLabel(event.from)}>${qualityLabel(event.to)}")
                        add("reason=${relayReason(event.reason)}")
                        add("result=${qualityLabel(event.result)}")
                        if (event.locked) add("locked=1")
                    }.joinToString(" ")
                )
            }
            if (withPrompt) qualityPrompt?.let { add(stallPromptSegment(it)) }
            qualityStart?.let { add(qualityStartSegment(it)) }
            qualityExchangeFallback?.let {
                add("${qualityLabel(it.from)}>${qualityLabel(it.to)}:${relayReason(it.reason)}")
            }
            // `sentAt` must stay last: `withP2p` removes it as a suffix and re-adds it.
            add("sentAt=$sentAt")
        }.joinToString(";")

        // Full scene with every event and the default, maximum detail allowance.
        val scene = composeScene(true)
        // 为 ;engine= 段预留的长度
        val wire = engineValue(info, Int.MAX_VALUE)?.let { it.length + 8 } ?: 0
        // 超长时先逐档减少 detail 段 再依次去掉 autoQuality、relay、timeout 与卡顿面板段
        val fitted = (0 until PlaybackDiagnosticFrameStats.DETAIL_DROP_ORDER.size).asSequence()
            .map { composeScene(true, detailDrop = it) }
            .takeWhile { it.length != scene.length }
            .firstOrNull { it.length + wire <= 256 }
        // Without a fitting detail candidate, keeps the full scene when there are no quality
        // events or it already fits; otherwise drops autoQuality, then relay, then timeout, and
        // the last form is used even if it is still too long.
        val body = fitted
            ?: if (switchTimeout == null && relay == null && autoQuality == null && qualityPrompt == null ||
                scene.length + wire <= 256
            ) {
                scene
            } else {
                composeScene(true, true, false).takeIf { it.length + wire <= 256 }
                    ?: composeScene(true, false).takeIf { it.length + wire <= 256 }
                    ?: composeScene(false).takeIf { it.length + wire <= 256 }
                    ?: composeScene(false, withPrompt = false)
            }
        // A p2p key is used only when sharing is on and the text has a comma; then `withP2p` is
        // called grouped so "play" does not repeat it.
        val p2pValue = info?.p2p?.let { sanitized(it) }?.takeIf { shareP2p && it.contains(',') }?.take(256)
        val sentAtSeg = "sentAt=$sentAt"
        val headValue = withP2p(body, sentAtSeg, info, wire, p2pValue != null)
        // 248 leaves room for the 8-character ";engine=" within 256.
        val engineSeg = engineValue(info, 248 - headValue.length)
        val head = engineSeg?.let { "$headValue;engine=$it" } ?: headValue
        put("play", head)
        if (p2pValue != null) put("", p2pValue)
    }

    /**
     * 弹幕 bp 聚合编码
     */
    internal fun danmakuBackpressureValue(stats: DanmakuBackpressureStats?): String? =
        stats?.takeIf { it.views > 0 }?.let { s ->
            buildList {
                add("${s.views}")
                add("off=${s.offViews}")
                if (s.offViews > 0) {
                    add("why=miss")
                    s.firstOffMs?.let { add("$it") }
                }
                if (s.offViews > 0 || s.misses > 0) add("${s.posted}/${s.latched}/${s.misses}/${s.nudges}")
            }.joinToString(";")
        }

    /**
     * Null for an empty list, else ids joined with commas.
     */
    fun clientRequestValue(requestIds: List<String>): String? =
        requestIds.takeIf { it.isNotEmpty() }?.joinToString(",")

    /**
     * 带 p2p 键且条目超过 9 个时去掉 p2p 键 并用 [fallbackPlay] 的结果替换 play
     */
    fun fitP2pKey(extra: Map<String, String>, fallbackPlay: () -> String?): Map<String, String> {
        // Acts only when the p2p key is present and the map has more than 9 entries. A null
        // fallback just drops the key; otherwise "play" is replaced and the other entries are
        // kept.
        if (!extra.containsKey("") || extra.size <= 9) return extra
        val play = fallbackPlay() ?: return extra - ""
        return (extra - "").mapValues { (key, value) -> if (key == "play") play else value }
    }

    /**
     * Scales `need` by speed, e.g. 1000 at 1.5 gives 1500; a missing or non-positive speed uses
     * factor 1.
     */
    fun localNetworkValue(entries: String?, need: Long?, speedFactor: Float?): String? {
        val needSeg = need?.takeIf { it > 0 }?.let {
            "need=${(it.toDouble() * (speedFactor?.takeIf { f -> f > 0f } ?: 1f)).toLong()}"
        }
        // Entries are cleaned, empty ones dropped, and the rest joined with `;`.
        val entrySeg = entries?.split(*charArrayOf())?.map { sanitized(it) }?.filter { it.isNotEmpty() }
            ?.joinToString(";")?.takeIf { it.isNotEmpty() }
        return listOfNotNull(needSeg, entrySeg).joinToString(";").takeIf { it.isNotEmpty() }
    }

    fun networkAndSourceValue(network: String?, source: String?, local: String?): String? {
        // '|' in network and local text becomes a space, so '|' only separates the source; the
        // source is not changed, and `sourceOf` splits at the first '|'.
        val n = network?.replace('|', ' ') ?: ""
        val spendable = (255 - n.length).coerceAtLeast(0)
        val src = source?.takeIf { it.isNotEmpty() }?.take(spendable)?.takeIf { it.isNotEmpty() }
        // Budget for local entries is 256 minus "network|source" minus one separator, e.g. network
        // 100 and source 50 leave 256 - 151 - 1 = 104.
        val tail = 256 - (if (src == null) n else "$n|$src").length - (if (n.isEmpty()) 0 else 1)
        val pick = StringBuilder()
        for (e in local?.replace('|', ' ')?.split(*charArrayOf()).orEmpty()) {
            if (e.isEmpty()) continue
            val sep = if (pick.isEmpty()) 0 else 1
            // Entries are added whole in order; the first that does not fit ends the loop, so
            // later shorter entries are not tried.
            if (pick.length + sep + e.length > tail) break
            if (sep > 0) pick.append(';')
            pick.append(e)
        }
        val head = listOf(n, pick.toString()).filter { it.isNotEmpty() }.joinToString(";")
        val value = if (src == null) head else "$head|$src"
        return value.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns everything before the first '|', which includes the local entries after the network
     * text; null when empty.
     */
    fun networkOf(seg: String?): String? = seg?.substringBefore('|')?.takeIf { it.isNotEmpty() }

    /**
     * Null when there is no '|' or nothing after it.
     */
    fun sourceOf(seg: String?): String? = seg?.substringAfter('|', "")?.takeIf { it.isNotEmpty() }

    /**
     * Returns the whole value when it has no ";engine=" segment.
     */
    fun sceneOf(play: String?): String? = play?.substringBefore(";engine=")

    /**
     * Null when the value has no ";engine=" segment or nothing follows it.
     */
    fun engineOf(play: String?): String? = play?.substringAfter(";engine=", "")?.takeIf { it.isNotEmpty() }

}
