/*
 * Builds the video player's bottom control bar by filling the slots of PlayerControllerBar with
 * buttons, progress texts, a progress slider and a danmaku input box. Two flags decide what
 * appears: showFullControls chooses between the full toolbar and a collapsed layout, and
 * showDanmakuControls decides whether the danmaku settings button and input box are shown. The
 * play/pause icon is the only part that observes the player live; every other action is passed up
 * through the caller's callbacks.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.LevelController
import com.yy.myuko.feature.videoplayer.ui.progress.MediaIndicatorText
import com.yy.myuko.feature.videoplayer.ui.progress.MediaProgressIndicatorText
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerControllerBar
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerControllerDefaults
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressMarkerRange
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayDanmakuClosed
import com.yy.myuko.shared.presentation.res.icon.PlayDanmakuSet
import com.yy.myuko.shared.presentation.res.icon.PlayPause
import com.yy.myuko.shared.presentation.res.icon.PlayStart
import com.yy.myuko.shared.presentation.res.icon.dynamic.PlayDanmakuOpenedIcon

import kotlinx.coroutines.flow.flow

import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.features.MediaMetadata
import org.openani.mediamp.togglePause

/**
 * Renders the bottom bar for one player. Almost every control is optional, so a caller passes only
 * the flags and callbacks it needs. The default onPlayPauseClick toggles pause on playerState
 * directly, which works because a default value may refer to an earlier parameter.
 */
@Composable
fun PlayerBottomBar(
    playerState: MediampPlayer,
    playerControllerState: PlayerControllerState,
    showFullControls: Boolean,
    gestureFamily: GestureFamily,
    progressSliderState: PlayerProgressSliderState,
    playbackSpeedControllerState: PlaybackSpeedControllerState,
    audioController: LevelController,
    onFullscreenChanged: (Boolean) -> Unit,
    onPortraitFullscreenClick: () -> Unit = {},
    isFullscreen: Boolean = false,
    onShowDanmakuSheet: () -> Unit,
    onPlayPauseClick: () -> Unit = {
        playerState.togglePause()
    },
    showNextEpisodeButton: Boolean = true,
    showDanmakuControls: Boolean = true,
    isDanmakuSheetEnabled: Boolean = true,
    showPlaySource: Boolean = true,
    showSelectEpisode: Boolean = true,
    showResolution: Boolean = true,
    resolutionLabel: String = "清晰度",
    progressContent: (@Composable BoxScope.() -> Unit)? = null,
    progressMarkers: List<ProgressMarkerRange> = emptyList(),
    onNextEpisodeClick: () -> Unit = {},
    onDanmakuToggle: () -> Unit = {},
    onDanmakuInputClick: () -> Unit = {},
    onSkipHeaderClick: () -> Unit = {},
    onPlaySourceClick: () -> Unit = {},
    onSpeedClick: () -> Unit = {},
    onSelectEpisodeClick: () -> Unit = {},
    onResolutionClick: () -> Unit = {},
) {
    PlayerControllerBar(
        startActions = {
            val playing by remember(playerState) {
                playerState.playingOrStalledFlow()
            }.collectAsStateWithLifecycle(false)
            IconButton(onClick = onPlayPauseClick) {
                Icon(
                    when {
                        // The icon shows the action a tap will take: while playing it shows pause,
                        // and the content description changes to match.
                        playing -> AppIcons.PlayPause
                        else -> AppIcons.PlayStart
                    },
                    when {
                        playing -> "暂停"
                        else -> "播放"
                    },
                    tint = Color.White,
                )
            }

            if (showNextEpisodeButton) {
                IconButton(onClick = onNextEpisodeClick) {
                    playNextLambda()
                }
            }
            IconButton(onClick = onDanmakuToggle) {
                // When showDanmakuControls is on, this button shows the opened brand-colored icon.
                // Otherwise it shows the closed icon, and Color.Unspecified keeps the vector's own
                // colors instead of tinting it.
                if (showDanmakuControls) {
                    PlayDanmakuOpenedIcon(
                        brandColor = MyukoTheme.colorScheme.brandColor,
                    )
                } else {
                    Icon(
                        imageVector = AppIcons.PlayDanmakuClosed(),
                        contentDescription = "弹幕开关",
                        tint = Color.Unspecified,
                    )
                }
            }
            if (showDanmakuControls) {
                // The settings button stays visible when isDanmakuSheetEnabled is false but cannot
                // be clicked, and it is tinted with the theme's disabled color so it looks
                // inactive.
                IconButton(
                    onClick = onShowDanmakuSheet,
                    enabled = isDanmakuSheetEnabled,
                ) {
                    Icon(
                        AppIcons.PlayDanmakuSet,
                        contentDescription = "弹幕设置",
                        tint =
                            if (isDanmakuSheetEnabled) {
                                Color.White
                            } else {
                                MyukoTheme.colorScheme.textAndIconColorDisabled
                            },
                    )
                }
            }
        },
        sliderStartActions = {
            MediaProgressIndicatorText(progressSliderState)
        },
        sliderEndActions = {
            MediaIndicatorText(true, progressSliderState)
        },
        centerActions = {
            MediaIndicatorText(false, progressSliderState)
        },
        progressSlider = {
            val flow = remember {
                // This is a flow that completes without emitting anything. It is remembered so the
                // slider receives the same instance on every recomposition.
                flow<Nothing> { }
            }
            val loadProgressIndicatorColor = MyukoTheme.colorScheme.brandColor.copy(alpha = 0.45f)
            PlayerControllerDefaults.MediaProgressSlider(
                progressSliderState,
                flow,
                Modifier.weight(1f)
                    .padding(horizontal = MyukoTheme.paddings.large),
                interactive = showFullControls,
                progressContent = progressContent,
                markers = progressMarkers,
                loadProgressIndicatorColor = loadProgressIndicatorColor,
            )
        },
        danmakuEditor = {
            if (showDanmakuControls) {
                // The input box is only composed when danmaku controls are on, so danmaku input is
                // hidden whenever the toggle shows the closed icon.
                PlayerControllerDefaults.DanmakuInputBox(onClick = onDanmakuInputClick)
            }
        },
        endActions = {
            if (showFullControls) {
                // showFullControls is checked before isFullscreen, so the fullscreen flag only
                // affects the collapsed layouts.
                PlayerControllerDefaults.SkipHeaderTailerIcon(onClick = onSkipHeaderClick)
                if (showPlaySource) {
                    PlayerControllerDefaults.PlaySourceIcon(onPlaySourceClick)
                }
                // The audio switcher appears only when the player exposes the MediaMetadata
                // feature and that feature's audioTracks is not null.
                playerState.features[MediaMetadata.Key]?.audioTracks?.let { audioTracks ->
                    PlayerControllerDefaults.AudioSwitcher(
                        controller = audioTracks,
                    )
                }
                // The label is the current speed followed by "x"; for example, a speed of 1.5
                // gives "1.5x".
                PlayerControllerDefaults.PlaySpeedIcon("${playbackSpeedControllerState.currentSpeed}x", onClick = onSpeedClick)
                if (showSelectEpisode) {
                    PlayerControllerDefaults.SelectEpisodeIcon(onSelectEpisodeClick)
                }
                if (showResolution) {
                    // resolutionLabel is shown as given, so callers can replace the default text
                    // with the active quality.
                    PlayerControllerDefaults.ResolutionIcon(resolutionLabel, onClick = onResolutionClick)
                }
            } else if (isFullscreen) {
                // In fullscreen with the controls collapsed, the bar shows only this single icon.
                // Its click reports true to onFullscreenChanged.
                PlayerControllerDefaults.FullscreenIcon(
                    false,
                    onClick = {
                        onFullscreenChanged(true)
                    },
                )
            } else {
                // Collapsed outside fullscreen: the landscape and portrait fullscreen buttons.
                IconButton(onClick = { onFullscreenChanged(true) }) {
                    expandLambda()
                }
                IconButton(onClick = onPortraitFullscreenClick) {
                    playUpLambda()
                }
            }
        },
        expanded = showFullControls,
    )
}
