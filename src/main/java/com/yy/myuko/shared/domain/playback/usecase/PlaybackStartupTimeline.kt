/*
 * Tracks the playback startup wait and splits the elapsed time into per-stage buckets. Every
 * update call, as well as freeze, segments and describe, first runs account(now). That charges the
 * time since the last accounting point to the bucket chosen by the state in effect during that
 * span, and only then is state changed. Callers must therefore pass each state change at the
 * moment it happens. Excluded time (background, ad on screen, page-gate prompt) is subtracted from
 * waitMs, and ad-gate waiting is further subtracted for firstFrameWaitMs. segments and describe
 * render only the stages that were visited, as report maps and a readable summary.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticTransferTiming
import com.yy.myuko.shared.domain.playback.model.PlaybackStartupStage

/** 起播耗时按阶段分段累计：详情页广告闸(PageGate)、访问预检(Access)、片前广告(PreRoll)、
 *  取流兑换(Exchange)、播放器(Player)。 */
class PlaybackStartupTimeline(private val startedAtMs: Long, stage: PlaybackStartupStage, adOnScreen: Boolean, userPrompting: Boolean, pageAdGateActive: Boolean) {
    private var stage: PlaybackStartupStage = stage
    private var adOnScreen: Boolean = adOnScreen
    private var userPrompting: Boolean = userPrompting
    private var pageAdGateActive: Boolean = pageAdGateActive
    /**
     * End of the span already charged to buckets; it only moves forward, inside account.
     */
    private var accountedUntilMs: Long = startedAtMs
    /**
     * Once set, account does nothing and waitMs stops at accountedUntilMs; later updates still
     * change state but charge no time.
     */
    private var frozen: Boolean = false
    private var appBackground: Boolean = false
    private var pageGateWaitMs: Long = 0
    private var pageGateAdShowMs: Long = 0
    private var pageGatePromptMs: Long = 0
    private var accessMs: Long = 0
    private var preRollWaitMs: Long = 0
    private var preRollShowMs: Long = 0
    private var preRollAfterMs: Long = 0
    private var exchangeMs: Long = 0
    private var playerMs: Long = 0
    /**
     * True once an ad has been on screen during the current PreRoll visit; it routes later PreRoll
     * time to preRollAfterMs instead of preRollWaitMs and picks the PreRollAfter stuck point.
     */
    private var preRollAdShown: Boolean = stage == PlaybackStartupStage.PreRoll && adOnScreen
    private var preRollOutcome: String? = null
    /**
     * Report keys and summary segments appear only for stages in this set, so a stage never
     * entered yields no zero entry.
     */
    private val visitedStages = mutableSetOf(stage)

    /** 把 [accountedUntilMs, now] 的 delta 记到当前 stage 桶。排除期的 delta 计入 excludedMs，
     *  且不计入 Access/Exchange/Player；后台期不计入任何阶段桶。 */
    private fun account(now: Long) {
        if (frozen) {
            return
        }
        val delta = now - accountedUntilMs
        // A timestamp at or before accountedUntilMs is ignored, so out-of-order calls never
        // subtract time.
        if (delta <= 0) {
            return
        }
        accountedUntilMs = now
        // Exclusion is judged from the state before this call's change; background time still adds
        // to excludedMs even though it reaches no stage bucket.
        val excluded = isExcluded()
        if (excluded) {
            excludedMs += delta
        }
        if (appBackground) {
            return
        }
        when (stage) {
            // Priority is ad on screen, then prompt, then waiting; for example 300 ms with both an
            // ad and a prompt active adds 300 only to pageGateAdShowMs.
            PlaybackStartupStage.PageGate -> when {
                adOnScreen -> pageGateAdShowMs += delta
                userPrompting -> pageGatePromptMs += delta
                else -> {
                    pageGateWaitMs += delta
                    // pageGateAdWaitMs is a subset of pageGateWaitMs; pg_ms reports the
                    // difference.
                    if (pageAdGateActive) {
                        pageGateAdWaitMs += delta
                    }
                }
            }
            // Access, Exchange and Player skip excluded time, while PageGate and PreRoll put
            // ad-on-screen time into their own show buckets.
            PlaybackStartupStage.Access -> if (!excluded) accessMs += delta
            PlaybackStartupStage.PreRoll -> when {
                adOnScreen -> preRollShowMs += delta
                preRollAdShown -> preRollAfterMs += delta
                else -> preRollWaitMs += delta
            }
            PlaybackStartupStage.Exchange -> if (!excluded) exchangeMs += delta
            PlaybackStartupStage.Player -> if (!excluded) playerMs += delta
        }
    }

    private var excludedMs: Long = 0
    private var pageGateAdWaitMs: Long = 0

    /** 广告闸等待累计：页面广告闸等待 + 片前广告加载与收尾。 */
    val adGateWaitMs: Long
        get() = pageGateAdWaitMs + preRollWaitMs + preRollAfterMs

    fun freeze(atMs: Long) {
        account(atMs)
        frozen = true
    }

    /**
     * Time up to now is charged to the old stage before switching. Re-entering PreRoll resets
     * preRollAdShown to whether an ad is on screen at that moment; passing the same stage resets
     * nothing.
     */
    fun updateStage(stage: PlaybackStartupStage, now: Long) {
        account(now)
        if (this.stage != stage) {
            this.stage = stage
            visitedStages.add(stage)
            if (stage == PlaybackStartupStage.PreRoll) {
                preRollAdShown = adOnScreen
            }
        }
    }

    fun updateAdOnScreen(value: Boolean, now: Long) {
        account(now)
        adOnScreen = value
        if (value && stage == PlaybackStartupStage.PreRoll) {
            preRollAdShown = true
        }
    }

    fun updateUserPrompting(value: Boolean, now: Long) {
        account(now)
        userPrompting = value
    }

    fun updatePageAdGateActive(value: Boolean, now: Long) {
        account(now)
        pageAdGateActive = value
    }

    fun updateAppBackground(value: Boolean, now: Long) {
        account(now)
        appBackground = value
    }

    /**
     * Sets no time; the outcome only appears in describe's preRollMs and the PreRoll summary
     * segment.
     */
    fun recordPreRollOutcome(outcome: String) {
        preRollOutcome = outcome
    }

    fun waitMs(now: Long): Long {
        // After freeze the end is pinned; otherwise a now earlier than accountedUntilMs cannot
        // shrink the result.
        val endMs = if (frozen) accountedUntilMs else maxOf(now, accountedUntilMs)
        // If the current state is excluded, the unaccounted tail counts as excluded too. Example:
        // startedAt 1000, excludedMs 200, accountedUntil 3000, now 3500 with an ad on screen gives
        // 3500-1000-200-500 = 1800; without the ad it gives 2300.
        val tail = if (frozen || !isExcluded()) 0 else endMs - accountedUntilMs
        return (endMs - startedAtMs - excludedMs - tail).coerceAtLeast(0)
    }

    /** 起播分段耗时；pg_ms 不含广告闸等待；未 freeze 时附当前停点与网络耗时。 */
    fun segments(now: Long, timing: PlaybackDiagnosticTransferTiming?): Map<String, String> {
        // Accounting first makes every bucket include time up to now, so the pending span in
        // firstFrameWaitMs is zero here.
        account(now)
        val out = mutableMapOf<String, String>()
        // ff_ms = max(0, wait_ms - ad_ms - 进行中的广告闸等待)
        out["ff_ms"] = firstFrameWaitMs(now).toString()
        out["ad_ms"] = adGateWaitMs.toString()
        if (visitedStages.contains(PlaybackStartupStage.PageGate)) {
            out["pg_ms"] = (pageGateWaitMs - pageGateAdWaitMs).toString()
        }
        if (visitedStages.contains(PlaybackStartupStage.Access)) {
            out["q_ms"] = accessMs.toString()
        }
        if (visitedStages.contains(PlaybackStartupStage.Exchange)) {
            out["xch_ms"] = exchangeMs.toString()
        }
        if (visitedStages.contains(PlaybackStartupStage.Player)) {
            out["ply_ms"] = playerMs.toString()
        }
        // A frozen timeline reports no stuck point or network timing.
        if (!frozen) {
            // Transfer timing only matters while in the Player stage and is dropped in every other
            // stage.
            val netTiming = if (stage == PlaybackStartupStage.Player) timing else null
            out["stage"] = currentStuckPoint(netTiming).code
            if (netTiming != null) {
                out["net"] = toCompactTiming(netTiming)
            }
        }
        return out
    }

    /** 返回诊断用 extra Map 与渲染后的起播摘要。 */
    fun describe(now: Long, timing: PlaybackDiagnosticTransferTiming?): PlaybackStartupDescription {
        account(now)
        val netTiming = if (stage == PlaybackStartupStage.Player) timing else null
        val point = currentStuckPoint(netTiming)
        val extra = mutableMapOf<String, String>()
        extra["stage"] = point.code
        if (visitedStages.contains(PlaybackStartupStage.PageGate)) {
            // Format is wait/adShow/prompt, each in ms.
            extra["pageGateMs"] = "$pageGateWaitMs/$pageGateAdShowMs/$pageGatePromptMs"
        }
        if (visitedStages.contains(PlaybackStartupStage.Access)) {
            extra["accessMs"] = accessMs.toString()
        }
        // The outcome can appear without a PreRoll visit; e.g. wait 120, show 3000, after 80 plus
        // an outcome gives "120/3000/80,<outcome>".
        val preRollSubParts = buildList {
            if (visitedStages.contains(PlaybackStartupStage.PreRoll)) {
                add("$preRollWaitMs/$preRollShowMs/$preRollAfterMs")
            }
            preRollOutcome?.let { add(it) }
        }
        if (preRollSubParts.isNotEmpty()) {
            extra["preRollMs"] = preRollSubParts.joinToString(",")
        }
        if (visitedStages.contains(PlaybackStartupStage.Exchange)) {
            extra["exchangeMs"] = exchangeMs.toString()
        }
        if (visitedStages.contains(PlaybackStartupStage.Player)) {
            extra["playerMs"] = playerMs.toString()
        }
        if (netTiming != null) {
            extra["netMs"] = toCompactTiming(netTiming)
        }
        return PlaybackStartupDescription(extra, buildSummary(now, point, netTiming))
    }

    /**
     * PreRoll counts as ad-gate waiting in any sub-phase, matching adGateWaitMs, which sums both
     * preRollWaitMs and preRollAfterMs.
     */
    val isAdGateWaiting: Boolean
        get() = !frozen && !isExcluded() && (stage == PlaybackStartupStage.PreRoll || (stage == PlaybackStartupStage.PageGate && pageAdGateActive))

    /** 后台、广告在屏或详情页广告闸弹窗期间的时间不计入起播等待。 */
    fun isExcluded(): Boolean =
        appBackground || adOnScreen || (userPrompting && stage == PlaybackStartupStage.PageGate)

    /** 起播至首帧的等待，扣除广告闸等待（含尚未记账的进行中一段）。 */
    fun firstFrameWaitMs(now: Long): Long {
        // Adds the not-yet-charged ad-gate span so a live reading does not count it as first-frame
        // wait; e.g. waitMs 5000, adGateWaitMs 1200, 300 ms pending in PreRoll gives 3500.
        val pendingAdGateMs = if (isAdGateWaiting) (now - accountedUntilMs).coerceAtLeast(0) else 0
        return (waitMs(now) - adGateWaitMs - pendingAdGateMs).coerceAtLeast(0)
    }

    private fun currentStuckPoint(timing: PlaybackDiagnosticTransferTiming?): StartupStuckPoint = when (stage) {
        PlaybackStartupStage.PageGate -> StartupStuckPoint.PageAdLoad
        PlaybackStartupStage.Access -> StartupStuckPoint.Access
        PlaybackStartupStage.PreRoll -> if (preRollAdShown) StartupStuckPoint.PreRollAfter else StartupStuckPoint.PreRollLoad
        PlaybackStartupStage.Exchange -> StartupStuckPoint.Exchange
        // Checks run in order: ongoing with no response header is connect, ongoing with no first
        // byte is first-byte wait, finished with no first byte is retry, and anything else is
        // buffering.
        PlaybackStartupStage.Player -> when {
            timing == null -> StartupStuckPoint.Player
            timing.ongoing && timing.responseMs == null -> StartupStuckPoint.PlayerConnect
            timing.ongoing && timing.firstByteMs == null -> StartupStuckPoint.PlayerTtfb
            timing.firstByteMs == null -> StartupStuckPoint.PlayerRetry
            else -> StartupStuckPoint.PlayerBuffer
        }
    }

    /** 已访问分段中耗时最长的一段（只看耗时大于 0 的段）；并列取列表中靠前者。 */
    private fun slowestSegment(): Pair<StartupStuckPoint, Long>? = buildList {
        if (visitedStages.contains(PlaybackStartupStage.PageGate)) add(StartupStuckPoint.PageAdLoad to pageGateWaitMs)
        if (visitedStages.contains(PlaybackStartupStage.Access)) add(StartupStuckPoint.Access to accessMs)
        if (visitedStages.contains(PlaybackStartupStage.PreRoll)) {
            add(StartupStuckPoint.PreRollLoad to preRollWaitMs)
            add(StartupStuckPoint.PreRollAfter to preRollAfterMs)
        }
        if (visitedStages.contains(PlaybackStartupStage.Exchange)) add(StartupStuckPoint.Exchange to exchangeMs)
        if (visitedStages.contains(PlaybackStartupStage.Player)) add(StartupStuckPoint.Player to playerMs)
    }.filter { it.second > 0 }.maxByOrNull { it.second }

    /** 渲染起播摘要：总等待、最久分段与当前停点、网络耗时及各段耗时。 */
    private fun buildSummary(now: Long, point: StartupStuckPoint, timing: PlaybackDiagnosticTransferTiming?): String {
        val segments = buildList {
            if (visitedStages.contains(PlaybackStartupStage.PageGate)) {
                add("详情页广告闸 等待${toSeconds(pageGateWaitMs)} 广告展示${toSeconds(pageGateAdShowMs)} 弹窗${toSeconds(pageGatePromptMs)}")
            }
            if (visitedStages.contains(PlaybackStartupStage.Access)) {
                add("访问预检${toSeconds(accessMs)}")
            }
            if (visitedStages.contains(PlaybackStartupStage.PreRoll)) {
                add("片前广告 加载${toSeconds(preRollWaitMs)} 展示${toSeconds(preRollShowMs)} 收尾${toSeconds(preRollAfterMs)}${preRollOutcome?.let { " 结果$it" } ?: ""}")
            }
            if (visitedStages.contains(PlaybackStartupStage.Exchange)) {
                add("取流兑换${toSeconds(exchangeMs)}")
            }
            if (visitedStages.contains(PlaybackStartupStage.Player)) {
                add("播放器${toSeconds(playerMs)}")
            }
        }
        val netSuffix = timing?.let { "（${toReadableTiming(it)}）" }.orEmpty()
        // The slowest segment is not mentioned when it is the current point, or when it is Player
        // while the current point is a player_ sub-point.
        val slowest = slowestSegment()?.takeIf { it.first != point && !(it.first == StartupStuckPoint.Player && point.code.startsWith("player_")) }
        // Example output: "起播等待5.0s，最久在访问预检2.1s，此刻停在播放器。分段：…"; with no distinct slowest segment it
        // reads "卡在" plus the point.
        val tail = slowest?.let { "最久在${it.first.label}${toSeconds(it.second)}，此刻停在" } ?: "卡在"
        return buildString {
            append("起播等待").append(toSeconds(waitMs(now))).append("，")
            append(tail).append(point.label).append(netSuffix)
            append("。分段：").append(segments.joinToString("｜"))
        }
    }
}

/** 起播停点：[code] 上报用，[label] 给人看。 */
enum class StartupStuckPoint(val code: String, val label: String) {
    PageAdLoad("page_ad_load", "详情页广告闸"),
    Access("access", "访问预检"),
    PreRollLoad("preroll_load", "片前广告加载"),
    PreRollAfter("preroll_after", "片前广告收尾"),
    Exchange("exchange", "取流兑换"),
    Player("player", "播放器"),
    PlayerConnect("player_connect", "播放器连接"),
    PlayerTtfb("player_ttfb", "播放器首字节"),
    PlayerRetry("player_retry", "播放器重试"),
    PlayerBuffer("player_buffer", "播放器缓冲"),
}

/** 单条 timing 的紧凑字符串 */
internal fun toCompactTiming(timing: PlaybackDiagnosticTransferTiming): String =
    "${timing.elapsedMs}/${timing.responseMs ?: "-"}/${timing.firstByteMs ?: "-"}"

/** 单条 transfer 的可读 timing */
internal fun toReadableTiming(timing: PlaybackDiagnosticTransferTiming): String {
    val response = timing.responseMs?.let { "响应头" + toSeconds(it) } ?: "未收到响应头"
    val firstByte = timing.firstByteMs?.let { "首字节" + toSeconds(it) } ?: "未收到数据"
    return "最近请求" + (if (timing.ongoing) "已等" else "耗时") + toSeconds(timing.elapsedMs) + "，" + response + "，" + firstByte
}

internal fun toSeconds(ms: Long): String {
    // Clamps negatives to zero and rounds half up to tenths of a second: 1249 gives 12 tenths,
    // "1.2s", and 1250 gives 13 tenths, "1.3s".
    val tenthsSeconds = (ms.coerceAtLeast(0L) + 50L) / 100L
    return "${tenthsSeconds / 10L}.${tenthsSeconds % 10L}s"
}
