/*
 * Builds three pages of the episode player's side sheet: a quality picker, a landscape "more"
 * panel and danmaku settings. Each composable reads the current PlaybackState,
 * RenderModeStore.State or EpisodeState and passes it to a panel, along with callbacks. Those
 * callbacks send EpisodeAction values or call this file's helpers on EpisodeViewModel, and they
 * leave the page through VideoSideSheetScope.goBack. Callbacks are wrapped in remember, keyed on
 * what they capture, so each panel gets the same lambda instance across recompositions until a key
 * changes.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.videoplayer.SettingsPage
import com.yy.myuko.feature.videoplayer.VideoPreviewSheetDefaults
import com.yy.myuko.feature.videoplayer.player.PlayerAudioTrackAware
import com.yy.myuko.feature.videoplayer.player.RenderModeStore
import com.yy.myuko.feature.videoplayer.player.render.withSystemGl
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.concreteSelectedIndex
import com.yy.myuko.shared.presentation.screen.episode.getAutoQualityMenuItem
import com.yy.myuko.shared.presentation.screen.episode.panelPositionMs
import com.yy.myuko.shared.presentation.screen.episode.component.rememberAudioTrackMenu
import com.yy.myuko.shared.presentation.screen.episode.component.rememberRenderModeMenuHint
import com.yy.myuko.shared.presentation.screen.episode.component.rememberRenderModeSwitching
import com.yy.myuko.shared.presentation.screen.episode.component.rememberSleepTimerEntryText
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.DanmakuSettingsPanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LandscapeMorePanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.ResolutionPanel
import org.openani.mediamp.MediampPlayer

// Side-sheet content of the episode player. Helpers declared elsewhere in this file and used here:
// setBooleanStateValue(state: MutableState<Boolean>, z: Boolean)
// episodeStateOf(state: State<EpisodeState>): EpisodeState
// renderModeStateOf(state: State<RenderModeStore.State>): RenderModeStore.State?
// goBackFromDanmaku(scope: VideoSideSheetScope)
// updateDanmakuConfig(model: EpisodeViewModel, config: DanmakuConfig)
// updateDanmakuBoolFlag(model: EpisodeViewModel, state: MutableState<Boolean>, z: Boolean)
// setDanmakuFlag(model: EpisodeViewModel, z: Boolean)
// onDanmakuTextInput(model: EpisodeViewModel, input: String)
// onDanmakuWordInput(model: EpisodeViewModel, word: String)
// onDanmakuTypeBlockChanged(model: EpisodeViewModel, type: DanmakuBlockType, z: Boolean)
// onBlockedWordsCleared(model: EpisodeViewModel)
// onBlockedAuthorRemoved(model: EpisodeViewModel, id: String)
// onBlockedWordsReset(model: EpisodeViewModel)

private fun goBackFromSheet(scope: VideoSideSheetScope) {
    // Returns the side sheet to its previous page by delegating to the scope.
    scope.goBack()
}

private fun selectEpisodeFromSheet(model: EpisodeViewModel, uiItem: EpisodeUiItem) {
    // Turns a tapped episode row into a SelectEpisode action carrying the row's name and number,
    // so the view model performs the switch.
    model.invoke(EpisodeAction.SelectEpisode(uiItem.episodeName, uiItem.episodeNum))
}

/**
 * Lists quality options for the current playback state. Only Playing and Error.Source carry
 * options. Any other state yields an empty list with selected index 0.
 */
@Composable
private fun AutoQualityPanel(
    state: PlaybackState,
    model: EpisodeViewModel,
    onQualitySelected: (QualityIndex) -> Unit,
    scope: VideoSideSheetScope,
) {
    // Keyed on state, so a new PlaybackState object starts again from 0. The when below then
    // overwrites the value in the same composition for the two states that carry options.
    var selectedQualityIndex by remember(state) { mutableStateOf(0) }
    val qualityOptions: List<QualityOptionUiModel>
    when (val s = state) {
        is PlaybackState.Playing -> {
            selectedQualityIndex = s.selectedQualityIndex
            qualityOptions = s.qualityOptions
        }
        is PlaybackState.Error.Source -> {
            // A negative index in the error state, for example -1, is raised to 0, so the panel
            // never receives a negative selection.
            selectedQualityIndex = s.selectedQualityIndex.coerceAtLeast(0)
            qualityOptions = s.qualityOptions
        }
        else -> qualityOptions = emptyList()
    }
    // The same auto entry both decides the highlighted index through concreteSelectedIndex and is
    // shown as the panel's auto item.
    val autoQualityMenuItem = state.getAutoQualityMenuItem()
    ResolutionPanel(
        onBack = remember(scope) { scope::goBack },
        items = qualityOptions,
        selectedIndex = concreteSelectedIndex(autoQualityMenuItem, selectedQualityIndex),
        autoMenuItem = autoQualityMenuItem,
        onSelectAuto = remember(model) { { model.invoke(EpisodeAction.SelectAutoQuality) } },
        onSelectItem = remember(onQualitySelected) { { onQualitySelected(it.quality) } },
    )
}

/**
 * Shows either a fallback SettingsPage or the full landscape "more" panel. The panel holds
 * render-mode, sleep-timer and audio-track entries, plus a position getter for the audio-track
 * list.
 */
@Composable
private fun LandscapeMoreSheet(
    player: MediampPlayer,
    progressState: PlayerProgressSliderState,
    sheetVisible: MutableState<Boolean>,
    playbackState: PlaybackState,
    useResumePosition: Boolean,
    renderModeState: State<RenderModeStore.State>,
    scope: VideoSideSheetScope,
) {
    val effectiveState = renderModeStateOf(renderModeState)
    // The panel below reads several fields of the render-mode state, so a null result shows the
    // fallback page and returns before any of those reads.
    if (effectiveState == null) {
        SettingsPage(
            steps = VideoPreviewSheetDefaults,
            onBack = remember(scope) { scope::goBack },
        )
        return
    }
    val menuChoice = effectiveState.menuChoice
    val menuAutoSmooth = effectiveState.menuAutoSmooth
    val menuFailedChoice = effectiveState.menuFailedChoice
    val menuSwitching = rememberRenderModeSwitching(effectiveState)
    val rawMenuHint = rememberRenderModeMenuHint(player, true)
    // The displayed hint is the raw hint combined with the state's forcedGl flag, not the raw hint
    // alone.
    val menuHint = withSystemGl(rawMenuHint, effectiveState.forcedGl)
    val sleepText = rememberSleepTimerEntryText()
    // Track selection further down only reaches players implementing PlayerAudioTrackAware; for
    // any other player the as? cast yields null and the tap does nothing.
    val audioTrackMenu = rememberAudioTrackMenu(player)
    // Read once per composition for playbackTotalDurationMs, while the position getter below reads
    // progressState afresh on each call.
    val totalDurationMillis = progressState.totalDurationMillis
    LandscapeMorePanel(
        onBack = remember(scope) { scope::goBack },
        renderModeAutoSelected = menuChoice,
        renderModeAutoSmooth = menuAutoSmooth,
        onSelectRenderModeAuto = remember { PlayerViewModel::onSelectAutoRenderMode },
        renderModeAutoFailed = menuFailedChoice,
        renderModeSwitching = menuSwitching,
        renderModeMenuHint = menuHint,
        sleepTimerEntryText = sleepText,
        onOpenSleepTimer = remember(scope, sheetVisible) { {
            // Leaving this page first and then setting the caller-owned flag lets the sleep-timer
            // sheet open in place of the "more" page.
            scope.goBack()
            setBooleanStateValue(sheetVisible, true)
        } },
        audioTracks = audioTrackMenu,
        onSelectAudioTrack = remember(player) {
            { index -> (player as? PlayerAudioTrackAware)?.selectAudioTrack(index) }
        },
        getAudioTrackPlaybackPositionMs = remember(
            playbackState,
            progressState,
            useResumePosition,
        ) {
            {
                // Computed on demand from the progress state at call time. The remember keys make
                // the lambda rebuild when the playback state, the progress state or the
                // pending-resume flag changes.
                panelPositionMs(
                    playbackState = playbackState,
                    progressPositionMs = progressState.currentPositionMillis,
                    progressTotalDurationMs = progressState.totalDurationMillis,
                    resumePositionPending = useResumePosition,
                )
            }
        },
        playbackTotalDurationMs = totalDurationMillis,
    )
}

/**
 * Feeds the danmaku section of EpisodeState to DanmakuSettingsPanel. Every edit is routed to the
 * view model through this file's helper functions. The back button goes through goBackFromDanmaku
 * rather than calling goBack directly.
 */
@Composable
private fun DanmakuSettingsSheet(
    model: EpisodeViewModel,
    player: MediampPlayer,
    episodeState: State<EpisodeState>,
    wordAddDialogVisible: MutableState<Boolean>,
    scope: VideoSideSheetScope,
) {
    // Six danmaku fields are pulled separately from the same state holder, so the panel receives
    // plain values instead of the whole danmaku section.
    val config = episodeStateOf(episodeState).danmaku.config
    val blockedWords = episodeStateOf(episodeState).danmaku.blockedWords
    val blockedWordsEnabled = episodeStateOf(episodeState).danmaku.blockedWordsEnabled
    val blockedWordAddConfirmation = episodeStateOf(episodeState).danmaku.blockedWordAddConfirmation
    val typeBlock = episodeStateOf(episodeState).danmaku.typeBlock
    val blockedAuthors = episodeStateOf(episodeState).danmaku.blockedAuthors
    // Arguments are positional, so their order must match the panel's parameter order. Several
    // neighbours share a type, such as the two Boolean callbacks or the two String callbacks.
    // Swapping those would still compile but would wire each action to the wrong handler.
    DanmakuSettingsPanel(
        remember(scope) { { goBackFromDanmaku(scope) } },
        config,
        remember(model) { { newConfig: DanmakuConfig -> updateDanmakuConfig(model, newConfig) } },
        player,
        blockedWords,
        blockedWordsEnabled,
        blockedWordAddConfirmation,
        remember(model) { { enabled: Boolean -> updateDanmakuBoolFlag(model, wordAddDialogVisible, enabled) } },
        remember(model) { { enabled: Boolean -> setDanmakuFlag(model, enabled) } },
        remember(model) { { input: String -> onDanmakuTextInput(model, input) } },
        remember(model) { { word: String -> onDanmakuWordInput(model, word) } },
        typeBlock,
        remember(model) {
            { type: DanmakuBlockType, enabled: Boolean -> onDanmakuTypeBlockChanged(model, type, enabled) }
        },
        blockedAuthors,
        remember(model) { { onBlockedWordsCleared(model) } },
        remember(model) { { id: String -> onBlockedAuthorRemoved(model, id) } },
        remember(model) { { onBlockedWordsReset(model) } },
    )
}
