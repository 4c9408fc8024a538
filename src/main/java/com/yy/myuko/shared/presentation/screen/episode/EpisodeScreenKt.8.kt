package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.domain.cast.castSessionStateLogKey
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import kotlinx.coroutines.flow.StateFlow

private val episodeCastOverlayLogger = Logger.withTag("CastOverlay.EpisodeScreen")


/** [VM早期] navStart：优先 **CompositionLocal** 中未过期的 TimeMark，否则 `recentMark`。 */
@Composable
private fun LogEnterVmEarly() {
    val navStart = LocalEpisodeEnterNavStart.current
    LaunchedEffect(Unit) {
        episodePerfLogger.i {
            // A mark older than episodePerfNavStartMaxAge is ignored in favour of the router's
            // recent mark.
            val mark = navStart?.takeIf { it.elapsedNow() <= episodePerfNavStartMaxAge }
                ?: NavigationStartMarks.recentMark(EpisodeRouter::class)
            "event=vm_early sinceNavMs=${perfSinceMs(mark)}"
        }
    }
}

/**
 * 宽屏全屏（[ScreenMode.WideFull]）且没有叠加层打开时，跟随生命周期状态回到 Resumed 时再调用 [onReapply]。
 */
@Composable
fun ReapplyWideFullOnResumeEffect(
    screenMode: ScreenMode,
    overlayOpen: Boolean,
    onReapply: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The latest callback is used without restarting the collection when onReapply changes.
    val latestOnReapply by rememberUpdatedState(onReapply)
    val hidesSystemBars =
        screenMode == ScreenMode.WideFull &&
            !overlayOpen
    // Keyed on hidesSystemBars, so leaving WideFull or opening an overlay cancels collection.
    // currentStateFlow emits the current state first, so an already-resumed screen reapplies at
    // once.
    LaunchedEffect(hidesSystemBars, lifecycle) {
        if (!hidesSystemBars) return@LaunchedEffect
        lifecycle.currentStateFlow.collect { state ->
            if (state == Lifecycle.State.RESUMED) latestOnReapply()
        }
    }
}

/**
 * 向宿主报告模态层可见性；通过 **rememberUpdatedState** 取最新回调。
 */
@Composable
fun ReportEpisodeModalLayerVisibility(
    visible: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
) {
    val latestOnVisibilityChanged by rememberUpdatedState(onVisibilityChanged)
    LaunchedEffect(visible) {
        latestOnVisibilityChanged.invoke(visible)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Reports false on leaving composition, so the host never keeps a visible state for a
            // layer that is gone.
            latestOnVisibilityChanged.invoke(false)
        }
    }
}

/** 收集投屏状态，并在恢复框状态变化时打诊断日志。 */
@Composable
fun StateFlow<CastSessionSnapshot>.collectEpisodeCastSnapshot(): State<CastSessionSnapshot> {
    val state = collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val overlayKey = castSessionStateLogKey(castRecoveryOverlayStateOf(state.value))
    // Keyed on overlayKey, so a line is logged only when the recovery overlay state changes, not
    // on every recomposition.
    LaunchedEffect(overlayKey) {
        episodeCastOverlayLogger.i {
            "播放页恢复框: $overlayKey lifecycle=${lifecycle.currentState}"
        }
    }
    return state
}

/**
 * 详情页自动播放分模式：常驻 > 每次进入 > 关闭。
 * [alwaysOn] 常驻；[onFirstOpen] 每次进入；[alreadyStarted] 该会话已自动启过（用于「每次」只触发一次）。
 */
internal fun episodeAutoStartMode(
    alwaysOn: Boolean,
    onFirstOpen: Boolean,
    alreadyStarted: Boolean,
): EpisodeAutoStartMode =
    when {
        // Always wins even when alreadyStarted is true; Once needs both onFirstOpen and no earlier
        // start.
        alwaysOn -> EpisodeAutoStartMode.Always
        onFirstOpen && !alreadyStarted -> EpisodeAutoStartMode.Once
        else -> EpisodeAutoStartMode.Off
    }

/**
 * 触发时刻的自动播放模式：[enabled]、[autoStart] 与 [visible] 同时成立时按常驻处理，
 * 否则按 [onFirstOpen] / [alreadyStarted] 判定。
 */
internal fun episodeAutoStartModeAtFire(
    enabled: Boolean,
    autoStart: Boolean,
    onFirstOpen: Boolean,
    alreadyStarted: Boolean,
    visible: Boolean,
): EpisodeAutoStartMode =
    episodeAutoStartMode(
        alwaysOn = enabled && autoStart && visible,
        onFirstOpen = onFirstOpen,
        alreadyStarted = alreadyStarted,
    )

/**
 * 详情页系统 Back：
 * - 交换弹窗打开且 [exchangeDismissible] 时此处不处理；只打开时调用 [onDismissExchange]；
 * - 弹幕举报打开且 [danmakuReportDismissible] 时此处不处理；只打开时调用 [onDismissDanmakuReport]；
 * - 否则 [onPressBack] 离开详情。
 */
internal fun handleEpisodeBack(
    exchangeOpen: Boolean,
    onDismissExchange: () -> Unit,
    onPressBack: () -> Unit,
    exchangeDismissible: Boolean,
    danmakuReportOpen: Boolean,
    danmakuReportDismissible: Boolean,
    onDismissDanmakuReport: () -> Unit,
) {
    // Exchange is checked before the danmaku report, so when both are open only the exchange is
    // dismissed. A dismissible layer makes this return without calling any callback.
    if (exchangeOpen && exchangeDismissible) return
    if (exchangeOpen) {
        onDismissExchange()
        return
    }
    if (danmakuReportOpen && danmakuReportDismissible) return
    if (danmakuReportOpen) {
        onDismissDanmakuReport()
        return
    }
    onPressBack()
}

/**
 * 只有当详情来源已落定（出现 [DetailOrigin]）且不是 [DetailOrigin.LocalFirst] 时，才允许自动播放。
 */
internal fun isEpisodeAutoPlaySettled(origin: DetailOrigin?): Boolean =
    origin != null && origin != DetailOrigin.LocalFirst

/**
 * 从横屏全屏 [ScreenMode.WideFull] 切到 [ScreenMode.NarrowNormal] 时返回 true，其它情况返回 false。
 */
internal fun isLandscapeFullscreenExit(
    mode: ScreenMode?,
    current: ScreenMode,
): Boolean =
    mode == ScreenMode.WideFull && current == ScreenMode.NarrowNormal

/**
 * 解析 "宽:高" 形式的宽高比字符串为 width/height。非法/缺省返回 null。
 */
internal fun parseMediaAspectRatio(s: String?): Float? {
    val parts = s?.split(':') ?: return null
    // "16:9:1" or "169" give null rather than a partial parse.
    if (parts.size != 2) return null
    val w = parts[0].trim().toFloatOrNull() ?: return null
    val h = parts[1].trim().toFloatOrNull() ?: return null
    // Zero or negative sides give null, so the division never sees zero. "16:9" gives about 1.778.
    if (w <= 0f || h <= 0f) return null
    return w / h
}
