/*
 * Runs the sleep timer of episode playback. select and startCustom set the mode. Timed modes store
 * a deadline and launch a ticker coroutine in the given scope that rewrites the entry text about
 * once a second. When the deadline passes, the ticker resets state to Off and emits on
 * deadlineReached. EndOfEpisode keeps no deadline and waits for the caller to report the episode
 * end through onEpisodeFinished. refresh lets the caller catch a deadline that passed while the
 * ticker could not run. The clock comes from now, so time can be injected.
 */
package com.yy.myuko.shared.presentation.screen.episode.sleeptimer

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SleepTimerOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Static local with a null default, so a read outside any provider yields null.
 */
val LocalSleepTimerController: ProvidableCompositionLocal<SleepTimerController?> = staticCompositionLocalOf { null }

/**
 * @param remainingMs 剩余毫秒
 *
 * @return 即 `16:00` 或 `2:15:00`
 */
fun formatSleepTimerRemaining(remainingMs: Long): String {
    // Rounds up to whole seconds, so 1 ms left shows 00:01, not 00:00. Negative input clamps
    // to 0. Example: 960001 ms gives 961 s, shown as 16:01.
    val totalSeconds = ((remainingMs + 999L) / 1000L).coerceAtLeast(0L)
    val h = totalSeconds / 3600L
    val m = (totalSeconds % 3600L) / 60L
    val s = totalSeconds % 60L
    // Hours appear only from 3600 s up and are not padded. Example: 8100 s gives 2:15:00.
    return if (h > 0L) {
        h.toString() + ":" + m.toString().padStart(2, '0') + ":" + s.toString().padStart(2, '0')
    } else {
        m.toString().padStart(2, '0') + ":" + s.toString().padStart(2, '0')
    }
}

/** 定时关闭的当前选项与入口文案（关闭时为 null）。 */
data class SleepTimerState(
    val option: SleepTimerOption = SleepTimerOption.Off,
    val entryText: String? = null,
)

/**
 * 定时关闭：定时选项在到点时发出 [deadlineReached]；「播完当前集」在本集播完时由
 * [onEpisodeFinished] 生效。到点或生效后回到 [SleepTimerOption.Off]。
 */
class SleepTimerController(
    private val scope: CoroutineScope,
    private val now: () -> Long = { currentTimeMillis() },
) {
    private val _state = MutableStateFlow(SleepTimerState())
    val state: StateFlow<SleepTimerState> = _state.asStateFlow()

    // One slot of extra buffer lets the ticker's emit return without waiting for a slow collector.
    // As with any SharedFlow without replay, an event is lost if no one is collecting.
    private val _deadlineReached = MutableSharedFlow<SleepTimerDeadline>(extraBufferCapacity = 1)
    val deadlineReached: SharedFlow<SleepTimerDeadline> = _deadlineReached.asSharedFlow()

    // Non-null only while a timed option runs. Off and EndOfEpisode leave it null, which makes
    // refresh return false.
    private var deadlineAtMs: Long? = null
    private var ticker: Job? = null

    /** 选择预设项；[SleepTimerOption.Custom] 不在这里处理（见 [startCustom]）。 */
    fun select(option: SleepTimerOption) {
        when {
            option == SleepTimerOption.Off -> cancel()
            option == SleepTimerOption.EndOfEpisode -> {
                // stopTicker also clears the deadline, so moving from a timed option to
                // EndOfEpisode stops any later refresh from firing. The option's label then serves
                // as the entry text.
                stopTicker()
                _state.value = SleepTimerState(option, option.label)
            }
            // Any other option whose durationMs is null leaves the state unchanged.
            option.durationMs != null -> start(option, option.durationMs)
        }
    }

    /** 自定义时长（毫秒）；不大于 0 时关闭定时。 */
    fun startCustom(durationMs: Long) {
        if (durationMs <= 0L) cancel() else start(SleepTimerOption.Custom, durationMs)
    }

    /**
     * 回到前台时补查：后台期间已过点则关闭定时并返回 true（由调用方暂停播放），否则刷新剩余时间。
     */
    fun refresh(): Boolean {
        val deadline = deadlineAtMs ?: return false
        // Example: with deadline 10000 and now 9400, 600 ms remain and the entry shows 00:01.
        if (now() < deadline) {
            updateRemaining(deadline)
            return false
        }
        // cancel emits nothing on deadlineReached; on this path the true result is the only
        // signal.
        cancel()
        return true
    }

    /** 本集播完：选了「播完当前集」时关闭定时并返回 true，调用方不再续播。 */
    fun onEpisodeFinished(isLastEpisode: Boolean): Boolean {
        // Timed options return false here and keep running into the next episode.
        if (_state.value.option != SleepTimerOption.EndOfEpisode) return false
        cancel()
        return true
    }

    private fun start(option: SleepTimerOption, durationMs: Long) {
        // Stopping first keeps a single ticker writing state, and a repeated select restarts the
        // countdown from now.
        stopTicker()
        val deadline = now() + durationMs
        deadlineAtMs = deadline
        _state.value = SleepTimerState(option, formatSleepTimerRemaining(durationMs))
        ticker = scope.launch {
            while (true) {
                val remaining = deadline - now()
                if (remaining <= 0L) break
                updateRemaining(deadline)
                // The loop sleeps a full second at most, or only the remainder. Example: with 400
                // ms left it waits 400 ms, then sees remaining at or below zero and leaves the
                // loop.
                delay(remaining.coerceAtMost(1_000L))
            }
            // The ticker clears its own fields before emitting, so a refresh that arrives
            // afterwards returns false instead of cancelling a second time.
            deadlineAtMs = null
            ticker = null
            _state.value = SleepTimerState()
            _deadlineReached.emit(SleepTimerDeadline(now() - deadline, false))
        }
    }

    private fun updateRemaining(deadline: Long) {
        // copy keeps the option; only the text changes.
        _state.value = _state.value.copy(entryText = formatSleepTimerRemaining(deadline - now()))
    }

    private fun cancel() {
        stopTicker()
        _state.value = SleepTimerState()
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
        deadlineAtMs = null
    }
}
