/*
 * Collects a lifecycle's state flow on MainScope and treats any state at or above STARTED as
 * visible, publishing the result through visible. onVisible stamps visibleSinceMs when the app
 * goes from hidden to visible and clears it when hidden. foregroundOfflineGraceMs combines both
 * values to give the time left in a 5 s window after the app becomes visible. nowMillis can be
 * injected so that tests control time.
 */
package com.yy.myuko.shared.data.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * App 是否在前台可见：跟随进程生命周期，至少 STARTED 即可见。记下最近一次转为可见的时刻，
 * 供 [foregroundOfflineGraceMs] 使用。
 */
class AppVisibilityTracker(
    lifecycleOwner: LifecycleOwner = platformLifecycleOwner,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Starts at false, so the app counts as hidden until the first lifecycle state is collected.
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    // Written from the main-thread collector and read by the grace function from any thread.
    @Volatile
    internal var visibleSinceMs: Long? = null
        // Only onVisible assigns it.
        private set

    init {
        // The lifecycle is observed on the main thread; without one the tracker stays invisible.
        runCatching {
            // runCatching covers only the launch call, not failures inside the collector once it
            // runs.
            MainScope().launch {
                // currentStateFlow is a StateFlow, so collection begins with the current state and
                // then follows each change.
                lifecycleOwner.lifecycle.currentStateFlow.collect { state -> onVisible(state.isAtLeast(Lifecycle.State.STARTED)) }
            }
        }
    }

    // Internal so that tests can drive transitions without a lifecycle.
    internal fun onVisible(visible: Boolean) {
        // Set only on a hidden-to-visible transition. A second true, such as STARTED followed by
        // RESUMED, keeps the first time, so the window does not restart.
        if (visible && !_visible.value) visibleSinceMs = nowMillis()
        // Cleared on hide, so the grace is 0 until the next transition to visible.
        if (!visible) visibleSinceMs = null
        _visible.value = visible
    }
}

/** 回到前台后网络常需片刻恢复：此窗口内离线的调用可等待的时长。 */
private const val FOREGROUND_OFFLINE_GRACE_WINDOW_MS = 5_000L

/**
 * 离线宽限：转为可见后 [FOREGROUND_OFFLINE_GRACE_WINDOW_MS] 内给出窗口的剩余时长，后台或窗口已过为 0。
 */
fun AppVisibilityTracker.foregroundOfflineGraceMs(nowMs: Long): Long {
    // Example: visible since 10_000. At 12_000 the grace is 5_000 - 2_000 = 3_000; at 16_000 it is
    // -1_000, clamped to 0. A nowMs before since, such as 9_000, gives 6_000, clamped to 5_000.
    val since = visibleSinceMs ?: return 0
    if (!visible.value) return 0
    return (FOREGROUND_OFFLINE_GRACE_WINDOW_MS - (nowMs - since)).coerceIn(0, FOREGROUND_OFFLINE_GRACE_WINDOW_MS)
}
