/*
 * Builds the episode screen's more-settings sheet and the three sub-panel groups it opens (play
 * source, sleep timer, danmaku settings). Their callbacks are wired to EpisodeAction dispatches,
 * to RenderModeStore and to the player's audio tracks. The sub-panel flags live in saveable state
 * inside MoreSettingsPanelHost, and they are reported together with the sheet's own visibility as
 * one modal layer. Player flows for media properties, position and playback state are collected
 * during composition and turned into plain values that the helper functions below decide on.
 * Danmaku availability is keyed on a playback session built from the current selection, and a
 * paused player counts only once that session has been marked started.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.yy.myuko.feature.videoplayer.player.PlayerAudioTrackAware
import com.yy.myuko.feature.videoplayer.player.RenderModeChoice
import com.yy.myuko.feature.videoplayer.player.RenderModeStore
import com.yy.myuko.feature.videoplayer.player.AudioTrackMenu
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPaths
import com.yy.myuko.feature.videoplayer.player.render.RenderModeMenuHint
import com.yy.myuko.feature.videoplayer.player.render.RenderPathHintStore
import com.yy.myuko.feature.videoplayer.player.render.withSystemGl
import com.yy.myuko.feature.videoplayer.player.stableKey
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.linePanelSelectedPlayerCode
import com.yy.myuko.shared.presentation.screen.episode.menuQualityOptions
import com.yy.myuko.shared.presentation.screen.episode.menuSelectedQualityIndex
import com.yy.myuko.shared.presentation.screen.episode.panelPositionMs
import com.yy.myuko.shared.presentation.screen.episode.playback
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.settingsPanelPlaybackSpeed
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalDanmakuSettingsPanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalMoreSettingsPanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanel
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.widget.buildPlaySourcePanelItems
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState as EpisodePlaybackState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

// 子面板开关用 rememberSaveable 保存，旋转/进后台后保留。

@Composable
fun MoreSettingsPanelHost(
    visible: Boolean,
    state: EpisodeState,
    playerState: MediampPlayer,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    fastSkipLockState: PlayerFastSkipLockState,
    enabled: Boolean,
    playerCodes: List<String>,
    onAction: (EpisodeAction) -> Unit,
    onDismissRequest: () -> Unit,
    onDownload: () -> Unit,
    onFeedback: () -> Unit,
    onModalVisibilityChange: (Boolean) -> Unit = {},
    isCompactLayout: Boolean = false,
    usePlaybackPositionForSkipCommands: Boolean = false,
) {
    // These flags are independent of the visible parameter, since nothing here resets them when
    // the sheet hides, so a sub-panel can stay open after the parent sheet is dismissed.
    val playSourcePanelVisible = rememberSaveable { mutableStateOf(false) }
    val sleepTimerPanelVisible = rememberSaveable { mutableStateOf(false) }
    val sleepTimerDurationDialogVisible = rememberSaveable { mutableStateOf(false) }
    // 弹幕设置面板。
    val danmakuSettingsPanelVisible = rememberSaveable { mutableStateOf(false) }

    // 任一子面板/弹窗开着，都视为叠在播放器之上的模态层并上报。
    ReportEpisodeModalLayerVisibility(
        isMoreSettingsModalLayerVisible(
            visible,
            playSourcePanelVisible.value,
            sleepTimerPanelVisible.value,
            sleepTimerDurationDialogVisible.value,
            danmakuSettingsPanelVisible.value,
        ),
        onModalVisibilityChange,
    )

    val mediaProperties by playerState.mediaProperties.collectAsStateWithLifecycle()
    val currentPositionMillis by playerState.currentPositionMillis.collectAsStateWithLifecycle()
    // Before media properties arrive, the duration falls back to 0, and the skip panel receives
    // that 0 as is.
    val durationMillis = mediaProperties?.durationMillis ?: 0L
    val renderModeSnapshot by RenderModeStore.state.collectAsStateWithLifecycle()
    val sleepTimerEntryText = rememberSleepTimerEntryText()

    val qualityOptions = menuQualityOptions(state.playback)
    val selectedQualityIndex = menuSelectedQualityIndex(state.playback)
        .coerceAtLeast(0)
    val currentPlaybackSpeed = settingsPanelPlaybackSpeed(state.playback)
    val linePanelSelectedPlayerCode = state.linePanelSelectedPlayerCode
    val playerCodeToName = state.videoDetailData?.playerCodeToName ?: emptyMap()
    val playSourcePanelItems = buildPlaySourcePanelItems(state.currentCatalog, playerCodes, playerCodeToName)

    // Only the Active state carries skip data; any other state shows SkipConfiguration.Default
    // with editing disabled (skipLoaded is false) and revision 0.
    val activeState = state as? EpisodeState.Active
    val skipConfiguration = activeState?.skip?.configuration ?: SkipConfiguration.Default
    val skipLoaded = activeState?.skip?.isLoaded == true
    val skipConfigurationRevision = activeState?.skip?.configurationRevision ?: 0L

    val renderModeSwitching = rememberRenderModeSwitching(renderModeSnapshot)
    val rawRenderModeHint = rememberRenderModeMenuHint(playerState, visible)
    // When the store reports forcedGl, the hint is adjusted through withSystemGl(true); a null
    // snapshot counts as false.
    val renderModeHint = rawRenderModeHint.withSystemGl(renderModeSnapshot?.forcedGl == true)
    val audioTrackMenu = rememberAudioTrackMenu(playerState)
    val tipController = LocalPlayerTipController.current

    // Choosing a speed dispatches the action, clears any fast-skip lock and then shows a speed
    // tip. The position is passed as a lambda, so the panel reads the collected position only when
    // it calls panelPositionMs. Audio track selection does nothing for a player that is not
    // PlayerAudioTrackAware.
    VerticalMoreSettingsPanel(
        visible = visible,
        speed = currentPlaybackSpeed,
        onSelectSpeed = { summary ->
            onAction(EpisodeAction.SetPlaybackSpeed(summary))
            fastSkipLockState.clear()
            tipController.showSpeedChanged(summary)
        },
        sleepTimerText = sleepTimerEntryText,
        onClickSleepTimer = { sleepTimerPanelVisible.value = true },
        onClickDanmakuSettings = { danmakuSettingsPanelVisible.value = true },
        skipConfiguration = skipConfiguration,
        skipEditable = skipLoaded,
        onSkipConfigurationUpdate = { update ->
            onAction(EpisodeAction.UpdateSkipConfiguration(update))
        },
        onDismissRequest = onDismissRequest,
        scrollable = isCompactLayout,
        timeOffsetMs = skipConfigurationRevision,
        currentPositionMillis = {
            panelPositionMs(state.playback, currentPositionMillis, durationMillis, usePlaybackPositionForSkipCommands)
        },
        durationMillis = durationMillis,
        renderMode = renderModeSnapshot?.menuChoice,
        renderModeFlag = renderModeSnapshot?.menuAutoSmooth,
        failedRenderMode = renderModeSnapshot?.menuFailedChoice,
        onSelectRenderMode = ::selectRenderModeChoice,
        renderModeSwitching = renderModeSwitching,
        renderModeHint = renderModeHint,
        audioTrackMenu = audioTrackMenu,
        onSelectAudioTrack = { index ->
            (playerState as? PlayerAudioTrackAware)?.selectAudioTrack(index)
        },
    )

    // Picking the line that is already selected dispatches nothing; only a different code sends
    // SelectPlayer, and the flag is cleared only through the panel's dismiss callback.
    VerticalPlaySourcePanel(
        visible = playSourcePanelVisible.value,
        items = playSourcePanelItems,
        selectedCode = linePanelSelectedPlayerCode,
        onDismissRequest = { playSourcePanelVisible.value = false },
        onSelectPlayer = { playerCode ->
            if (playerCode != linePanelSelectedPlayerCode) {
                onAction(EpisodeAction.SelectPlayer(playerCode))
            }
        },
        fullHeight = isCompactLayout,
    )

    // The sleep-timer panel and its custom-duration dialog use two flags, so the modal report
    // stays true while either one is open.
    SleepTimerPanels(
        sleepTimerVisible = sleepTimerPanelVisible.value,
        customTimerVisible = sleepTimerDurationDialogVisible.value,
        onSleepTimerPanelVisibleChange = { sleepTimerPanelVisible.value = it },
        onCustomTimerPanelVisibleChange = { sleepTimerDurationDialogVisible.value = it },
        isLandscape = isCompactLayout,
    )

    // Every danmaku edit is forwarded as an EpisodeAction, and the panel's values come from
    // state.danmaku.
    VerticalDanmakuSettingsPanel(
        visible = danmakuSettingsPanelVisible.value,
        config = state.danmaku.config,
        onUpdateConfig = { config -> onAction(EpisodeAction.UpdateDanmakuConfig(config)) },
        onDismissRequest = { danmakuSettingsPanelVisible.value = false },
        playerState = playerState,
        blockedWords = state.danmaku.blockedWords,
        blockedWordsEnabled = state.danmaku.blockedWordsEnabled,
        confirmation = state.danmaku.blockedWordAddConfirmation,
        onManageBlockedWords = { onAction(EpisodeAction.RefreshDanmakuBlockedWords) },
        onBlockedWordsEnabledChange = { enabled -> onAction(EpisodeAction.SetDanmakuBlockedWordsEnabled(enabled)) },
        onAddBlockedWord = { input -> onAction(EpisodeAction.AddDanmakuBlockedWord(input)) },
        onRemoveBlockedWord = { word -> onAction(EpisodeAction.RemoveDanmakuBlockedWord(word)) },
        fullscreen = isCompactLayout,
        blockType = state.danmaku.typeBlock,
        onBlockTypeChange = { type, blocked -> onAction(EpisodeAction.SetDanmakuTypeBlocked(type, blocked)) },
        blockedAuthors = state.danmaku.blockedAuthors,
        onRefreshBlockedAuthors = { onAction(EpisodeAction.RefreshDanmakuBlockedAuthors) },
        onRemoveBlockedAuthor = { id -> onAction(EpisodeAction.UnblockDanmakuAuthor(id)) },
        onResetDefaults = { onAction(EpisodeAction.ResetDanmakuSettings) },
    )
}

/**
 * Returns true when any of the five flags is set. For example, a hidden sheet with the danmaku
 * panel still open yields true.
 */
fun isMoreSettingsModalLayerVisible(
    moreSettingsVisible: Boolean,
    playSourcePanelVisible: Boolean,
    sleepTimerPanelVisible: Boolean,
    sleepTimerDurationDialogVisible: Boolean,
    danmakuSettingsPanelVisible: Boolean,
): Boolean {
    return moreSettingsVisible ||
        playSourcePanelVisible ||
        sleepTimerPanelVisible ||
        sleepTimerDurationDialogVisible ||
        danmakuSettingsPanelVisible
}

/**
 * Reports whether danmaku interaction is allowed for item, or for whatever is playing when item is
 * null. As a side effect, it calls onPlaybackStarted with the session key whenever playback is
 * seen PLAYING with a known duration.
 */
@Composable
fun rememberDanmakuInteractionAvailable(
    state: EpisodeState,
    playerState: MediampPlayer,
    item: EpisodeUiItem? = null,
    onPlaybackStarted: (String) -> Unit = {},
): Boolean {
    val selectedPlaybackState = state.playback
    // Because && binds tighter than ||, an item needs both episodeName and episodeNum to match,
    // and any state other than Playing makes the episode unselected.
    val playingState = selectedPlaybackState as? EpisodePlaybackState.Playing
    // 未指定 item 时，只要正在播放即视为当前集。
    val isSelectedEpisode = playingState != null && (
        item == null ||
            playingState.selection.episodeName == item.episodeName &&
            playingState.selection.episodeNum == item.episodeNum
        )
    // Joins player code, episode name, episode number and the playable's stableKey with ':', for
    // example "A:First:1:K". The key is null unless Playing, so changing the line, the episode or
    // the playable gives a new session.
    val danmakuPlaybackSessionKey = playingState?.let { playing ->
        listOf(
            playing.selection.playerCode,
            playing.selection.episodeName,
            playing.selection.episodeNum,
            playing.currentPlayable.stableKey,
        ).joinToString(":")
    }
    val mediaProperties by playerState.mediaProperties.collectAsStateWithLifecycle()
    val playbackStateValue by playerState.playbackState.collectAsStateWithLifecycle()
    val durationMillis = mediaProperties?.durationMillis ?: 0L

    // The effect reruns on every change of its three keys, so it may call onPlaybackStarted again
    // with the same key, for example after a pause and resume. Without a session key it does
    // nothing.
    LaunchedEffect(danmakuPlaybackSessionKey, playbackStateValue, durationMillis) {
        val currentSessionKey = danmakuPlaybackSessionKey ?: return@LaunchedEffect
        if (shouldNotifyPlaybackStarted(playbackStateValue, durationMillis)) {
            onPlaybackStarted(currentSessionKey)
        }
    }

    // Paused states count only when the state's stored danmakuPlaybackStartedSessionKey equals the
    // key built here, which is the same key handed to onPlaybackStarted.
    val startedForCurrentSession = state is EpisodeState.Active &&
        state.danmakuPlaybackStartedSessionKey == danmakuPlaybackSessionKey

    return isSelectedEpisode && isDanmakuPlaybackAvailable(
        playbackState = playbackStateValue,
        durationMillis = durationMillis,
        startedForCurrentSession = startedForCurrentSession,
    )
}

fun shouldNotifyPlaybackStarted(
    playbackState: PlaybackState,
    durationMillis: Long,
): Boolean {
    // A zero duration blocks the notification even while PLAYING.
    return playbackState == PlaybackState.PLAYING && durationMillis > 0L
}

fun isDanmakuPlaybackAvailable(
    playbackState: PlaybackState,
    durationMillis: Long,
    startedForCurrentSession: Boolean,
): Boolean {
    // Example with a duration of 90000: PLAYING gives true, while PAUSED or PAUSED_BUFFERING gives
    // true only once this session has started. A duration of 0, or any other state, gives false.
    return durationMillis > 0L && when (playbackState) {
        PlaybackState.PLAYING -> true
        PlaybackState.PAUSED,
        PlaybackState.PAUSED_BUFFERING,
        -> startedForCurrentSession

        else -> false
    }
}

// 切换到「流畅」开始后的 5 秒内视为仍在切换中。
@Composable
fun rememberRenderModeSwitching(
    renderModeState: RenderModeStore.State?,
    nowMs: () -> Long = RenderModeStore::nowMs,
): Boolean {
    val switching = renderModeState?.switchingToDirect == true
    val switchStartedAtMs = renderModeState?.switchStartedAtMs
    // The remainder is computed once per switch, keyed on the switches counter and the start time.
    // A switch started 1200 ms ago leaves 3800 ms, one started 6000 ms ago leaves -1000, and a
    // missing start time gives the full 5000.
    val remainingAtStart = remember(renderModeState?.switches, switchStartedAtMs) {
        if (switchStartedAtMs != null) {
            5000L - (nowMs() - switchStartedAtMs)
        } else {
            5000L
        }
    }
    // It uses the same keys, so a new switch clears the expiry, and a remainder that is zero or
    // negative marks it expired at once.
    var expired by remember(renderModeState?.switches, switchStartedAtMs) {
        mutableStateOf(remainingAtStart <= 0L)
    }
    // The wait is cancelled if switching turns false or a new switch arrives; otherwise it waits
    // out the remainder and then ends the switching state.
    LaunchedEffect(switching, renderModeState?.switches, switchStartedAtMs) {
        if (switching && !expired) {
            delay(remainingAtStart)
            expired = true
        }
    }
    return switching && !expired
}

fun renderModeChoiceLabel(choice: RenderModeChoice, autoSmooth: Boolean?): String = when (choice) {
    RenderModeChoice.AUTO -> "自动"
    RenderModeChoice.GL -> "兼容"
    RenderModeChoice.DIRECT -> "流畅"
}

fun renderModeFailedNote(choice: RenderModeChoice?): String? {
    if (choice == null) return null
    // Reuses the plain menu label and wraps it in the not-applied-this-time note.
    val c = renderModeChoiceLabel(choice, null)
    return "「$c」本次未生效"
}

fun renderModeItemLabel(
    choice: RenderModeChoice,
    autoSmooth: Boolean?,
    failedChoice: RenderModeChoice?,
): String {
    val base = renderModeChoiceLabel(choice, autoSmooth)
    // A null failedChoice matches no choice, so every label stays plain.
    return if (choice == failedChoice) "$base（本次未生效）" else base
}

/**
 * Only writes to RenderModeStore; the menu sees the result through RenderModeStore.state, which
 * the host collects.
 */
fun selectRenderModeChoice(choice: RenderModeChoice) {
    RenderModeStore.setUserChoice(choice)
}

/**
 * The render-mode menu's hint for [player]: the kernel's render-path events, plus the GL reason the
 * kernel reports each time the menu opens.
 */
@Composable
fun rememberRenderModeMenuHint(player: MediampPlayer, visible: Boolean): RenderModeMenuHint {
    // Keyed on visible, so each opening asks the kernel for glReason once and folds it into
    // RenderPathHintStore via onMenuOpened; closing runs nothing.
    LaunchedEffect(player, visible) {
        if (visible) {
            val reason = KernelRenderPaths.of(player).glReason()
            RenderPathHintStore.stateFlow.update { it.onMenuOpened(reason) }
        }
    }
    // The returned hint comes from the shared store rather than from the effect, so it also
    // reflects any other writes to RenderPathHintStore.
    val hintState by RenderPathHintStore.stateFlow.collectAsStateWithLifecycle()
    return hintState.hint
}

/** The audio-track menu of [player]; empty for a player that has no audio tracks to choose. */
@Composable
fun rememberAudioTrackMenu(player: MediampPlayer): AudioTrackMenu {
    // remember(player) keeps one flow per player; a player that is not PlayerAudioTrackAware gets
    // a flow fixed at AudioTrackMenu.EMPTY.
    val menu = remember(player) {
        (player as? PlayerAudioTrackAware)?.audioTrackMenu ?: MutableStateFlow(AudioTrackMenu.EMPTY)
    }
    return menu.collectAsStateWithLifecycle().value
}
