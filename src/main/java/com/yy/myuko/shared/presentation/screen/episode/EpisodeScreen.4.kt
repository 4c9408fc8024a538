package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.data.danmaku.local.DanmakuEnabledMirror
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import kotlin.time.TimeSource

@Composable
private fun rememberEpisodeViewModelAndDispatchLoad(
    videoId: String,
    userAnimeId: Int?,
    playbackSeekSeconds: String?,
    playbackEpisodeId: String?,
    savedEpisodeCardSequence: Long?,
    savedThumbnailUrl: String?,
): EpisodeViewModel {
    val navStart = LocalEpisodeEnterNavStart.current
    // Keyed on navStart so the initializer captures the current mark. It only runs when
    // viewModel() has to create a new instance.
    val episodeViewModelInitializer: CreationExtras.() -> EpisodeViewModel = remember(navStart) {
        {
            val factoryStart = TimeSource.Monotonic.markNow()
            EpisodeViewModel().also {
                EpisodeViewModelWarmth.constructed = true
                episodePerfLogger.i {
                    // A nav mark older than episodePerfNavStartMaxAge is treated as stale, and the
                    // router's recent mark is used instead.
                    val sinceNavMs = perfSinceMs(
                        navStart?.takeIf { it.elapsedNow() <= episodePerfNavStartMaxAge }
                            ?: NavigationStartMarks.recentMark(EpisodeRouter::class),
                    )
                    "event=vm_created costMs=${factoryStart.elapsedNow().inWholeMilliseconds} " +
                        "sinceNavMs=$sinceNavMs"
                }
            }
        }
    }
    val viewModel: EpisodeViewModel = viewModel(initializer = episodeViewModelInitializer)
    val isLoaded = remember(viewModel) {
        { id: String ->
            isEpisodeRouteLoaded(viewModel.state.value, id, viewModel.dispatchedRouteLoadVideoId)
        }
    }
    // The keys cover every Load argument, so the lambda never dispatches stale route values.
    val dispatchLoad = remember(
        viewModel,
        navStart,
        userAnimeId,
        playbackSeekSeconds,
        playbackEpisodeId,
        savedEpisodeCardSequence,
        savedThumbnailUrl,
    ) {
        { id: String ->
            viewModel.dispatchedRouteLoadVideoId = id
            episodePerfLogger.i {
                "event=load_dispatch videoId=$id " +
                    "sinceNavMs=${
                        perfSinceMs(
                            navStart?.takeIf {
                                it.elapsedNow() <= episodePerfNavStartMaxAge
                            } ?: NavigationStartMarks.recentMark(EpisodeRouter::class),
                        )
                    }"
            }
            // The dispatched id is recorded before the action, so isLoaded already sees it before
            // state reflects the load.
            viewModel(
                EpisodeAction.Load(
                    id,
                    userAnimeId,
                    playbackSeekSeconds,
                    playbackEpisodeId,
                    savedEpisodeCardSequence,
                    savedThumbnailUrl,
                ),
            )
        }
    }
    DispatchEpisodeLoadOnFirstComposition(
        videoId = videoId,
        isLoaded = isLoaded,
        dispatchLoad = dispatchLoad,
    )
    return viewModel
}

/**
 * 退出保持进行中时继续按 `WideFull` 渲染；否则按请求模式调整视口比例后渲染。
 */
@Composable
fun rememberFullscreenExitRenderedMode(
    requestedScreenMode: ScreenMode,
    isExchangeSideSheetOpen: Boolean,
    isCompactWidth: Boolean,
): ScreenMode {
    val coordinator = remember { FullscreenExitHold() }
    val holdSequence = remember { mutableIntStateOf(0) }
    val activeSequence = coordinator.update(
        requestedMode = requestedScreenMode,
        isExchangeSideSheetOpen = isExchangeSideSheetOpen,
        isCompactWidth = isCompactWidth,
        completedSequence = holdSequence.intValue,
    )

    // A new sequence cancels the previous hold, so that hold never records completion. Writing
    // holdSequence feeds it back to update() as completedSequence.
    LaunchedEffect(activeSequence) {
        if (activeSequence != 0) {
            runFullscreenExitHold(activeSequence) {
                holdSequence.intValue = activeSequence
            }
        }
    }

    // A sequence of 0 means no exit hold is active.
    return if (activeSequence != 0) {
        ScreenMode.WideFull
    } else {
        requestedScreenMode.changeViewportRatio(isExchangeSideSheetOpen)
    }
}

/**
 * A null enabled value falls back to the mirror, and defaults to true when both are null.
 */
fun resolvePlaceholderDanmakuEnabled(
    enabled: Boolean?,
    mirror: DanmakuEnabledMirror?,
): Boolean = enabled ?: mirror?.read() ?: true

/**
 * If the coroutine is cancelled, onComplete is never called and the end event is logged with
 * by=early.
 */
internal suspend fun runFullscreenExitHold(sequence: Int, onComplete: () -> Unit) {
    episodePerfLogger.i { "event=fs_exit_hold_start seq=$sequence" }
    var finishedByFallback = false
    var startFrameNanos = 0L
    var lastFrameNanos = 0L
    var meaningfulFrames = 0
    try {
        // 至少等 3 帧，且首末帧间隔达到 80ms 后才结束保持。
        startFrameNanos = withFrameNanos { it }
        lastFrameNanos = startFrameNanos
        meaningfulFrames = 1
        while (true) {
            // The hold ends only when both limits are met. At 60 Hz frames are about 16.7 ms
            // apart, so 3 frames span only about 33 ms; 80 ms needs 5 intervals, which is 6
            // frames.
            if (meaningfulFrames >= 3 && lastFrameNanos - startFrameNanos >= 80_000_000L) {
                finishedByFallback = true
                onComplete()
                break
            }
            val frameNanos = withFrameNanos { it }
            lastFrameNanos = frameNanos
            meaningfulFrames += 1
        }
    } finally {
        episodePerfLogger.i {
            "event=fs_exit_hold_end seq=$sequence by=${if (finishedByFallback) "fallback" else "early"} " +
                "frames=$meaningfulFrames costMs=${(lastFrameNanos - startFrameNanos) / 1_000_000}"
        }
    }
}

fun shouldAutoStartPlayback(
    autoPlayEnabled: Boolean,
    playback: PlaybackState,
    autoStartBlocked: Boolean,
): Boolean = autoPlayEnabled &&
    playback is PlaybackState.Idle &&
    playback.selection != null &&
    !autoStartBlocked

/**
 * This is the fallback when neither the WideFull overlay nor the open WideNormal side sheet
 * applies, so only one exchange surface shows.
 */
internal fun shouldShowExchangeBottomSheet(
    isExchangeSheetVisible: Boolean,
    screenMode: ScreenMode,
    isExchangeSideSheetOpen: Boolean,
): Boolean = isExchangeSheetVisible &&
    !shouldShowLandscapeExchangeOverlay(isExchangeSheetVisible, screenMode) &&
    !shouldShowExchangeSideSheet(
        isExchangeSheetVisible = isExchangeSheetVisible,
        isExchangeSideSheetOpen = isExchangeSideSheetOpen,
        screenMode = screenMode,
    )

internal fun shouldShowLandscapeExchangeOverlay(
    isExchangeSheetVisible: Boolean,
    screenMode: ScreenMode,
): Boolean = isExchangeSheetVisible && screenMode == ScreenMode.WideFull

/**
 * 宽屏换源侧栏可见性：常规模式 + 侧栏开关打开时才显示。
 */
internal fun shouldShowExchangeSideSheet(
    isExchangeSheetVisible: Boolean,
    isExchangeSideSheetOpen: Boolean,
    screenMode: ScreenMode,
): Boolean = isExchangeSheetVisible &&
    isExchangeSideSheetOpen &&
    screenMode == ScreenMode.WideNormal
