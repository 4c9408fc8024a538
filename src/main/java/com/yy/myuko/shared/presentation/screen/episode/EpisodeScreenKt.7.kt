package com.yy.myuko.shared.presentation.screen.episode

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.core.ui.foundation.layout.isInMultiWindow
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.app.DrawBehindAppNavigationBarEffect
import com.yy.myuko.shared.presentation.component.exchange.ExchangeAction
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackAudioFocusController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.player.togglePauseByUser
import com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode.resolveFullscreenWide
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.metadata.MediaProperties

// 资源已下架或内容准备中时只提示，否则经 [runGuarded] 切换播放源。
private fun handlePlayerCodeSelection(
    state: State<EpisodeState>,
    onSelectPlayerCode: (Long, String) -> Unit,
    toaster: FullscreenCenteredToaster,
    runGuarded: (() -> Unit) -> Unit,
    episodeId: Long,
    playerCode: String,
) {
    when {
        // Removal is checked before preparing, so a removed item shows only the removed notice;
        // neither case switches the player code.
        episodeStateOf(state).isDetailRemoved ->
            toaster.show("资源已下架")
        episodeStateOf(state).isContentPreparing ->
            toaster.show("内容准备中")
        else -> runGuarded { onSelectPlayerCode(episodeId, playerCode) }
    }
}

private fun runGuardedAction(runGuarded: (() -> Unit) -> Unit, action: () -> Unit) {
    runGuarded(action)
}

@Suppress("UNUSED_PARAMETER")
private fun ignoreStringPair(first: String, second: String) {
}

private fun submitFeedback(
    state: State<EpisodeState>,
    runGuarded: (() -> Unit) -> Unit,
    onSubmit: (String, String, Int?, String?, String?) -> Unit,
    tags: String,
) {
    val detail = episodeStateOf(state)
    val videoDetail = detail.videoDetailData
    val selection = detail.selection
    val selectedPlayerCode = detail.activePlayerCode
    // Falls back to the raw code when the detail data is missing or the code has no name.
    val selectedPlayerName = selectedPlayerCode?.let { code ->
        videoDetail?.playerCodeToName?.get(code) ?: code
    }
    // The source text is built from the state at call time, outside the guard.
    val feedbackSource = buildFilmDetailFeedbackSource(
        videoDetail?.title,
        selection?.episodeName,
        selection?.episodeNum,
        selectedPlayerName,
    )
    // Blank episode names and player codes are sent as null rather than as empty text.
    runGuarded {
        onSubmit(
            feedbackSource,
            tags,
            selection?.episodeNum,
            selection?.episodeName?.takeIf { it.isNotBlank() },
            selectedPlayerCode?.takeIf { it.isNotBlank() },
        )
    }
}

private fun DisposableEffectScope.bindPipPageLifecycle(
    viewModel: EpisodeViewModel,
    owner: LifecycleOwner,
): DisposableEffectResult {
    // The same owner is unbound on dispose, so each binding is undone when the effect leaves.
    viewModel.pipPageLifecycle.bind(owner)
    return onDispose { viewModel.pipPageLifecycle.unbind(owner) }
}

// 前后台切换：同步弹幕输入、音频焦点、睡眠定时器与进度上报。
private fun handleLifecycleEvent(
    viewModel: EpisodeViewModel,
    danmakuInputController: DanmakuInputPlaybackController,
    pauseController: PlaybackPauseController,
    audioFocusController: PlaybackAudioFocusController,
    exchangeViewModel: ExchangeViewModel,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            // The foreground mark is set before the sleep timer refresh and before the foreground
            // actions are dispatched.
            viewModel.markAppForegroundNow(true)
            // When refresh returns true, the danmaku input controller is told about the external
            // pause before the persistent pause and before onPageStarted.
            if (viewModel.sleepTimer.refresh()) {
                danmakuInputController.onPlaybackPausedExternally()
                pauseController.pausePersistently()
            }
            danmakuInputController.onPageStarted()
            audioFocusController.onBackgroundChanged(false)
            viewModel.invoke(EpisodeAction.ChangeAppForeground(true))
            exchangeViewModel.dispatchAction(ExchangeAction.ChangeAppForeground(true))
        }
        Lifecycle.Event.ON_STOP -> {
            danmakuInputController.onPageStopped()
            audioFocusController.onBackgroundChanged(true)
            // The progress report goes out while the screen is still counted as foreground, ahead
            // of the background state change.
            val progress = viewModel.immediateProgressReportOrNull()
            if (progress != null) {
                viewModel.invoke(progress)
            }
            viewModel.markAppForegroundNow(false)
            viewModel.invoke(EpisodeAction.ChangeAppForeground(false))
            exchangeViewModel.dispatchAction(ExchangeAction.ChangeAppForeground(false))
        }
        Lifecycle.Event.ON_PAUSE -> {
            // pagePausedProgressReportOrNull can drop the report; null means nothing is sent on
            // ON_PAUSE.
            val progress = pagePausedProgressReportOrNull(viewModel.immediateProgressReportOrNull())
            if (progress != null) {
                viewModel.invoke(progress)
            }
        }
        else -> Unit
    }
}

private fun onImeShown(controller: DanmakuInputPlaybackController) {
    controller.onImeVisibilityChanged(true)
}

internal fun episodeStateOf(state: State<EpisodeState>): EpisodeState = state.value

private fun playbackStateOf(state: State<PlaybackState>): PlaybackState = state.value

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun lifecycleStateOf(state: State<Lifecycle.State>): Lifecycle.State = state.value

private fun mediaPropertiesOf(state: State<MediaProperties?>): MediaProperties? = state.value

private fun onTogglePauseByUser(
    controller: DanmakuInputPlaybackController,
    playerState: State<MediampPlayer>,
    viewModel: EpisodeViewModel,
) {
    controller.onPlaybackToggledByUser()
    togglePauseByUser(playerOf(playerState), "media_key", false) { action -> viewModel.invoke(action) }
}

private fun nextEpisode(viewModel: EpisodeViewModel) {
    viewModel.invoke(EpisodeAction.NextEpisode)
}

private fun previousEpisode(viewModel: EpisodeViewModel) {
    viewModel.invoke(EpisodeAction.PreviousEpisode)
}

private fun selectSeason(viewModel: EpisodeViewModel, id: String) {
    viewModel.invoke(EpisodeAction.SelectSeason(id))
}

private fun currentPositionMillisOf(playerState: State<MediampPlayer>): Long =
    playerOf(playerState).getCurrentPositionMillis()

private fun seekTo(viewModel: EpisodeViewModel, positionMillis: Long) {
    viewModel.invoke(EpisodeAction.SeekTo(positionMillis))
}

private fun newBooleanFlag(): MutableState<Boolean> = mutableStateOf(false)

internal fun readBooleanFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBooleanFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loginStateOf(state: State<LoginState>): LoginState = state.value

// 恢复快照暂扣的进度上报不发出。
private fun reportPlaybackProgress(viewModel: EpisodeViewModel, action: EpisodeAction.ReportPlaybackProgress) {
    // A report held by the resume snapshot is not sent here.
    if (!viewModel.isProgressReportHeldByResumeSnap(action)) {
        viewModel.invoke(action)
    }
}

// 页面激活；再次激活时重新应用屏幕模式。
private fun DisposableEffectScope.activateScreen(
    viewModel: EpisodeViewModel,
    pendingReapplyState: MutableState<Boolean>,
): DisposableEffectResult {
    // The screen is marked active before any reapply, so ReapplyScreenMode runs while the screen
    // is active.
    viewModel.invoke(EpisodeAction.ChangeScreenActive(true))
    // Reapply is skipped on the first activation and runs on every activation after it, because
    // the flag is set only after this check.
    if (readPendingReapply(pendingReapplyState)) {
        viewModel.invoke(EpisodeAction.ReapplyScreenMode)
    }
    writePendingReapply(pendingReapplyState, true)
    return onDispose { viewModel.invoke(EpisodeAction.ChangeScreenActive(false)) }
}

private fun reapplyScreenMode(viewModel: EpisodeViewModel) {
    viewModel.invoke(EpisodeAction.ReapplyScreenMode)
}

private fun slotLayoutSignal(
    context: Context,
    isWideWindow: Boolean,
    isTabletPlayerMode: Boolean,
): Boolean = resolveFullscreenWide(isTabletPlayerMode, context.isInMultiWindow, isWideWindow)

/**
 * 系统导航栏控制：仅在全屏且 [navigationBarVisible] 为 false 时绘制到导航栏后方并使用深色外观。
 */
@Composable
fun EpisodeSystemNavigationEffect(
    screenMode: ScreenMode,
    navigationBarVisible: Boolean,
) {
    // Both conditions are required: in a non-full mode, or with the navigation bar visible,
    // content is not drawn behind the bar and the dark appearance is not applied.
    val immersive = screenMode.isFull && !navigationBarVisible
    DrawBehindAppNavigationBarEffect(immersive)
    DarkNavigationBarAppearanceEffect(immersive)
}

// 进入页占位首帧绘制后，记录自导航起的耗时与 VM 延迟创建状态。
@Composable
private fun LogEnterPlaceholderFirstFrame(
    vmDeferred: Boolean,
    prewarmAwaitTimedOut: Boolean = false,
    prewarmClassMs: Long = -1L,
) {
    // Both values are kept from the first composition, so later recompositions with different
    // arguments do not change what gets logged.
    val firstVmDeferred = remember { vmDeferred }
    val firstInTransitionVm = remember { prewarmAwaitTimedOut && !vmDeferred }
    LaunchedEffect(Unit) {
        // Waits for the next frame so the log line is written only after the placeholder has been
        // drawn once, not when the effect starts.
        withFrameMillis {}
        // sinceNavMs is logged as -1 when there is no recent navigation mark for EpisodeRouter.
        episodePerfLogger.i {
            "event=enter_placeholder_frame" +
                " sinceNavMs=${NavigationStartMarks.recentMark(EpisodeRouter::class)?.elapsedNow()?.inWholeMilliseconds ?: -1L}" +
                " vmDeferred=$firstVmDeferred" +
                " inTransitionVm=$firstInTransitionVm" +
                " prewarmClassMs=$prewarmClassMs"
        }
    }
}
