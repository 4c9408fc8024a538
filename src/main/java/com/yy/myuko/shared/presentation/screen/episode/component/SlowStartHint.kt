/*
 * Decides whether a slow-loading hint shows while playback is active but no first frame has
 * arrived. A keyed effect restarts timing whenever the gate or the observed episode changes, waits
 * out the remaining time, then latches a due mark carrying that episode. Pure helpers combine the
 * mark with the overlay state into visibility and choose the hide reason and the text. Side
 * effects log each show once and pair it with one hide, including when the composable leaves
 * composition.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger

import kotlinx.coroutines.delay

private val slowStartHintLogger = logger("SlowStartHint")

/**
 * 「加载慢」提示：在 [active] 且未出首帧期间，由 [SlowStartHintTimer] 计时，到点后若集数未变且
 * [overlayState] 仍为 Loading/Buffering/AdLoading，则返回 true 以显示提示。
 *
 * show/hide 以 Info 级日志成对记录；离开 composition 时若仍在显示，补记 hide(reason=stop)。
 *
 * @param form 日志中的 form 维度
 * @param active 门控：当前是否处于播放段
 * @param firstFrame 是否已出首帧；为 true 时隐藏且不再计时
 * @param overlayState 当前中央遮罩状态
 * @param canSwitchLine 记入日志 lines=multi/single
 * @param episodeKey 集数身份；变化时重新计时
 * @return true=应显示
 */
@Composable
fun rememberSlowStartHint(
    form: String,
    active: Boolean,
    firstFrame: Boolean,
    overlayState: CenterOverlayState,
    canSwitchLine: Boolean,
    episodeKey: Any?,
): Boolean {
    val timer = remember { SlowStartHintTimer() }
    // Turns false once the first frame arrives or playback stops, and that change restarts the
    // effect below.
    val enabled = active && !firstFrame
    // 到点标记：锁存到点时的 episodeKey。
    var due by remember { mutableStateOf<DueMark?>(null) }
    // 观察 episodeKey 并记录是否变化。
    val tracker = remember { EpisodeTracker() }
    val round = remember { SlowStartRound() }

    // Runs on every composition before the effect is keyed, so the effect restarts as soon as the
    // episode identity differs.
    val currentEpisode = tracker.observe(episodeKey)
    val episodeChanged = tracker.changed
    LaunchedEffect(enabled, currentEpisode) {
        // Clearing the mark first means a mark from an earlier run can never make the hint visible
        // after a restart.
        due = null
        timer.stop()
        // 停播或已出首帧 → 结束本轮。
        if (!enabled) {
            round.finish()
            return@LaunchedEffect
        }
        // episodeKey 变化 → 复位本轮。
        if (tracker.consumeChanged()) round.reset()
        val nowForSeed = currentTimeMillis()
        val effectiveAnchor = round.begin(nowForSeed)
        // 有点击读数时自点击起算，否则自本轮起点起算。
        val reading = PlayClickClock.shared.read(false)
        // Example: with now 10000 and a click reading of 3000 ms ago, timing starts at 7000. With
        // no reading, it starts at the round anchor.
        val effectiveStartMs = slowStartOriginMs(nowForSeed, effectiveAnchor, reading)
        timer.start(effectiveStartMs)
        // A null remaining time becomes 0, so the mark is set at once. A change of key cancels the
        // pending delay before the mark is set.
        val delayMs = timer.remainingMs() ?: 0L
        delay(delayMs)
        // The episode captured at launch is latched, and visibility also requires it to equal the
        // current key, so a stale mark cannot show.
        due = DueMark(currentEpisode)
    }

    val show = slowStartHintVisible(enabled, due, currentEpisode, overlayState)

    val latestState = rememberUpdatedState(overlayState)
    val latestMultiLine = rememberUpdatedState(canSwitchLine)
    // 是否已记过 show，用于与 hide 配对。
    val shownRef = remember { BooleanArray(1) }
    SideEffect {
        if (show && !shownRef[0]) {
            shownRef[0] = true
            slowStartHintLogger.i { "slow_start_hint show elapsed_ms=${timer.elapsedMs() ?: -1L} state=${latestState.value::class.simpleName} lines=${if (latestMultiLine.value) "multi" else "single"} form=$form" }
        }
    }
    // show→hide 变迁时按 reason 记 hide；reason 为 null 时不记。
    val reason = slowStartHideReason(active, firstFrame, episodeChanged)
    SideEffect {
        if (shownRef[0] && !show && reason != null) {
            slowStartHintLogger.i { "slow_start_hint hide reason=$reason form=$form" }
            shownRef[0] = false
        }
    }
    // 离开 composition 时若仍处于显示状态，补记 hide(reason=stop)。
    DisposableEffect(Unit) {
        onDispose {
            if (shownRef[0]) slowStartHintLogger.i { "slow_start_hint hide reason=stop form=$form" }
        }
    }
    return show
}

/**
 * 提示隐藏原因（纯函数）。优先级 first_frame > episode_change > stop，均不命中时返回 null。
 */
fun slowStartHideReason(active: Boolean, firstFrame: Boolean, episodeChanged: Boolean): String? = when {
    // Checked first: if active is false and firstFrame is true, the reason is first_frame, not
    // stop.
    firstFrame -> "first_frame"
    episodeChanged -> "episode_change"
    !active -> "stop"
    else -> null
}

/**
 * 提示是否可见（纯函数）：已启用、已到点、到点时的集数与当前一致，且遮罩状态符合 [slowStartHintEligible]。
 */
internal fun slowStartHintVisible(hintEnabled: Boolean, due: DueMark?, episodeKey: Any?, overlayState: CenterOverlayState): Boolean =
    hintEnabled && due != null && due.key == episodeKey && slowStartHintEligible(overlayState)

/** 遮罩状态为 Loading/Buffering/AdLoading 时可显示提示（纯函数）。 */
fun slowStartHintEligible(state: CenterOverlayState): Boolean =
    state is CenterOverlayState.Loading ||
        state == CenterOverlayState.Buffering ||
        state == CenterOverlayState.AdLoading

/**
 * 提示文案（纯函数）：networkLost 优先，其次 canSwitchLine 补一句「可手动切换线路」。
 */
fun slowStartHintText(canSwitchLine: Boolean, networkLost: Boolean): String = when {
    networkLost -> "网络已断开，恢复后自动播放"
    canSwitchLine -> "当前网络较慢，正在努力加载…可手动切换线路"
    else -> "当前网络较慢，正在努力加载…"
}

/**
 * 本轮计时起点（纯函数）：有点击读数 → nowMs 减去自点击起耗时；否则 → beginMs。
 */
fun slowStartOriginMs(nowMs: Long, beginMs: Long, reading: PlayClickClock.Reading?): Long =
    if (reading == null) beginMs else nowMs - reading.sinceClickMs

/** 自计时起点起，满这么久仍未出首帧才显示提示。 */
private const val SLOW_START_HINT_DELAY_MS = 5_000L

/** 提示计时：[start] 给出起点，[remainingMs]/[elapsedMs] 在未计时时为 null。 */
internal class SlowStartHintTimer(
    private val nowMs: () -> Long = { currentTimeMillis() },
    private val delayMs: Long = SLOW_START_HINT_DELAY_MS,
) {
    private var startMs: Long? = null

    fun start(startMs: Long) {
        this.startMs = startMs
    }

    fun stop() {
        startMs = null
    }

    fun elapsedMs(): Long? = startMs?.let { nowMs() - it }

    /** 距到点还剩多久，已过点为 0。 */
    fun remainingMs(): Long? = elapsedMs()?.let { (delayMs - it).coerceAtLeast(0L) }
}

/** 跟踪 episodeKey：[observe] 记下当前值，[changed] 表示与上一次不同，[consumeChanged] 读后清除。 */
internal class EpisodeTracker {
    private var initialized = false
    private var current: Any? = null
    private var pendingChange = false

    var changed: Boolean = false
        private set

    fun observe(key: Any?): Any? {
        if (!initialized) {
            initialized = true
            current = key
        } else if (key != current) {
            current = key
            changed = true
            pendingChange = true
        }
        return current
    }

    fun consumeChanged(): Boolean {
        val result = pendingChange
        pendingChange = false
        changed = false
        return result
    }
}

/** 一轮加载的起点：本轮首次 [begin] 记下起点，之后沿用，直到 [reset]/[finish]。 */
internal class SlowStartRound {
    private var anchorMs: Long? = null

    fun begin(nowMs: Long): Long = anchorMs ?: nowMs.also { anchorMs = it }

    fun reset() {
        anchorMs = null
    }

    fun finish() {
        anchorMs = null
    }
}
